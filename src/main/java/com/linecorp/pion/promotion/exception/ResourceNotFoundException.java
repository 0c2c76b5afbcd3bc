/*
 * A checked exception for a resource not found, with no message.
 */
package com.linecorp.pion.promotion.exception;

public class ResourceNotFoundException extends Exception {
    public ResourceNotFoundException() {
        super();
    }
}
