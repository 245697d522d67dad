/*
 * Converts density-independent pixels to pixels with the activity's display metrics and truncates
 * toward zero; 10 dp at density 2.0 gives 20.
 */
package com.nortator.base.util;

import android.app.Activity;
import android.util.TypedValue;

public class DisplayUtils {
    public static int dpToPx(Activity activity, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, activity.getResources().getDisplayMetrics());
    }
}
