/*
 * String-to-string HashMap of headers, so iteration order is not kept.
 */
package com.drarerex.xylibrary.okHttp;

import java.util.HashMap;

public class Header extends HashMap<String, String> {
    public Header() {
        super();
    }

    public Header(String key, String val) {
        super();
        this.put(key, val);
    }

    /**
     * Replaces any earlier value for the key and returns this, so calls chain.
     */
    public Header add(String key, String val){
        this.put(key, val);
        return this;
    }
}
