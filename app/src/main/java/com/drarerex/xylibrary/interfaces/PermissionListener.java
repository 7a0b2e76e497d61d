/*
 * Callback for a permission request outcome: either granted, or the list of denied permission
 * names.
 */
package com.drarerex.xylibrary.interfaces;

import java.util.List;

public interface PermissionListener {
     void onGranted();

     void onDenied(List<String> deniedPermission);
}
