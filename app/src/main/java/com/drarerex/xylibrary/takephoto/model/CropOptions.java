package com.drarerex.xylibrary.takephoto.model;

import java.io.Serializable;

/** Whether a picked photo goes through the system crop screen before it is handed back. */
public class CropOptions implements Serializable {
    private boolean crop;

    /**
     * Private, so Builder.create is the only way to get one; crop starts false.
     */
    private CropOptions() {
    }

    public boolean isCrop() {
        return crop;
    }

    public CropOptions setCrop(boolean crop) {
        this.crop = crop;
        return this;
    }

    public static class Builder {
        private final CropOptions options = new CropOptions();

        public CropOptions create() {
            // Returns the one instance the builder holds, so two calls give the same object.
            return options;
        }
    }
}
