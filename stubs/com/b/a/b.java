// Stand-in for an obfuscated logger library (com.b.a.b, not served): a(tag) sets the tag, a(msg, args)
// logs at debug level on android.util.Log.
package com.b.a;

import android.util.Log;

public class b {
    private static String tag = "b";

    public static void a(String newTag) {
        tag = newTag;
    }

    public static void a(String msg, Object... args) {
        Log.d(tag, args.length == 0 ? msg : String.format(msg, args));
    }
}
