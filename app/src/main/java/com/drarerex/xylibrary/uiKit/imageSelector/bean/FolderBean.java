/*
 * One image folder with name, path, cover image and image list; two folders are equal when their
 * paths match.
 */
package com.drarerex.xylibrary.uiKit.imageSelector.bean;

import android.text.TextUtils;

import java.util.List;

public class FolderBean {
    public String name;
    //路径名称
    public String path;

    //显示的路径下的第一张图片
    public ImageBean cover;

    //该文件夹下有多少张图片
    public List<ImageBean> imageBeen;
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        // A non-FolderBean argument throws ClassCastException here, which is caught, so comparison
        // falls back to identity.
        try {
            FolderBean other = (FolderBean) o;
            // TextUtils.equals also counts two null paths as equal.
            return TextUtils.equals(other.path,path);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return super.equals(o);
    }
}
