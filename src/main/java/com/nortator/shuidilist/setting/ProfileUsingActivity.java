/*
 * Help menu screen with three entries, top, center and bottom, each opening WebViewActivity on its
 * own help page. onCreateContentView sets the activity as click listener on all three views, and
 * onClick picks the title string and page address by view id. The title and address travel as the
 * intent extras "com.Shuidi.TITLE" and "com.Shuidi.URL", which WealthGoldActivity also uses for
 * its help page.
 */
package com.nortator.shuidilist.setting;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nortator.base.activity.NavigateActivity;
import com.nortator.base.activity.WebViewActivity;
import com.nortator.shuidilist.R;

public class ProfileUsingActivity extends NavigateActivity implements
        View.OnClickListener {

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup parent) {
        View layout = inflater.inflate(R.layout.activity_help_using, parent, false);
        // The three views must exist in activity_help_using, or findViewById returns null and the
        // call throws.
        layout.findViewById(R.id.base_bottom).setOnClickListener(this);
        layout.findViewById(R.id.base_center).setOnClickListener(this);
        layout.findViewById(R.id.base_top).setOnClickListener(this);
        return layout;
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        // Clicks from any other view id match no case and do nothing.
        switch (view.getId()) {
            case R.id.base_bottom:
                intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("com.Shuidi.TITLE", getString(R.string.setting_help_contact));
                intent.putExtra("com.Shuidi.URL", "http://help.example/paper/contact");
                startActivity(intent);
                break;
            case R.id.base_center:
                intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("com.Shuidi.TITLE", getString(R.string.setting_help_auth));
                intent.putExtra("com.Shuidi.URL", "http://help.example/paper/auth");
                startActivity(intent);
                break;
            case R.id.base_top:
                intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("com.Shuidi.TITLE", getString(R.string.setting_help_basic));
                intent.putExtra("com.Shuidi.URL", "http://help.example/paper/basic");
                startActivity(intent);
                break;
        }
    }
}
