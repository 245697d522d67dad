/*
 * Stand-in for the KF5 help-desk SDK's keyboard helper (com.kf5.sdk, not served by any
 * registry): the one member the app calls, a dp to pixel conversion.
 */
package com.kf5.sdk.im.keyboard.utils;

import android.content.Context;

public class EmoticonsKeyboardUtils {

    public static int dip2px(Context context, float dipValue) {
        return (int) (dipValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
