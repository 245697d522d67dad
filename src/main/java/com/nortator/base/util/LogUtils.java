/*
 * Holds a global debug flag that callers check before logging, and sends messages to the Logger
 * library at debug level. The log methods do not check the flag themselves.
 */
package com.nortator.base.util;

import com.orhanobut.logger.Logger;

public class LogUtils {
    private static boolean debugEnabled = false;

    public static void setDebug(boolean enabled) {
        debugEnabled = enabled;
        if (enabled) {
            // Logger is initialised with its tag only when debugging is enabled.
            Logger.init("sample shuidi");
        }
    }

    public static void log(String str) {
        Logger.d(str, new Object[0]);
    }

    public static void logInfo(String info) {
        Logger.d(info, new Object[0]);
    }

    public static boolean isDebug() {
        return debugEnabled;
    }
}
