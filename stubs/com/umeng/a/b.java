// Stand-in for Umeng analytics (com.umeng.a.b, not served; an analytics service is not rebuilt):
// page tracking only, written to android.util.Log. b(Context)/a(Context): a screen resumed/paused;
// a(String)/b(String): a page (fragment) started/ended.
package com.umeng.a;

import android.content.Context;
import android.util.Log;

public class b {
    public static void b(Context context) {
        Log.d("analytics", "resume " + context.getClass().getSimpleName());
    }

    public static void a(Context context) {
        Log.d("analytics", "pause " + context.getClass().getSimpleName());
    }

    public static void a(String page) {
        Log.d("analytics", "page start " + page);
    }

    public static void b(String page) {
        Log.d("analytics", "page end " + page);
    }
}
