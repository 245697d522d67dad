/*
 * Preferences menu that sends each of five rows to another settings screen or to the system page
 * for this app. onClick compares the clicked view's id against the rows wired up in
 * createContentView. The base_start row builds an app-details intent for this package and shows a
 * failure toast if starting it throws.
 */
package com.nortator.shuidilist.activity.setting;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nortator.base.activity.NavigateActivity;
import com.nortator.shuidilist.R;

public class ProfilePreferActivity extends NavigateActivity implements View.OnClickListener {

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        setTitle(R.string.setting_prefer);

        View layout = inflater.inflate(R.layout.activity_prefer_setting, container, false);
        layout.findViewById(R.id.adapter_content).setOnClickListener(this);
        layout.findViewById(R.id.base_tip).setOnClickListener(this);
        layout.findViewById(R.id.base_start).setOnClickListener(this);
        layout.findViewById(R.id.base_cover).setOnClickListener(this);
        layout.findViewById(R.id.base_bottom).setOnClickListener(this);
        return layout;
    }

    @Override
    public void onClick(View v) {
        // Any id not matched below is ignored.
        if (R.id.adapter_content == v.getId()) {
            startActivity(new Intent(this, SoundPushActivity.class));
        } else if (R.id.base_start == v.getId()) {
            try {
                // The package URI selects this app's own details page in system settings. Any
                // exception, such as no activity resolving the intent, ends in the toast instead
                // of a crash.
                Intent packageIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                packageIntent.setData(Uri.fromParts("package", getPackageName(), null));
                packageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(packageIntent);
            } catch (Exception ex) {
                showToast(R.string.setting_authority_fail);
            }
        } else if (R.id.base_tip == v.getId()) {
            startActivity(new Intent(this, VoiceAnalysisActivity.class));
        } else if (R.id.base_cover == v.getId()) {
            startActivity(new Intent(this, LanguageSwitchActivity.class));
        } else if (R.id.base_bottom == v.getId()) {
            startActivity(new Intent(this, ProfileCicleShowActivity.class));
        }
    }
}
