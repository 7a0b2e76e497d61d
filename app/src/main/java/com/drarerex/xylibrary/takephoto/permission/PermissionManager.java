package com.drarerex.xylibrary.takephoto.permission;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/** Runtime permissions for taking a photo: the camera, and before Android 10 external storage. */
public class PermissionManager {

    public enum TPermissionType {
        /**
         * WAIT means the system dialog is showing and the answer arrives in the activity's
         * onRequestPermissionsResult.
         */
        GRANTED, DENIED, WAIT
    }

    /** GRANTED when all are held; otherwise asks for the missing ones and answers WAIT. */
    public static TPermissionType checkCameraPermission(Activity activity, int requestCode) {
        List<String> missing = new ArrayList<>();
        for (String p : cameraPermissions()) {
            if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) missing.add(p);
        }
        if (missing.isEmpty()) return TPermissionType.GRANTED;
        // Only the permissions not yet held are asked for.
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
        return TPermissionType.WAIT;
    }

    /** Reads the answer of a checkCameraPermission request. */
    public static TPermissionType onRequestPermissionsResult(int[] grantResults) {
        // A single refusal makes the whole answer DENIED.
        for (int r : grantResults) if (r != PackageManager.PERMISSION_GRANTED) return TPermissionType.DENIED;
        // An empty array, which the system gives when the dialog is interrupted, counts as DENIED.
        return grantResults.length > 0 ? TPermissionType.GRANTED : TPermissionType.DENIED;
    }

    private static String[] cameraPermissions() {
        // From Android 10 on, only the camera permission is asked for.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                ? new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}
                : new String[]{Manifest.permission.CAMERA};
    }
}
