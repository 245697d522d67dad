/*
 * A menu row that forwards button taps to an editor callback: tag, today, tomorrow and date-pick
 * buttons in normal mode, and cancel and finish in edit mode. setEditMode swaps which group is
 * visible, and setButtonsEnabled toggles only the four normal-mode buttons. Taps are ignored until
 * a callback is set.
 */
package com.nortator.shuidilist.activity.create;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortator.shuidilist.R;

import skin.support.widget.SkinCompatLinearLayout;

/**
 * Option layout
 */
public class CreateViewOptionLayout extends SkinCompatLinearLayout implements View.OnClickListener {

    /**
     * The four normal-mode buttons, hidden while edit mode is on.
     */
    private ImageView tagButton, todayButton, tomorrowButton, selectButton;
    /**
     * Visible only in edit mode; they map to onVoiceCancel and onVoiceStop.
     */
    private TextView cancelButton, finishButton;
    // The callback of operation
    private CreateEditorCallback callback;
    public CreateViewOptionLayout(@NonNull Context context, @Nullable AttributeSet attrs,
                                  @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.view_create_task_menu, this);
        tagButton = findViewById(R.id.home_create_menu_tag);
        tagButton.setOnClickListener(this);
        todayButton = findViewById(R.id.home_create_menu_today);
        todayButton.setOnClickListener(this);
        tomorrowButton = findViewById(R.id.home_create_menu_tomorrow);
        tomorrowButton.setOnClickListener(this);
        selectButton = findViewById(R.id.home_create_menu_select);
        selectButton.setOnClickListener(this);
        cancelButton = findViewById(R.id.home_create_menu_cancel);
        cancelButton.setOnClickListener(this);
        finishButton = findViewById(R.id.home_create_menu_finish);
        finishButton.setOnClickListener(this);
    }

    public CreateViewOptionLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CreateViewOptionLayout(@NonNull Context context) {
        this(context, null, 0);
    }

    @Override
    public void onClick(View v) {
        if ( callback == null) {
            return;
        }
        // Each id maps to exactly one callback method and returns, so at most one fires per tap;
        // any other id does nothing.
        int id = v.getId();
        if ( id == R.id.home_create_menu_tomorrow) {
            callback.onTomorrowSelected();
            return;
        }
        if ( id == R.id.home_create_menu_select) {
            callback.onPickDate();
            return;
        }
        if ( id == R.id.home_create_menu_today) {
            callback.onTodaySelected();
            return;
        }
        if ( id == R.id.home_create_menu_tag) {
            callback.onTagSelected();
            return;
        }
        if ( id == R.id.home_create_menu_cancel) {
            callback.onVoiceCancel();
            return;
        }
        if ( id == R.id.home_create_menu_finish) {
            callback.onVoiceStop();
        }
    }

    /**
     * The two groups are always opposite: edit mode hides the tag and date buttons and shows
     * cancel and finish, and normal mode does the reverse.
     */
    public void setEditMode(boolean editMode) {
        tagButton.setVisibility(editMode ? GONE : VISIBLE);
        todayButton.setVisibility(editMode ? GONE : VISIBLE);
        tomorrowButton.setVisibility(editMode ? GONE : VISIBLE);
        selectButton.setVisibility(editMode ? GONE : VISIBLE);
        cancelButton.setVisibility(editMode ? VISIBLE : GONE);
        finishButton.setVisibility(editMode ? VISIBLE : GONE);
    }

    /**
     * Cancel and finish are not touched here, so they keep whatever enabled state they already
     * had.
     */
    public void setButtonsEnabled(boolean enabled) {
        tagButton.setEnabled(enabled);
        todayButton.setEnabled(enabled);
        tomorrowButton.setEnabled(enabled);
        selectButton.setEnabled(enabled);
    }

    public void setCreateEditorCallback(CreateEditorCallback callback) {
        this.callback = callback;
    }
}
