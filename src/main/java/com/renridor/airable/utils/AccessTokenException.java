package com.renridor.airable.utils;

/**
 * The access token could not be obtained.
 */
public class AccessTokenException extends Exception {
    public AccessTokenException(String message) {
        super(message);
    }

    public AccessTokenException(String message, Throwable cause) {
        super(message, cause);
    }
}
