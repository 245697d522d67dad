package com.nortator.base.util;

public class LogUtils {
    private static boolean debugEnabled = false;

    public static void setDebug(boolean enabled) {
        debugEnabled = enabled;
        if (enabled) {
            com.b.a.b.a("sample shuidi");
        }
    }

    public static void log(String str) {
        com.b.a.b.a(str, new Object[0]);
    }

    public static void logInfo(String info) {
        com.b.a.b.a(info, new Object[0]);
    }

    public static boolean isDebug() {
        return debugEnabled;
    }
}
