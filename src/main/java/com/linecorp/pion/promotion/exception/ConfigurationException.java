/*
 * A checked exception for a configuration error, carrying its message.
 */
package com.linecorp.pion.promotion.exception;

public class ConfigurationException extends Exception {
    public ConfigurationException(String message) {
        super(message);
    }
}
