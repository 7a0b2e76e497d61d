package com.drarerex.xylibrary.utils.serverApiHelper;

import com.drarerex.xylibrary.Xy;

import java.util.List;

/**
 * Server address book: subclasses give the debug and release base urls.
 */
public abstract class ApiHelper {
    /** The shared instance, created by the subclass. */
    public static ApiHelper api;

    /** The release or debug base url (by Xy.isRelease()) followed by path. */
    public String getServer(String path) {
        // Plain concatenation with no separator added, so the base url and path must agree on the
        // slash between them.
        return (Xy.isRelease() ? getReleaseUrl() : getDebugUrl()) + path;
    }

    public abstract String getDebugUrl();

    public abstract String getReleaseUrl();

    /** Other servers a debug build may switch to. */
    public abstract List<String> setOptionUrlList(List<String> list);
}
