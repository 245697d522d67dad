/*
 * Provides the create screen's action row: four icon buttons for tag, today, tomorrow and choosing
 * a date, plus cancel and finish text buttons. Each click is forwarded by view id to one
 * CreateCallback method. setSelectionMode swaps between the icon group and the cancel/finish pair,
 * and setButtonsEnabled affects only the four icons.
 */
package com.nortator.shuidilist.create;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortator.shuidilist.R;

public class HomeCreateMenuLayout extends LinearLayout implements View.OnClickListener {

    public HomeCreateMenuLayout(@NonNull Context context) {
        this(context, null);
    }

    public HomeCreateMenuLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HomeCreateMenuLayout(@NonNull Context context, @Nullable AttributeSet attrs,
                                @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.activity_home_create_menu, this);

        tagButton = (ImageView) findViewById(R.id.home_create_menu_tag);
        tagButton.setOnClickListener(this);
        todayButton = (ImageView) findViewById(R.id.home_create_menu_today);
        todayButton.setOnClickListener(this);
        tomorrowButton = (ImageView) findViewById(R.id.home_create_menu_tomorrow);
        tomorrowButton.setOnClickListener(this);
        selectButton = (ImageView) findViewById(R.id.home_create_menu_select);
        selectButton.setOnClickListener(this);

        cancelButton = (TextView) findViewById(R.id.home_create_menu_cancel);
        cancelButton.setOnClickListener(this);
        finishButton = (TextView) findViewById(R.id.home_create_menu_finish);
        finishButton.setOnClickListener(this);
    }

    private CreateCallback callback;
    public void setCreateEditorCallback(CreateCallback callback) {
        this.callback = callback;
    }

    private ImageView tagButton;
    private ImageView todayButton;
    private ImageView tomorrowButton;
    private ImageView selectButton;

    private TextView cancelButton;
    private TextView finishButton;

    /**
     * True shows only cancel and finish, and false shows only the four icons. Hidden buttons use
     * GONE, so they take no space in the row.
     */
    public void setSelectionMode(boolean mode) {
        tagButton.setVisibility(mode ? GONE : VISIBLE);
        todayButton.setVisibility(mode ? GONE : VISIBLE);
        tomorrowButton.setVisibility(mode ? GONE : VISIBLE);
        selectButton.setVisibility(mode ? GONE : VISIBLE);

        cancelButton.setVisibility(mode ? VISIBLE : GONE);
        finishButton.setVisibility(mode ? VISIBLE : GONE);
    }

    /**
     * Cancel and finish are left as they are, so they stay usable while the icons are disabled.
     */
    public void setButtonsEnabled(boolean enabled) {
        tagButton.setEnabled(enabled);
        todayButton.setEnabled(enabled);
        tomorrowButton.setEnabled(enabled);
        selectButton.setEnabled(enabled);
    }

    @Override
    public void onClick(View v) {
        // With no callback set every click is ignored, and ids not matched below are ignored as
        // well.
        if (callback != null) {
            int id = v.getId();
            if (id == R.id.home_create_menu_tomorrow) {
                callback.onMenuTomorrow();
            } else if (id == R.id.home_create_menu_select) {
                callback.onMenuSelectDate();
            } else if (id == R.id.home_create_menu_today) {
                callback.onMenuToday();
            } else if (id == R.id.home_create_menu_tag) {
                callback.onMenuTag();
            } else if (id == R.id.home_create_menu_cancel) {
                callback.onMenuCancel();
            } else if (id == R.id.home_create_menu_finish) {
                callback.onMenuFinish();
            }
        }
    }
}
