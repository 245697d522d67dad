/*
 * Callback that receives a single int index; ValueListener implements it.
 */
package com.nortator.base.callback;

public interface IntListener {
    void onItemSelected(int index);
}
