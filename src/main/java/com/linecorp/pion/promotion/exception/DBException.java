/*
 * A checked exception for a database error, carrying its message.
 */
package com.linecorp.pion.promotion.exception;

public class DBException extends Exception {
    public DBException(String message) {
        super(message);
    }
}
