// Stand-in for Umeng analytics' MobclickAgent (the served SDK, com.umeng.umsdk:common, fails the
// JVM's bytecode check under Robolectric; an analytics service is not rebuilt): page tracking only,
// written to android.util.Log. onResume/onPause(Context): a screen resumed/paused;
// onPageStart/onPageEnd(String): a page (fragment) started/ended.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Every call only writes a log line. Umeng's MobclickAgent records sessions and pages for upload
 * to its analytics service, and none of that happens here.
 */
public class MobclickAgent {
    public static void onResume(Context context) {
        Log.d("analytics", "resume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Log.d("analytics", "pause " + context.getClass().getSimpleName());
    }

    public static void onPageStart(String page) {
        Log.d("analytics", "page start " + page);
    }

    public static void onPageEnd(String page) {
        Log.d("analytics", "page end " + page);
    }
}
