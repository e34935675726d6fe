package com.valvono.events.model;

/**
 * Stand-in for the host's SDK: the checked exception that steps and host services throw.
 */
public class ValvonoException extends Exception {

    public ValvonoException(String message) {
        super(message);
    }

    public ValvonoException(Throwable cause, String message) {
        super(message, cause);
    }
}
