/*
 * Checks through the global context whether a permission is granted to this process or its caller,
 * and names the permission groups the game asks for.
 */
package com.kwai.common.utils;

import android.content.pm.PackageManager;

import com.kwai.common.GlobalData;

public class PermissionUtil {

    /** What the game asks permissions for. */
    public enum PermissionType {
        STORAGE, LOCATION, PHONE
    }

    public static boolean checkPermission(String permission) {
        return GlobalData.getContext().checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
