/*
 * An activity base that gets one picture, either from a camera app writing into a new MediaStore
 * row or from a gallery picker. When asked, it passes the picture through a crop app that writes
 * into another new row. The picture is then copied into the cache on a background thread,
 * compressed if requested, and returned. pendingUri is the state these steps share, and it is
 * saved with the instance state so a recreated activity can still find the camera or crop output.
 * The flow starts from onCamera or onAlbum; onActivityResult then chooses between crop and take.
 */
package com.drarerex.xylibrary.base;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import com.drarerex.xylibrary.takephoto.compress.CompressImage;
import com.drarerex.xylibrary.takephoto.compress.CompressImageImpl;
import com.drarerex.xylibrary.takephoto.model.CropOptions;
import com.drarerex.xylibrary.takephoto.model.TException;
import com.drarerex.xylibrary.takephoto.model.TExceptionType;
import com.drarerex.xylibrary.takephoto.model.TImage;
import com.drarerex.xylibrary.takephoto.permission.PermissionManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Photo chooser screen: onCamera takes a photo, onAlbum picks one, then (when the CropOptions ask
 * for it) the system crop screen runs. The photo is copied into the cache, compressed when the
 * PhotoParam says so, and handed back as the result: RESULT_OK with the ArrayList of TImage under
 * EXTRA_IMAGES, for the request code REQUEST_CODE.
 */
public abstract class PhotoSelectBaseActivity extends XyBaseActivity {
    /**
     * Callers match this code in their own onActivityResult.
     */
    public static final int REQUEST_CODE = 0x5e1;
    public static final String EXTRA_IMAGES = "xy_images";
    private static final String EXTRA_PARAM = "xy_photo_param";
    private static final String EXTRA_CROP = "xy_crop_options";
    private static final String STATE_URI = "xy_pending_uri";
    /**
     * Request codes for this screen's own sub-activities and its permission request; any other
     * code is left to super.
     */
    private static final int REQ_CAMERA = 1, REQ_ALBUM = 2, REQ_CROP = 3, REQ_PERMISSION = 4;

    /**
     * Serializable so it can travel as an Intent extra; its only setting is whether to compress.
     */
    public static class PhotoParam implements Serializable {
        private boolean useCompress;

        public PhotoParam setUseCompress(boolean useCompress) {
            this.useCompress = useCompress;
            return this;
        }
    }

    private PhotoParam photoParam;
    private CropOptions cropOptions;
    /** Where the camera or the crop screen writes its picture. */
    private Uri pendingUri;

    /**
     * Both extras may be null: onCreate then uses a PhotoParam that does not compress, and
     * cropping is skipped.
     */
    public static void startForResult(Activity activity, Class<?> activityClass, PhotoParam photoParam, CropOptions cropOptions) {
        activity.startActivityForResult(new Intent(activity, activityClass)
                .putExtra(EXTRA_PARAM, photoParam).putExtra(EXTRA_CROP, cropOptions), REQUEST_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, because XyBaseActivity.onCreate calls initOnCreate, which
        // may start onCamera or onAlbum and needs these fields set.
        photoParam = (PhotoParam) getIntent().getSerializableExtra(EXTRA_PARAM);
        if (photoParam == null) photoParam = new PhotoParam();
        cropOptions = (CropOptions) getIntent().getSerializableExtra(EXTRA_CROP);
        // Restores the row the camera or crop app was writing into, in case the activity was
        // recreated while that app ran.
        if (savedInstanceState != null) pendingUri = savedInstanceState.getParcelable(STATE_URI);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_URI, pendingUri);
    }

    public void onCamera() {
        // Returns unless the check reports GRANTED. An answer to REQ_PERMISSION arrives in
        // onRequestPermissionsResult, which calls onCamera again when permission is granted.
        if (PermissionManager.checkCameraPermission(this, REQ_PERMISSION) != PermissionManager.TPermissionType.GRANTED) return;
        // Inserts an empty MediaStore row for the camera app to fill; null when the insert fails.
        pendingUri = newImageUri();
        if (pendingUri == null) {
            onError(TExceptionType.TYPE_WRITE_FAIL);
            return;
        }
        try {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, pendingUri)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), REQ_CAMERA);
        } catch (ActivityNotFoundException e) {
            // With no camera app available, the empty row just inserted is deleted so it does not
            // stay in the media store.
            getContentResolver().delete(pendingUri, null, null);
            onError(TExceptionType.TYPE_NO_CAMERA);
        }
    }

    public void onAlbum() {
        try {
            // ACTION_PICK on the image collection is tried first; ACTION_GET_CONTENT is the
            // fallback.
            startActivityForResult(new Intent(Intent.ACTION_PICK)
                    .setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*"), REQ_ALBUM);
        } catch (ActivityNotFoundException e) {
            try {
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"), REQ_ALBUM);
            } catch (ActivityNotFoundException e2) {
                onError(TExceptionType.TYPE_NO_MATCH_PICK_INTENT);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQ_PERMISSION) return;
        if (PermissionManager.onRequestPermissionsResult(grantResults) == PermissionManager.TPermissionType.GRANTED) onCamera();
        else onError(TExceptionType.TYPE_PERMISSION_DENIED);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes this class did not send were already passed to super and are ignored here.
        if (requestCode != REQ_CAMERA && requestCode != REQ_ALBUM && requestCode != REQ_CROP) return;
        if (resultCode != RESULT_OK) {
            // A cancelled camera or crop run leaves an empty row, which is deleted; an album pick
            // creates no row.
            if (requestCode != REQ_ALBUM && pendingUri != null) getContentResolver().delete(pendingUri, null, null);
            return;
        }
        // An album result carries its uri in data. Camera and crop wrote to pendingUri, so their
        // data may be null.
        Uri uri = requestCode == REQ_ALBUM ? (data == null ? null : data.getData()) : pendingUri;
        if (uri == null) {
            onError(TExceptionType.TYPE_URI_NULL);
            return;
        }
        // Cropping runs at most once: a REQ_CROP result goes straight to take. If the crop screen
        // cannot start, the uncropped picture is taken. For example, a camera result with cropping
        // on calls crop(pendingUri), which points pendingUri at a new row; the REQ_CROP result
        // then takes that new row.
        if (requestCode != REQ_CROP && cropOptions != null && cropOptions.isCrop() && crop(uri)) return;
        take(uri);
    }

    /** Starts the system crop screen on uri; false when there is none. */
    private boolean crop(Uri uri) {
        // From here on, pendingUri is the crop output, not the source picture.
        pendingUri = newImageUri();
        if (pendingUri == null) return false;
        try {
            startActivityForResult(new Intent("com.android.camera.action.CROP").setDataAndType(uri, "image/*")
                    .putExtra("crop", "true").putExtra("return-data", false).putExtra(MediaStore.EXTRA_OUTPUT, pendingUri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION), REQ_CROP);
            return true;
        } catch (ActivityNotFoundException e) {
            // Removes the empty target row; the caller then takes the uncropped uri.
            getContentResolver().delete(pendingUri, null, null);
            return false;
        }
    }

    /** Copies the picture into the cache (off the UI thread), compresses it if asked, and finishes. */
    private void take(final Uri uri) {
        // File and compression work runs on a new thread; every result goes back through
        // runOnUiThread.
        new Thread(() -> {
            ArrayList<TImage> images = new ArrayList<>();
            try {
                // A failed copy shows TYPE_WRITE_FAIL and leaves the screen open with no result
                // set.
                images.add(new TImage(copyToCache(uri)));
            } catch (IOException e) {
                runOnUiThread(() -> onError(TExceptionType.TYPE_WRITE_FAIL));
                return;
            }
            if (!photoParam.useCompress) {
                runOnUiThread(() -> finishWith(images));
                return;
            }
            // Both callbacks use runOnUiThread, so finishWith runs on the main thread whichever
            // thread the compressor calls from.
            new CompressImageImpl(this, images, new CompressImage.CompressListener() {
                @Override
                public void onCompressSuccess(ArrayList<TImage> list) {
                    runOnUiThread(() -> finishWith(list));
                }

                @Override
                public void onCompressFailed(ArrayList<TImage> list, String msg) {
                    // The originals are handed back; their compress path stays null.
                    runOnUiThread(() -> finishWith(list));
                }
            }).compress();
        }).start();
    }

    private String copyToCache(Uri uri) throws IOException {
        // The name comes from the current time in milliseconds, and it always ends in .jpg
        // whatever the source type.
        File file = new File(getCacheDir(), "xy_photo_" + System.currentTimeMillis() + ".jpg");
        try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            // openInputStream can return null; that case becomes an IOException, so take reports a
            // write failure.
            if (in == null) throw new FileNotFoundException(uri.toString());
            byte[] buf = new byte[8192];
            // Copies in 8 KB chunks until read reports no more bytes.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        }
        return file.getPath();
    }

    private Uri newImageUri() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // insert returns null when the row cannot be created; callers check for that.
        return getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    private void finishWith(ArrayList<TImage> images) {
        // The list is sent as a Serializable extra; the caller receives it under EXTRA_IMAGES with
        // RESULT_OK.
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_IMAGES, images));
        finish();
    }

    private void onError(TExceptionType type) {
        // Errors only show a toast and set no result, so the screen stays open for another try.
        Toast.makeText(this, new TException(type).getDetailMessage(), Toast.LENGTH_SHORT).show();
    }
}
