package com.drarerex.xylibrary.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.util.DisplayMetrics;

import com.drarerex.xylibrary.Xy;

public class Tools {

    /** Width and height read from a file name. */
    public static class WidthHeight {
        private final int width;
        private final int height;

        WidthHeight(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public boolean isAvailable() {
            return width > 0 && height > 0;
        }

        /** width / height, 0 when not available. */
        public float getAspectRatio() {
            // Division is safe here because isAvailable guarantees height > 0.
            return isAvailable() ? (float) width / height : 0f;
        }
    }

    /**
     * Reads "…{tag}{width}{separator}{height}…" from a name, e.g. "a_wh750_500.jpg" with "_wh"
     * and "_" gives 750 x 500. Missing or non-numeric parts give an unavailable result.
     */
    public static WidthHeight getWidthHeightFromFilename(String name, String tag, String separator) {
        // The last occurrence of tag counts. A null name gives an unavailable result.
        int start = name == null ? -1 : name.lastIndexOf(tag);
        if (start < 0) return new WidthHeight(0, 0);
        String rest = name.substring(start + tag.length());
        int sep = rest.indexOf(separator);
        if (sep < 0) return new WidthHeight(0, 0);
        // Each part keeps only its leading digits, so "500.jpg" gives 500 and "x500" gives 0.
        return new WidthHeight(leadingNumber(rest.substring(0, sep)), leadingNumber(rest.substring(sep + separator.length())));
    }

    private static int leadingNumber(String s) {
        int end = 0;
        while (end < s.length() && end < 9 && Character.isDigit(s.charAt(end))) end++;
        // No leading digit gives 0, which makes the result unavailable.
        return end == 0 ? 0 : Integer.parseInt(s.substring(0, end));
    }

    /** Screen width (x) and height (y) in pixels. */
    public static Point getScreenSize() {
        DisplayMetrics dm = Xy.getContext().getResources().getDisplayMetrics();
        return new Point(dm.widthPixels, dm.heightPixels);
    }

    /** Opens the dialer with the number filled in; the user places the call. */
    public static void dialNumber(Activity activity, String number) {
        // ACTION_DIAL needs no CALL_PHONE permission because the user still presses call.
        activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
    }
}
