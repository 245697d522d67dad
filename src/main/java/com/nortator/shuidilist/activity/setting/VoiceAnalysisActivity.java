/*
 * Voice-analysis settings: the user picks Chinese or English as the analysis language, toggles an
 * after-analysis action and can add a home-screen shortcut. Both settings are read from and
 * written straight to AppPreferences, and the two icons show the current language by which one is
 * enabled. The shortcut row asks for confirmation in a TwoOptionDialog; on confirm it broadcasts
 * an install-shortcut request for CustomWidgetActivity.
 */
package com.nortator.shuidilist.activity.setting;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.nortator.base.activity.NavigateActivity;
import com.nortator.base.callback.IntListener;
import com.nortator.base.util.AppPreferences;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.dialog.TwoOptionDialog;

import layout.CustomWidgetActivity;

/**
 * Classname：VoiceAnalysisActivity<p>
 * Description：语音解析设置
 */
public class VoiceAnalysisActivity extends NavigateActivity implements
        View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * onClick enables one of these and disables the other, so the enabled icon marks the chosen
     * language.
     */
    private ImageView chineseIcon;
    private ImageView englishIcon;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        View layout = inflater.inflate(R.layout.activity_voice_analysis, container, false);
        layout.findViewById(R.id.base_cover).setOnClickListener(this);
        layout.findViewById(R.id.base_display).setOnClickListener(this);
        layout.findViewById(R.id.base_center).setOnClickListener(this);

        SwitchCompat switchCompat = layout.findViewById(R.id.base_enable);
        switchCompat.setOnCheckedChangeListener(this);
        setTitle(R.string.prefer_sound_analysis);

        chineseIcon = layout.findViewById(R.id.adapter_left);
        englishIcon = layout.findViewById(R.id.adapter_right);

        // "zh_cn".equals is null-safe: any stored value other than "zh_cn", null included, is
        // shown as English.
        if ("zh_cn".equals(AppPreferences.getInstance().getAnalysisType())) {
            englishIcon.setEnabled(false);
        } else {
            chineseIcon.setEnabled(false);
        }
        // The listener is attached first, so if this changes the switch from its layout default,
        // onCheckedChanged fires and writes the same stored value back.
        switchCompat.setChecked(AppPreferences.getInstance().isAfterAnalysisAction());
        return layout;
    }

    @Override
    public void onClick(View v) {
        // The language rows only update the icons and store the code "zh_cn" or "en_us"; nothing
        // else on the screen changes.
        if (R.id.base_cover == v.getId()) {
            // 中文
            chineseIcon.setEnabled(true);
            englishIcon.setEnabled(false);
            AppPreferences.getInstance().setAnalysisType("zh_cn");
        } else if (R.id.base_display == v.getId()) {
            // 英文
            chineseIcon.setEnabled(false);
            englishIcon.setEnabled(true);
            AppPreferences.getInstance().setAnalysisType("en_us");
        } else if (R.id.base_center == v.getId()) {
            // 创建桌面快捷方式
            TwoOptionDialog dialog = new TwoOptionDialog();
            dialog.setTitle(getResources().getString(R.string.setting_prefer_create_desktop));
            dialog.setTopText(getResources().getString(R.string.base_string_ensure));
            dialog.setCloseText(getResources().getString(R.string.base_string_cancel));
            dialog.setDismissListener(new IntListener() {
                @Override
                public void onItemSelected(int position) {
                    // -20000: confirmed
                    if (position == -20000) {
                        createShortcut(VoiceAnalysisActivity.this, CustomWidgetActivity.class,
                                getResources().getString(R.string.setting_prefer_desktop_fast_in));
                    }
                }
            });
            showDialog(dialog);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the base_enable switch is wired to this listener.
        if (R.id.base_enable == buttonView.getId()) {
            AppPreferences.getInstance().setAfterAnalysisAction(isChecked);
        }
    }

    /**
     * 创建桌面快捷方式
     */
    public void createShortcut(Context context, Class<?> cls, String name) {
        // The inner intent is what the shortcut launches: the given class as a launcher main
        // entry, with the widget.Custom.ACTION extra set to widget.Action.RECORD. CLEAR_TOP clears
        // any activities above an existing instance of it in the task.
        Intent shortcutLauncherIntent = new Intent(Intent.ACTION_MAIN);
        shortcutLauncherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        shortcutLauncherIntent.setClass(context, cls);
        shortcutLauncherIntent.putExtra("widget.Custom.ACTION", "widget.Action.RECORD");
        shortcutLauncherIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The outer intent carries the launch intent, the label and the app icon. Its action is
        // replaced below by the launcher's INSTALL_SHORTCUT action, so ACTION_CREATE_SHORTCUT
        // never reaches the broadcast. "duplicate" set to false asks the launcher not to add a
        // second copy.
        Intent actionIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
        actionIntent.putExtra("duplicate", false);
        actionIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutLauncherIntent);
        actionIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
        Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(getApplicationContext(),
                R.mipmap.ic_launcher);
        actionIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
        actionIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        // sendBroadcast returns no result, so the success toast shows whether or not a launcher
        // accepted the request.
        context.sendBroadcast(actionIntent);
        showToast(R.string.setting_prefer_success);
    }
}
