package com.drarerex.xylibrary.takephoto.model;

/** Failures of the photo picking, with the message shown for each. */
public enum TExceptionType {
    /**
     * The messages are fixed literals rather than string resources, so they do not follow the
     * device language.
     */
    TYPE_NO_CAMERA("没有可用的相机"),
    TYPE_NO_MATCH_PICK_INTENT("没有可用的相册"),
    TYPE_URI_NULL("没有获取到照片"),
    TYPE_WRITE_FAIL("照片保存失败"),
    TYPE_PERMISSION_DENIED("没有相机或存储权限");

    private final String stringValue;

    TExceptionType(String stringValue) {
        this.stringValue = stringValue;
    }

    public String getStringValue() {
        return stringValue;
    }
}
