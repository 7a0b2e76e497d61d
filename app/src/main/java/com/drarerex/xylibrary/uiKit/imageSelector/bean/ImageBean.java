package com.drarerex.xylibrary.uiKit.imageSelector.bean;

/** One image of a folder in the image selector (see FolderBean). */
public class ImageBean {
    /**
     * Plain public fields with no checks; either may be null.
     */
    public String name;
    public String path;
}
