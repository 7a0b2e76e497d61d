package com.drarerex.xylibrary.takephoto.model;

import java.io.Serializable;

/** One picked image: the file it was saved to and, once compressed, the compressed file. */
public class TImage implements Serializable {
    private final String originalPath;
    /**
     * Set by CompressImageImpl to the output file. It stays null for images after one that failed
     * to compress.
     */
    private String compressPath;

    public TImage(String originalPath) {
        this.originalPath = originalPath;
    }

    public String getOriginalPath() {
        return originalPath;
    }

    /** Null until compressed. */
    public String getCompressPath() {
        return compressPath;
    }

    public void setCompressPath(String compressPath) {
        this.compressPath = compressPath;
    }
}
