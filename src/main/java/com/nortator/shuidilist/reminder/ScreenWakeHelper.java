/*
 * Holds one wake lock for the whole process that turns the screen on and keeps it bright for at
 * most ten seconds. getInstance builds it once from the application context, acquire starts it and
 * release ends it early.
 */
package com.nortator.shuidilist.reminder;

import android.content.Context;
import android.os.PowerManager;

/**
 * Turns the screen on for a reminder with a wake lock.
 */
public class ScreenWakeHelper {

    private static ScreenWakeHelper instance;
    private final PowerManager.WakeLock wakeLock;

    private ScreenWakeHelper(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP, "shuidi:reminder");
        // The lock is not reference counted, so repeated acquire calls do not stack and one
        // release lets it go.
        wakeLock.setReferenceCounted(false);
    }

    public static synchronized ScreenWakeHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ScreenWakeHelper(context.getApplicationContext());
        }
        return instance;
    }

    public void acquire() {
        // After 10000 ms the lock releases itself even if release is never called.
        wakeLock.acquire(10000L);
    }

    public void release() {
        // Skips the release when the timeout has already freed the lock.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
