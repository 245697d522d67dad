/*
 * Shows one lab feature passed in as JSON and lets the user switch it on or off. A toggle that
 * changes the state posts the new value and the feature id to the server. On success, the app
 * state and the local copy are updated; on a failed result, the switch is set back. The menu item
 * either opens the feature's detail page or closes the screen.
 */
package com.nortator.shuidilist.setting;

import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.finalteam.okhttpfinal.HttpRequest;
import cn.finalteam.okhttpfinal.RequestParams;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.nortator.base.activity.NavigateActivity;
import com.nortator.base.callback.ApiCallback;
import com.nortator.base.util.AppPreferences;
import com.nortator.shuidilist.ApiHelper;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.launch.AppState;
import com.nortator.shuidilist.personal.PersonLaboratoryActivity;

public class ProfileFunctionActivity extends NavigateActivity implements CompoundButton.OnCheckedChangeListener {
    private PersonLaboratoryActivity.Laboratory laboratory;
    private SwitchCompat enableSwitch;

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup parent) {
        String task = getIntent().getStringExtra("shuidi.Extra.TASK");
        // Without the extra, the screen finishes and returns null before laboratory is set.
        if (TextUtils.isEmpty(task)) {
            finish();
            return null;
        }
        laboratory = JSON.parseObject(task, PersonLaboratoryActivity.Laboratory.class);
        setTitle(laboratory.getName());

        View contentView = inflater.inflate(R.layout_2.activity_function_set, parent, false);
        ((TextView) contentView.findViewById(R.id.base_title)).setText(laboratory.getName());

        enableSwitch = (SwitchCompat) contentView.findViewById(R.id.base_enable);
        // The server's flag is an int where 1 means enabled; any other value shows the switch off.
        enableSwitch.setChecked(laboratory.getEnabled() == 1);
        enableSwitch.setOnCheckedChangeListener(this);

        return contentView;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
        // Returns when the switch already matches the stored state. This also stops the revert in
        // the failure branch from sending a second request, since the stored state was never
        // changed.
        if (isChecked == (laboratory.getEnabled() == 1)) {
            return;
        }

        RequestParams requestParams = ApiHelper.createParams(this);
        requestParams.addFormDataPart("enable", isChecked ? 1 : 0);
        requestParams.addFormDataPart("fid", laboratory.getFid());
        HttpRequest.post(ApiHelper.FEATURE_ENABLE_URL, requestParams, new ApiCallback("启用、停用实验室某项功能") {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                if (ApiHelper.isSuccess(jsonObject)) {
                    AppState.getInstance().setFeatureEnabled(laboratory, isChecked);
                    // The local copy changes only after success, so the check above always
                    // compares against the server-confirmed state.
                    laboratory.setEnabled(isChecked ? 1 : 0);

                    // Only the feature with this token also marks preferences changed.
                    if ("in_funpin_shuidilist_101".equals(laboratory.getToken())) {
                        AppPreferences.getInstance().markChanged();
                    }

                } else {
                    enableSwitch.setChecked(isChecked ? false : true);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (R.id.base_menu_item == item.getItemId()) {
            // An empty long description opens the detail page, built by formatting the fid into
            // FEATURE_DETAIL_URL; otherwise the item closes the screen.
            if (TextUtils.isEmpty(laboratory.getLong_desc())) {
                String url = String.format(ApiHelper.FEATURE_DETAIL_URL, laboratory.getFid());
                Intent intent = new Intent(this, PersonLaboratoryActivity.class);
                intent.putExtra("shuidi.Extra.TASK", JSON.toJSONString(laboratory));
                intent.putExtra("com.Shuidi.URL", url);
                startActivity(intent);
            } else {
                finish();
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_function_set, menu);
        return super.onCreateOptionsMenu(menu);
    }
}
