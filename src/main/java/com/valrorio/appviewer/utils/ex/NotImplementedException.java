/*
 * An unchecked exception that carries only a message.
 */
package com.valrorio.appviewer.utils.ex;

public class NotImplementedException extends RuntimeException {

    public NotImplementedException(String message) {
        super(message);
    }
}
