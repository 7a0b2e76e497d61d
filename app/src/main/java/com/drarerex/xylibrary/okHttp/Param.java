/*
 * String parameters kept in insertion order by LinkedHashMap, with a chainable add().
 */
package com.drarerex.xylibrary.okHttp;

import java.util.LinkedHashMap;

public class Param extends LinkedHashMap<String, String> {
    public Param() {
        super();
    }

    public Param(String key, String val) {
        super();
        this.put(key, val);
    }

    public Param add(String key, String val){
        this.put(key, val);
        return this;
    }

    /**
     * A missing key and a null value both come back as an empty string.
     */
    public String getKey(String key){
        return this.get(key) == null ? "":this.get(key);
    }

    @Override
    public String toString() {
        // Always a fixed label, so printing a Param never shows its entries.
        return "[Param]";
    }
}
