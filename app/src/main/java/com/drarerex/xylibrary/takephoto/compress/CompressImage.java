/*
 * Contract for an image compressor that reports its outcome through the nested listener.
 */
package com.drarerex.xylibrary.takephoto.compress;

import com.drarerex.xylibrary.takephoto.model.TImage;

import java.util.ArrayList;

public interface CompressImage {

    /**
     * Both callbacks receive the image list; failure also carries a message.
     */
    interface CompressListener {
        void onCompressSuccess(ArrayList<TImage> images);

        void onCompressFailed(ArrayList<TImage> images, String msg);
    }
    void compress();
}
