package com.valrorio.appviewer.utils.ex;

/**
 * Thrown when the build is configured for a feature that this app does not implement.
 */
public class NotImplementedException extends RuntimeException {

    public NotImplementedException(String message) {
        super(message);
    }
}
