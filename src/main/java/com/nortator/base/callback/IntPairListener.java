/*
 * Callback that receives two ints, a lower value followed by an upper value.
 */
package com.nortator.base.callback;

public interface IntPairListener {
    void onRangeChanged(int lower, int upper);
}
