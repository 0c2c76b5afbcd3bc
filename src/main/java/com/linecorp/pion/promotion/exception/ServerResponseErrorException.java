/*
 * A checked exception for an error answer from the server, with its message.
 */
package com.linecorp.pion.promotion.exception;

public class ServerResponseErrorException extends Exception {
    public ServerResponseErrorException(String message) {
        super(message);
    }
}
