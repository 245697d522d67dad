/*
 * Static helpers that check runtime permissions and read this app's version name and version code
 * from the package manager. Both version getters rely on getPackageInfo and return a fallback
 * instead of throwing when the lookup fails.
 */
package com.nortator.base.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

public class AppInfoUtils {
    public static boolean hasPermission(Context context, String permission) {
        // True only when the permission is currently granted; any other result, including denied,
        // returns false.
        return ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static String getVersionName(Context context) {
        try {
            return getPackageInfo(context).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Callers get the literal "error" rather than null when the package cannot be found.
            return "error";
        }
    }

    public static int getVersionCode(Context context) {
        try {
            return getPackageInfo(context).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // 0 marks a failed lookup, so callers cannot tell it apart from a real version code of
            // 0.
            return 0;
        }
    }

    // 获取PackageInfo对象
    private static PackageInfo getPackageInfo(Context context)
            throws PackageManager.NameNotFoundException {
        // Flag 0 asks for the basic package info only, which is enough for the version fields.
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }
}
