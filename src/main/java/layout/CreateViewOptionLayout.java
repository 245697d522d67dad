/*
 * Shows a menu row with four image buttons for tag and date choices, plus cancel and finish text
 * buttons. Each click is routed by view id to a single CreateEditorCallback method. Clicks do
 * nothing until setCreateEditorCallback supplies a callback. setOptionsEnabled toggles only the
 * four image buttons, so cancel and finish stay usable.
 */
package layout;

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
import com.nortator.shuidilist.activity.create.CreateEditorCallback;

import skin.support.widget.SkinCompatLinearLayout;

/**
 * 菜单项点击效果
 *
 */
public class CreateViewOptionLayout extends SkinCompatLinearLayout implements View.OnClickListener {

    private ImageView tagButton;
    private ImageView todayButton;
    private ImageView tomorrowButton;
    private ImageView selectButton;
    private TextView cancelButton;
    private TextView finishButton;

    /**
     * Null until setCreateEditorCallback is called, and onClick returns early while it is.
     */
    private CreateEditorCallback callback;

    public CreateViewOptionLayout(@NonNull Context context) {
        this(context, null);
    }

    public CreateViewOptionLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CreateViewOptionLayout(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Inflates into this layout, so the ids below are found among its new children.
        LayoutInflater.from(context).inflate(R.layout.view_create_widget_menu, this);
        tagButton = findViewById(R.id.home_create_menu_tag);
        tagButton.setOnClickListener(this);

        todayButton = findViewById(R.id.home_create_menu_today);
        todayButton.setOnClickListener(this);

        tomorrowButton = findViewById(R.id.home_create_menu_tomorrow);
        tomorrowButton.setOnClickListener(this);

        // 日期的选择
        selectButton = findViewById(R.id.home_create_menu_select);
        selectButton.setOnClickListener(this);

        // 取消按钮
        cancelButton = findViewById(R.id.home_create_menu_cancel);
        cancelButton.setOnClickListener(this);

        // 完成按钮
        finishButton = findViewById(R.id.home_create_menu_finish);
        finishButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (callback == null) {
            return;
        }

        int resId = v.getId();
        // Maps today, tomorrow and tag to their own callbacks, select to onPickDate, cancel to
        // onVoiceCancel and finish to onVoiceStop. Any other id does nothing.
        if (resId == R.id.home_create_menu_tomorrow) {
            callback.onTomorrowSelected();

        } else if (resId == R.id.home_create_menu_select) {
            callback.onPickDate();

        } else if (resId == R.id.home_create_menu_today) {
            callback.onTodaySelected();

        } else if (resId == R.id.home_create_menu_tag) {
            callback.onTagSelected();

        } else if (resId == R.id.home_create_menu_cancel) {
            callback.onVoiceCancel();

        } else if (resId == R.id.home_create_menu_finish) {
            callback.onVoiceStop();
        }
    }

    /**
     * Cancel and finish are left as they are, so voice input can still be stopped while the
     * options are disabled.
     */
    public void setOptionsEnabled(boolean isEnable) {
        tagButton.setEnabled(isEnable);
        todayButton.setEnabled(isEnable);
        tomorrowButton.setEnabled(isEnable);
        selectButton.setEnabled(isEnable);
    }

    public void setCreateEditorCallback(CreateEditorCallback callback) {
        this.callback = callback;
    }
}
