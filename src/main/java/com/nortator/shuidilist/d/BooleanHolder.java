/*
 * Carries one flag, which stays false until setEnabled is called.
 */
package com.nortator.shuidilist.d;

/**
 * EventBus event: whether task editing is active.
 */
public class BooleanHolder {

    private boolean enabled;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
