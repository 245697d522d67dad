/*
 * Hosts a single browse fragment chosen from the launching intent. A non-empty tag opens
 * TagBrowseFragment with the tag and the show_menu flag; otherwise a positive date opens
 * BrowseDateFragment for that day. The screen slides in and out on the right, and activity results
 * are passed on to UMShareAPI.
 */
package com.nortator.shuidilist.activity.browse;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.nortator.base.activity.SingleFragmentActivity;
import com.nortator.shuidilist.R;
import com.umeng.socialize.UMShareAPI;

/**
 * 功能说明：数据浏览页面
 */
public class BrowseMainTaskActivity extends SingleFragmentActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        overridePendingTransition(R.anim.activity_fast_right_in, 0);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected Fragment createFragment() {
        // 基于标签的数据浏览
        String tagLabel = getIntent().getStringExtra("shuidi.Extra.TAG");
        if (!TextUtils.isEmpty(tagLabel)) {
            Bundle bundle = new Bundle();
            bundle.putString("shuidi.Extra.TAG", tagLabel);
            bundle.putBoolean("show_menu", getIntent().getBooleanExtra("show_menu", false));

            TagBrowseFragment fragment = new TagBrowseFragment();
            fragment.setArguments(bundle);
            return fragment;
        }
        // 根据某天进行浏览
        int listDate = getIntent().getIntExtra("shuidi.Extra.DATE", 0);
        if (listDate > 0) {
            Bundle bundle=new Bundle();
            bundle.putInt("shuidi.Extra.DATE", listDate);
            BrowseDateFragment fragment=new BrowseDateFragment();
            fragment.setArguments(bundle);
            return fragment;
        }
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded after the base handling so the UMeng share flow receives the result.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, R.anim.activity_fast_right_out);
    }
}
