package com.drarerex.xylibrary.instance;

import android.net.Uri;

import com.drarerex.xylibrary.Xy;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.backends.okhttp3.OkHttpImagePipelineConfigFactory;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import okhttp3.OkHttpClient;

/**
 * Fresco on the app's shared OkHttp client. The listener turns an arbitrary image object into
 * its url, an optional low-resolution preview url and optional resize limits.
 */
public class FrescoLoader {

    public interface OnFrescoListener {
        /** Url of a small preview shown while the full image loads, or null for none. */
        String getUrlPreviewInObject(Object o);

        /** Decode size limit for the object's image, or null for full size. */
        ResizeOptions getMaxResizeOptions(Object o);

        /** Url for an object the loader does not know, or null to use the object itself. */
        String getUrlInObject(Object o);
    }

    private static OnFrescoListener listener;

    /** Needs Xy.init to have run (it gives the application context). */
    public static void init(OkHttpClient client, OnFrescoListener l) {
        // The listener is set before Fresco starts. Both need Xy.init to have run first.
        listener = l;
        // With downsampling on, the limits from getMaxResizeOptions also apply to images that are
        // not JPEG.
        Fresco.initialize(Xy.getContext(), OkHttpImagePipelineConfigFactory
                .newBuilder(Xy.getContext(), client)
                .setDownsampleEnabled(true)
                .build());
    }

    public static void setImageUrl(SimpleDraweeView view, Object o) {
        // The listener's url wins. Otherwise a Uri is used as given, and any other object is
        // parsed from its string form, so null becomes "null".
        String url = listener == null ? null : listener.getUrlInObject(o);
        Uri uri;
        if (url != null) uri = Uri.parse(url);
        else if (o instanceof Uri) uri = (Uri) o;
        else uri = Uri.parse(String.valueOf(o));
        ImageRequestBuilder request = ImageRequestBuilder.newBuilderWithSource(uri);
        String preview = null;
        if (listener != null) {
            request.setResizeOptions(listener.getMaxResizeOptions(o));
            preview = listener.getUrlPreviewInObject(o);
        }
        // Passing the old controller lets a recycled row reuse it instead of building a new one.
        view.setController(Fresco.newDraweeControllerBuilder()
                .setOldController(view.getController())
                .setImageRequest(request.build())
                .setLowResImageRequest(preview == null ? null : ImageRequest.fromUri(preview))
                .setAutoPlayAnimations(true)
                .build());
    }
}
