/*
 * Unchecked exception carrying only a message, so callers need not declare or catch it.
 */
package com.drarerex.xylibrary.exception;

public class UnSupportFieldException extends RuntimeException {
    public UnSupportFieldException(String msg) {
        super(msg);
    }
}
