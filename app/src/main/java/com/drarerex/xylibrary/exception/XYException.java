/*
 * Checked exception carrying only a message, so any method throwing it must declare it.
 */
package com.drarerex.xylibrary.exception;

public class XYException extends Exception {
    public XYException(String message) {
        super(message);
    }
}
