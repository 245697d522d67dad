/*
 * A single task row: it inflates the item layout into itself and, through bindTask, shows a task
 * in one of three styles. Finished tasks are shown in light grey. Unfinished tasks whose expire
 * time has passed are shown in red with the overdue icons, and other unfinished tasks are shown in
 * black and grey. The public setters let callers override the title, date, tip and icons after
 * binding.
 */
package com.nortator.shuidilist.home;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortator.base.util.TextFormatter;
import com.nortator.shuidilist.R;

public class HomeRecycleItemLayout extends FrameLayout {

    private ImageView iconView;
    private TextView titleView, dateView, tipView;
    private ImageView typeView;

    public HomeRecycleItemLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The layout is inflated without attaching, so its own layout parameters apply when
        // addView adds it as the only child.
        View contentView = LayoutInflater.from(context)
                .inflate(R.layout.adapter_home_task_item, this, false);
        iconView = (ImageView) contentView.findViewById(R.id.swipe_item_image);
        titleView = (TextView) contentView.findViewById(R.id.swipe_item_title);
        tipView = (TextView) contentView.findViewById(R.id.swipe_item_tip);
        dateView = (TextView) contentView.findViewById(R.id.swipe_item_date);
        typeView = (ImageView) contentView.findViewById(R.id.swipe_item_type);
        addView(contentView);
    }

    public HomeRecycleItemLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HomeRecycleItemLayout(Context context) {
        this(context, null);
    }

    /**
     * Finished state decides both the text style and which checkbox drawable the icon shows.
     */
    public void bindTask(MainTask maintask) {
        if (maintask.isFinished()) {
            showFinishedTask(maintask.getTitle(), maintask.getTagName(),
                    maintask.getExpire(), maintask.getCalendarUnit());
            // 显示选中的对勾
            iconView.setImageResource(R.drawable.selector_home_task_finish_disable);
        } else {
            showActiveTask(maintask.getTitle(), maintask.getTagName(),
                    maintask.getExpire(), maintask.getCalendarUnit());
            // 显示未选中的框框
            iconView.setImageResource(R.drawable.selector_home_task_finish_enable);
        }
    }

    public void setTitle(CharSequence title, int color) {
        titleView.setTextColor(color);
        titleView.setText(title);
    }

    public void setDate(CharSequence date, int color) {
        dateView.setTextColor(color);
        dateView.setText(date);
    }

    public void setTip(CharSequence content, int color) {
        // A color of 0 keeps the tip's current color and changes only its text.
        if (color != 0) {
            tipView.setTextColor(color);
        }
        tipView.setText(content);
    }

    public void setTypeIcon(int resId) {
        typeView.setImageResource(resId);
    }

    public void setIcon(int resId) {
        iconView.setImageResource(resId);
    }

    public void setIconVisible(boolean isVisible) {
        // INVISIBLE rather than GONE keeps the icon's space, so the row's text does not shift.
        iconView.setVisibility(isVisible ? VISIBLE : INVISIBLE);
    }

    private void showFinishedTask(String content, String tag, int expire, int calendarUnit) {
        titleView.setText(TextFormatter.format(content));
        titleView.setTextColor(Color.parseColor("#FFE2E2E2"));

        // Show the tag
        if (TextUtils.isEmpty(tag)) {
            tipView.setVisibility(GONE);
        } else {
            tipView.setVisibility(VISIBLE);
            tipView.setText(TextFormatter.format(tag));
            tipView.setTextColor(Color.parseColor("#FFE2E2E2"));
        }

        // Show the expire date
        if (expire == 0) {
            dateView.setVisibility(GONE);
            typeView.setVisibility(GONE);
        } else {
            typeView.setVisibility(VISIBLE);
            int drawableResId;
            // A calendar unit of 0 gets the one-time icon, and any other value gets the repeating
            // icon.
            if (calendarUnit == 0) {
                drawableResId = R.drawable.selector_home_create_task_once_enable;
            } else {
                drawableResId = R.drawable.selector_home_create_task_circle_enable;
            }
            typeView.setImageResource(drawableResId);
            // Expire is in seconds; multiplying by 1000L works in long, because an int product
            // would overflow for any expire above 2,147,483 seconds.
            String tMMdd = TaskRepository.getInstance().formatDate(getContext(), expire * 1000L);
            dateView.setVisibility(VISIBLE);
            dateView.setText(TextFormatter.format(tMMdd));
            dateView.setTextColor(Color.parseColor("#E2E2E2"));
        }
    }

    private void showActiveTask(String content, String tag, int expire, int calendarUnit) {
        titleView.setText(content);
        titleView.setTextColor(Color.BLACK);

        // A task is overdue only if it has an expire time and the current time in milliseconds is
        // past it.
        if (expire > 0 && System.currentTimeMillis() > expire * 1000L) {
            // Show the overdue picture.
            typeView.setVisibility(VISIBLE);
            int drawableResId;
            if (calendarUnit == 0) {
                drawableResId = R.drawable.selector_home_create_task_once_over;
            } else {
                drawableResId = R.drawable.selector_home_create_task_circle_over;
            }
            typeView.setImageResource(drawableResId);
            // Show the overdue date.
            String date = TaskRepository.getInstance().formatDate(getContext(), expire * 1000L);
            dateView.setVisibility(VISIBLE);
            dateView.setText(date);
            dateView.setTextColor(Color.parseColor("#FFBB0000"));
            if (TextUtils.isEmpty(tag)) {
                tipView.setVisibility(GONE);
            } else {
                tipView.setVisibility(VISIBLE);
                tipView.setText(tag);
                tipView.setTextColor(Color.parseColor("#FFBB0000"));
            }
        } else {
            // The not-overdue branch also covers tasks with no expire time, which show only the
            // tag.
            if (TextUtils.isEmpty(tag)) {
                tipView.setVisibility(GONE);
            } else {
                tipView.setVisibility(VISIBLE);
                tipView.setText(tag);
                tipView.setTextColor(Color.parseColor("#FF9B9B9B"));
            }

            // A future expire shows its type icon and date in the same grey as the tag.
            if (expire > 0) {
                // Show the reminder type picture.
                typeView.setVisibility(VISIBLE);
                int drawableResId;
                if (calendarUnit == 0) {
                    drawableResId = R.drawable.selector_home_create_task_once;
                } else {
                    drawableResId = R.drawable.selector_home_create_task_circle;
                }
                typeView.setImageResource(drawableResId);
                // Show the expire date in grey.
                String date = TaskRepository.getInstance().formatDate(getContext(), expire * 1000L);
                dateView.setVisibility(VISIBLE);
                dateView.setText(date);
                dateView.setTextColor(Color.parseColor("#FF9B9B9B"));
            } else {
                // Show nothing for the expire date
                typeView.setVisibility(GONE);
                dateView.setVisibility(GONE);
            }
        }
    }
}
