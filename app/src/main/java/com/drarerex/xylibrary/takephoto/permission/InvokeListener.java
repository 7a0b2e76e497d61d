/*
 * Callback that takes an InvokeParam and returns a PermissionManager.TPermissionType.
 */
package com.drarerex.xylibrary.takephoto.permission;

import com.drarerex.xylibrary.takephoto.model.InvokeParam;

public interface InvokeListener {
     PermissionManager.TPermissionType invoke(InvokeParam invokeParam);
}
