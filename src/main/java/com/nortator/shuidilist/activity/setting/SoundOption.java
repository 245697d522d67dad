/*
 * Holds one settings row: its layout, used directly as the adapter's view type, and string
 * resources for its title and description.
 */
package com.nortator.shuidilist.activity.setting;

/**
 * Carrier of sound push/voice option
 */

public class SoundOption {
    /**
     * A layout resource id, which SoundSwitchAdapter inflates as is.
     */
    private int viewType;
    private int titleRes;
    private int descRes;

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public int getViewType() {
        return viewType;
    }

    public void setTitleRes(int titleRes) {
        this.titleRes = titleRes;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public void setDescRes(int descRes) {
        this.descRes = descRes;
    }

    public int getDescRes() {
        return descRes;
    }
}
