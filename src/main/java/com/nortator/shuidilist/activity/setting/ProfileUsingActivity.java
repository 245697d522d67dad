/*
 * Help screen with three rows, each opening WebViewActivity on a help page. onClick maps the
 * clicked row's id to a localized title and a page address, passes both as the "com.Shuidi.TITLE"
 * and "com.Shuidi.URL" extras, and starts the web view. Other ids fall through and do nothing.
 */
package com.nortator.shuidilist.activity.setting;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nortator.base.activity.NavigateActivity;
import com.nortator.base.activity.WebViewActivity;
import com.nortator.shuidilist.R;

/**
 * Classname：ProfileUsingActivity<p>
 * Description：帮助中心
 */
public class ProfileUsingActivity extends NavigateActivity implements View.OnClickListener {

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        setTitle(R.string.setting_help);
        View layout = inflater.inflate(R.layout.activity_help_using, container, false);
        layout.findViewById(R.id.base_bottom).setOnClickListener(this);
        layout.findViewById(R.id.base_center).setOnClickListener(this);
        layout.findViewById(R.id.base_top).setOnClickListener(this);
        return layout;
    }

    @Override
    public void onClick(View v) {
        // A switch on R.id values compiles only where resource ids are constants, as in an
        // application module; in a library module these cases would need an if-else chain.
        switch (v.getId()) {
            case R.id.base_bottom:
                // The extra keys must match what WebViewActivity reads. The three cases differ
                // only in the title string and the page path.
                Intent bottomIntent = new Intent(this, WebViewActivity.class);
                bottomIntent.putExtra("com.Shuidi.TITLE", getString(R.string.setting_help_contact));
                bottomIntent.putExtra("com.Shuidi.URL", "http://help.example/paper/contact");
                startActivity(bottomIntent);
                break;
            case R.id.base_center:
                Intent centerIntent = new Intent(this, WebViewActivity.class);
                centerIntent.putExtra("com.Shuidi.TITLE", getString(R.string.setting_help_auth));
                centerIntent.putExtra("com.Shuidi.URL", "http://help.example/paper/auth");
                startActivity(centerIntent);
                break;
            case R.id.base_top:
                Intent topIntent = new Intent(this, WebViewActivity.class);
                topIntent.putExtra("com.Shuidi.TITLE", getString(R.string.setting_help_basic));
                topIntent.putExtra("com.Shuidi.URL", "http://help.example/paper/basic");
                startActivity(topIntent);
                break;
        }
    }
}
