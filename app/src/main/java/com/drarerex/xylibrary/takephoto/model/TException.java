/*
 * Checked exception that takes its message from the given type's string value.
 */
package com.drarerex.xylibrary.takephoto.model;

public class TException extends Exception {
    String detailMessage;

    public TException(TExceptionType type) {
        super(type.getStringValue());
        this.detailMessage = type.getStringValue();
    }

    /**
     * Holds the same text that was passed as the exception message.
     */
    public String getDetailMessage() {
        return this.detailMessage;
    }
}
