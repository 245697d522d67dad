/*
 * A LinearLayoutManager, vertical by default, whose vertical scrolling a flag can turn off.
 */
package com.nortator.shuidilist.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * Vertical layout manager whose scrolling can be switched off while a pull header is dragged.
 */
public class CustomLinearLayoutManager extends LinearLayoutManager {
    private boolean scrollEnabled = true;

    public CustomLinearLayoutManager(Context context) {
        super(context);
    }

    public void setScrollEnabled(boolean scrollEnabled) {
        this.scrollEnabled = scrollEnabled;
    }

    @Override
    public boolean canScrollVertically() {
        // While the flag is false, RecyclerView treats the list as unable to scroll vertically. It
        // stays that way until the flag is set back to true.
        return scrollEnabled && super.canScrollVertically();
    }
}
