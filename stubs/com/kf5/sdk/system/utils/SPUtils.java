// Stand-in for the KF5 help-desk SDK (com.kf5.sdk, not served): the SDK's store on the device. It
// keeps the signed-in help-desk user and, as the help desk itself would, every user ("users", a JSON
// object by email) and every ticket ("tickets", a JSON array) in the preferences file "kf5_sdk".
package com.kf5.sdk.system.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SPUtils {
    private static SharedPreferences prefs;

    /** The SDK's screens call this before anything is read. */
    public static void init(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("kf5_sdk", Context.MODE_PRIVATE);
    }

    public static SharedPreferences prefs() {
        return prefs;
    }

    public static String getUserName() {
        return prefs.getString("user_name", "");
    }

    public static void saveUserName(String name) {
        prefs.edit().putString("user_name", name).apply();
    }

    public static String getUserToken() {
        return prefs.getString("user_token", "");
    }

    public static void saveUserToken(String token) {
        prefs.edit().putString("user_token", token).apply();
    }

    public static int getUserId() {
        return prefs.getInt("user_id", 0);
    }

    public static void saveUserId(int id) {
        prefs.edit().putInt("user_id", id).apply();
    }
}
