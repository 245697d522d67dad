/*
 * Rejects clicks that come within 700 ms of the last accepted click, using one static timestamp
 * shared by all callers.
 */
package com.nortator.base.util;

public class RapidClickGuard {
    private static long lastClickTime;

    public static boolean isRapidClick() {
        long time = System.currentTimeMillis();
        // Example: calls at 0, 500 and 800 ms give false, true and false; a rejected call does not
        // move lastClickTime.
        if ( time - lastClickTime < 700) {
            return true;
        }
        lastClickTime = time;
        return false;
    }
}
