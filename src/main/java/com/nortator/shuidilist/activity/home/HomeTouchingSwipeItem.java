/*
 * Renders one task row. Each constructor inflates adapter_home_task_item into this frame, and
 * bindTask fills the title, tag tip, due date, type icon and repeat tip from a MainTask. Finished
 * tasks are struck through in the done color. Active tasks whose positive expire time has passed
 * get "over" icons and the expired date color; other active tasks get the normal icons. The public
 * setters let callers override single views after binding. expire is treated as seconds and
 * converted to milliseconds for formatting.
 */
package com.nortator.shuidilist.activity.home;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nortator.base.util.SpanUtils;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.database.index.MainTask;
import com.nortator.shuidilist.database.index.TaskRepository;

import skin.support.content.res.SkinCompatResources;

public class HomeTouchingSwipeItem extends FrameLayout {
    private ImageView iconView, typeIconView;
    private AppCompatTextView titleView, tipView, dateView, circleTipView;

    public HomeTouchingSwipeItem(Context context) {
        this(context, null);
    }

    public HomeTouchingSwipeItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Every constructor ends here. The layout is inflated with attachToRoot false and then added,
     * so it is this frame's only child.
     */
    public HomeTouchingSwipeItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        View contentView = LayoutInflater.from(context)
                .inflate(R.layout.adapter_home_task_item, this, false);
        iconView = contentView.findViewById(R.id.swipe_item_image);
        titleView = contentView.findViewById(R.id.swipe_item_title);
        tipView = contentView.findViewById(R.id.swipe_item_tip);
        dateView = contentView.findViewById(R.id.swipe_item_date);
        typeIconView = contentView.findViewById(R.id.swipe_item_type);
        circleTipView = contentView.findViewById(R.id.swipe_item_circle_tip);
        addView(contentView);
    }

    /**
     * The finish icon is set after the bind helper runs, so it always reflects the finished state.
     */
    public void bindTask(MainTask task) {
        if (task.isFinished()) {
            bindFinished(task.getTitle(), task.getTagName(), task.getExpire(), task.getCalendarUnit());
            iconView.setImageResource(R.drawable.selector_home_task_finish_disable);
        } else {
            bindActive(task.getTitle(), task.getTagName(), task.getExpire(), task.getCalendarUnit());
            iconView.setImageResource(R.drawable.selector_home_task_finish_enable);
        }
    }

    public void setTitle(CharSequence text, int color) {
        titleView.setTextColor(color);
        titleView.setText(text);
    }

    public void setDate(CharSequence text, int color) {
        dateView.setTextColor(color);
        dateView.setText(text);
    }

    public void setTip(CharSequence text, int color) {
        // A color of 0 keeps the current text color, so callers can change only the text.
        if (color != 0) {
            tipView.setTextColor(color);
        }

        tipView.setText(text);
    }

    public void setTypeIcon(int resId) {
        typeIconView.setImageResource(resId);
    }

    public void setIcon(int resId) {
        iconView.setImageResource(resId);
    }

    public void setIconVisible(boolean visible) {
        iconView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setCircleTip(CharSequence text, int color) {
        // Same rule as setTip: a color of 0 leaves the current color in place.
        if (color != 0) {
            circleTipView.setTextColor(color);
        }
        circleTipView.setText(text);
    }

    /**
     * Strikes through and dims every visible field. When expire is 0, the date, type icon and
     * repeat tip are hidden and the method returns early.
     */
    private void bindFinished(String title, String tag, int expire, int calendarUnit) {
        titleView.setText(SpanUtils.strikethrough(title));
        titleView.setTextColor(SkinCompatResources.getInstance().getColor(R.color.task_done_title_tag));
        titleView.setSelected(false);

        if (TextUtils.isEmpty(tag)) {
            tipView.setVisibility(View.GONE);
        } else {
            tipView.setVisibility(View.VISIBLE);
            tipView.setText(SpanUtils.strikethrough(tag));
            tipView.setTextColor(SkinCompatResources.getInstance().getColor(R.color.task_done_title_tag));
            tipView.setSelected(false);
        }

        if (expire == 0) {
            dateView.setVisibility(View.GONE);
            typeIconView.setVisibility(View.GONE);
            circleTipView.setVisibility(GONE);
            return;
        }

        typeIconView.setVisibility(View.VISIBLE);
        // calendarUnit 0 gets the one-time icon; any other unit gets the repeating icon.
        if (calendarUnit == 0) {
            typeIconView.setImageResource(R.drawable.selector_home_create_task_once_enable);
        } else {
            typeIconView.setImageResource(R.drawable.selector_home_create_task_circle_enable);
        }

        // The 1000L literal forces long arithmetic; in int, any expire above 2147483 seconds would
        // overflow.
        long milliseconds = expire * 1000L;
        String dueText = TaskRepository.getInstance().formatDueDate(getContext(), milliseconds);
        dateView.setVisibility(View.VISIBLE);
        dateView.setText(SpanUtils.strikethrough(dueText));
        dateView.setTextColor(SkinCompatResources.getInstance().getColor(R.color.task_done_title_tag));
        dateView.setSelected(false);

        if (calendarUnit != 0) {
            circleTipView.setVisibility(VISIBLE);
            // Unit 8192 shows a weekday name taken from expire; any other non-zero unit looks up a
            // name by calendarUnitToIndex.
            if(calendarUnit == 8192){
                circleTipView.setText(SpanUtils.strikethrough(getResources().getString(TaskRepository.getInstance().getWeekdayResId(expire))));
            }else {
                circleTipView.setText(SpanUtils.strikethrough(TaskRepository.getInstance().getCircleNames(getResources())
                        .get(TaskRepository.getInstance().calendarUnitToIndex(calendarUnit))));
            }
            circleTipView.setTextColor(SkinCompatResources.getInstance().getColor(R.color.task_done_title_tag));
        } else {
            circleTipView.setVisibility(GONE);
            // Clears the text as well as hiding the view, so no earlier repeat text remains.
            circleTipView.setText("");
        }
    }

    /**
     * Overdue means expire > 0 and the current time is later than expire * 1000. For example,
     * expire 100 gives a deadline of 100000ms, which has long passed, so the overdue branch runs
     * and returns before the normal path.
     */
    private void bindActive(String title, String tag, int expire, int calendarUnit) {
        titleView.setText(title);
        titleView.setTextColor(SkinCompatResources.getInstance().getColor(R.color.base_text));
        titleView.setSelected(true);

        if (expire > 0) {
            long deadLine;
            long currentPoint = System.currentTimeMillis();
            deadLine = expire * 1000L;
            // A deadline exactly equal to now is not yet overdue.
            if (currentPoint > deadLine) {
                typeIconView.setVisibility(View.VISIBLE);
                if (calendarUnit == 0) {
                    typeIconView.setImageResource(R.drawable.selector_home_create_task_once_over);
                } else {
                    typeIconView.setImageResource(R.drawable.selector_home_create_task_circle_over);
                }
                dateView.setVisibility(View.VISIBLE);
                dateView.setText(TaskRepository.getInstance().formatDueDate(getContext(), deadLine));
                dateView.setTextColor(SkinCompatResources.getInstance().getColor(R.color.expire_task_date));
                if (calendarUnit != 0) {
                    circleTipView.setVisibility(VISIBLE);
                    if(calendarUnit == 8192){
                        circleTipView.setText(getResources().getString(TaskRepository.getInstance().getWeekdayResId(expire)));
                    }else {
                        circleTipView.setText(TaskRepository.getInstance().getCircleNames(getResources())
                                .get(TaskRepository.getInstance().calendarUnitToIndex(calendarUnit)));
                    }
                    circleTipView.setTextColor(SkinCompatResources.getInstance().getColor(R.color.delete_list_tip));
                } else {
                    circleTipView.setVisibility(GONE);
                    circleTipView.setText("");
                }
                if (TextUtils.isEmpty(tag)) {
                    tipView.setVisibility(View.GONE);
                } else {
                    tipView.setVisibility(View.VISIBLE);
                    tipView.setText(tag);
                    tipView.setTextColor(SkinCompatResources.getInstance().getColor(R.color.delete_list_tip));
                }
                return;
            }
        }

        // Reached for tasks that are not overdue, including those with expire 0 or below.
        if (TextUtils.isEmpty(tag)) {
            tipView.setVisibility(View.GONE);
        } else {
            tipView.setVisibility(View.VISIBLE);
            tipView.setText(tag);
            tipView.setTextColor(SkinCompatResources.getInstance().getColor(R.color.delete_list_tip));
        }

        if (expire > 0) {
            typeIconView.setVisibility(View.VISIBLE);
            if (calendarUnit == 0) {
                typeIconView.setImageResource(R.drawable.selector_home_create_task_once);
            } else {
                typeIconView.setImageResource(R.drawable.selector_home_create_task_circle);
            }

            dateView.setVisibility(View.VISIBLE);
            dateView.setText(TaskRepository.getInstance().formatDueDate(getContext(), expire * 1000L));
            dateView.setTextColor(SkinCompatResources.getInstance().getColor(R.color.delete_list_tip));
            if (calendarUnit != 0) {
                circleTipView.setVisibility(VISIBLE);
                if(calendarUnit == 8192){
                    circleTipView.setText(getResources().getString(TaskRepository.getInstance().getWeekdayResId(expire)));
                }else {
                    circleTipView.setText(TaskRepository.getInstance().getCircleNames(getResources())
                            .get(TaskRepository.getInstance().calendarUnitToIndex(calendarUnit)));
                }
                circleTipView.setTextColor(SkinCompatResources.getInstance().getColor(R.color.delete_list_tip));
            } else {
                circleTipView.setVisibility(GONE);
                circleTipView.setText("");
            }
        } else {
            // With no positive expire, the date, type icon and repeat tip are all hidden; the
            // repeat tip's text is left as it was.
            typeIconView.setVisibility(View.GONE);
            dateView.setVisibility(View.GONE);
            circleTipView.setVisibility(GONE);
        }
    }
}
