/*
 * Turns each picked image into a smaller JPEG in the app's cache folder, records its path on the
 * TImage, and then reports the whole list once to the listener. Images are handled in list order.
 * The first IOException stops the loop and reports failure, which leaves earlier images with
 * compressed paths and later ones without.
 */
package com.drarerex.xylibrary.takephoto.compress;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.drarerex.xylibrary.takephoto.model.TImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Scales each image down to at most MAX_SIDE pixels on its longer side and re-encodes it as JPEG,
 * lowering the quality until it fits MAX_BYTES (or the quality floor is reached). Runs on the
 * calling thread.
 */
public class CompressImageImpl implements CompressImage {
    private static final int MAX_SIDE = 1280;
    private static final int MAX_BYTES = 200 * 1024;

    private final File dir;
    private final ArrayList<TImage> images;
    private final CompressListener listener;

    public CompressImageImpl(Context context, ArrayList<TImage> images, CompressListener listener) {
        this.dir = new File(context.getCacheDir(), "xy_compress");
        this.images = images;
        this.listener = listener;
    }

    @Override
    public void compress() {
        // The result is ignored; if the folder cannot be made, writing the file throws and the
        // batch fails.
        dir.mkdirs();
        for (TImage image : images) {
            try {
                image.setCompressPath(compress(image.getOriginalPath()));
            } catch (IOException e) {
                listener.onCompressFailed(images, e.getMessage());
                return;
            }
        }
        listener.onCompressSuccess(images);
    }

    private String compress(String path) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / opts.inSampleSize > MAX_SIDE) opts.inSampleSize *= 2;
        Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
        if (bitmap == null) throw new IOException("not an image: " + path);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 90;
        // Tries quality 90, 80, 70, 60, 50 and 40 and stops at the first that fits MAX_BYTES; the
        // output at 40 is kept even if it is still larger.
        do {
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            quality -= 10;
        } while (out.size() > MAX_BYTES && quality >= 40);
        bitmap.recycle();
        // The name comes from nanoTime, not from the source file, so the original file name is not
        // kept.
        File file = new File(dir, "c_" + System.nanoTime() + ".jpg");
        try (FileOutputStream fos = new FileOutputStream(file)) {
            out.writeTo(fos);
        }
        return file.getPath();
    }
}
