/*
 * Stand-in for the KF5 help-desk SDK's permission helper (com.kf5.sdk, not served by any
 * registry): the one member the app calls, the framework's check that every permission is held.
 */
package com.kf5.sdk.system.permission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public class EasyPermissions {

    public static boolean hasPermissions(Context context, String... perms) {
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
