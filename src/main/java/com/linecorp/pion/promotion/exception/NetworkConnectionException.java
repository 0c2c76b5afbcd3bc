/*
 * A checked exception for a failed network connection, with no message.
 */
package com.linecorp.pion.promotion.exception;

public class NetworkConnectionException extends Exception {
    public NetworkConnectionException() {
        super();
    }
}
