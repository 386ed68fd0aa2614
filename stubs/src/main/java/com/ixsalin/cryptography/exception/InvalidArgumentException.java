/*
 * Stand-in for the vendor crypto SDK's exception com.ixsalin.cryptography.exception.InvalidArgumentException,
 * which no registry serves: a checked exception for a parameter that is missing or wrong.
 */
package com.ixsalin.cryptography.exception;

public class InvalidArgumentException extends Exception {

    public InvalidArgumentException(String message) {
        super(message);
    }
}
