/*
 * Settings screen for picking how repeating tasks are shown, chosen from five rows that each have
 * an icon. The stored mode is read from AppPreferences when the view is built, and a click on a
 * row writes the new mode. The one enabled icon marks the current choice, and every other icon is
 * kept disabled.
 */
package com.nortator.shuidilist.activity.setting;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nortator.base.activity.NavigateActivity;
import com.nortator.base.util.AppPreferences;
import com.nortator.shuidilist.R;

/**
 * 循环任务处理方式
 */
public class ProfileCicleShowActivity extends NavigateActivity implements View.OnClickListener {
    /**
     * Each icon's enabled state is the selection marker, and the icons pair with the rows
     * ll_always through ll_year.
     */
    private ImageView alwaysIcon, dayIcon, weekIcon, monthIcon, yearIcon;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        View root = inflater.inflate(R.layout.activity_setting_cicle_show, container, false);
        View item = root.findViewById(R.id.ll_always);
        item.setOnClickListener(this);
        item = root.findViewById(R.id.ll_day);
        item.setOnClickListener(this);
        item = root.findViewById(R.id.ll_week);
        item.setOnClickListener(this);
        item = root.findViewById(R.id.ll_month);
        item.setOnClickListener(this);
        item = root.findViewById(R.id.ll_year);
        item.setOnClickListener(this);

        alwaysIcon = root.findViewById(R.id.iv_always);
        dayIcon = root.findViewById(R.id.iv_day);
        weekIcon = root.findViewById(R.id.iv_week);
        monthIcon = root.findViewById(R.id.iv_month);
        yearIcon = root.findViewById(R.id.iv_year);
        // All icons are cleared first, so only the stored mode's icon ends up enabled; if the
        // stored value is outside 1 to 5, no icon is enabled.
        setIconsEnabled(false);
        if (AppPreferences.getInstance().getCicleTaskMode()==1){//1始终显示，2每日显示，3每周显示，4每月显示，5每年显示
            alwaysIcon.setEnabled(true);
        }else if (AppPreferences.getInstance().getCicleTaskMode()==2){
            dayIcon.setEnabled(true);
        }else if (AppPreferences.getInstance().getCicleTaskMode()==3){
            weekIcon.setEnabled(true);
        }else if (AppPreferences.getInstance().getCicleTaskMode()==4){
            monthIcon.setEnabled(true);
        }else if (AppPreferences.getInstance().getCicleTaskMode()==5){
            yearIcon.setEnabled(true);
        }
        setTitle(getResources().getString(R.string.cicle_task_show));
        return root;
    }

    @Override
    public void onClick(View v) {
        // Both change markers are set on any click, including a click that re-selects the mode
        // already stored.
        AppPreferences.getInstance().markTaskChanged();
        AppPreferences.getInstance().markCalendarChanged();
        // Each branch clears every icon, enables the clicked row's icon and stores that row's
        // code, so the screen and the preference stay in step.
        if (v.getId() == R.id.ll_always) {
            setIconsEnabled(false);
            alwaysIcon.setEnabled(true);
            AppPreferences.getInstance().setCicleTaskMode(1);
        } else if (v.getId() == R.id.ll_day) {
            setIconsEnabled(false);
            dayIcon.setEnabled(true);
            AppPreferences.getInstance().setCicleTaskMode(2);
        } else if (v.getId() == R.id.ll_week) {
            setIconsEnabled(false);
            weekIcon.setEnabled(true);
            AppPreferences.getInstance().setCicleTaskMode(3);
        } else if (v.getId() == R.id.ll_month) {
            setIconsEnabled(false);
            monthIcon.setEnabled(true);
            AppPreferences.getInstance().setCicleTaskMode(4);
        } else if (v.getId() == R.id.ll_year) {
            setIconsEnabled(false);
            yearIcon.setEnabled(true);
            AppPreferences.getInstance().setCicleTaskMode(5);
        }
    }

    /**
     * Sets all five icons at once; callers pass false and then enable a single icon, which keeps
     * exactly one marked.
     */
    public void setIconsEnabled(boolean enabled) {
        alwaysIcon.setEnabled(enabled);
        dayIcon.setEnabled(enabled);
        weekIcon.setEnabled(enabled);
        monthIcon.setEnabled(enabled);
        yearIcon.setEnabled(enabled);
    }

}
