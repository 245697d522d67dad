/*
 * Shows the laboratory feature list in a WebView loaded from ApiConfig.featuresUrl and opens each
 * link tapped inside it as a PersonLaboratoryActivity detail screen with request code 20. The list
 * reloads when that screen returns RESULT_OK, or on resume when the preferences report a
 * laboratory change. An intent extra read in onCreate decides whether the sidebar slide animation
 * plays on entry and on exit through goBack and onBackPressed.
 */
package com.nortator.shuidilist.activity.personal;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.nortator.base.activity.NavigateActivity;
import com.nortator.base.util.AppPreferences;
import com.nortator.base.util.LogUtils;
import com.nortator.shuidilist.ApiConfig;
import com.nortator.shuidilist.R;

public class PersonLabCenterActivity extends NavigateActivity {

    private boolean sidebarLeftIn;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Comparing from the literal side makes a missing extra yield false rather than throw; the
        // flag is kept for the exit transitions.
        sidebarLeftIn = "left_in_anim".equals(getIntent()
                .getStringExtra("shuidi_Extra_sidebar_anim"));
        if (sidebarLeftIn) {
            overridePendingTransition(R.anim.activity_fast_right_in, 0);
        }

        super.onCreate(savedInstanceState);
    }


    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        View contentView = inflater.inflate(R.layout.activity_personal_laboratory, container, false);
        //1· 设置标题
        setTitle(R.string.personal_laboratory);
        //2． 加载web
        webView = contentView.findViewById(R.id.base_cover);
        // Remote debugging of the page is enabled only in debug builds, and only on API 19 and up,
        // where setWebContentsDebuggingEnabled exists.
        if (LogUtils.isDebug() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setWebContentsDebuggingEnabled(true);
        }
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                openLaboratoryPage(url);
                // Returning true stops the WebView from navigating, so the list page stays loaded
                // while the link opens in its own activity.
                return true;
            }
        });
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setDatabaseEnabled(true);
        webView.loadUrl(ApiConfig.featuresUrl);
        return contentView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 20 is the one openLaboratoryPage uses; code 10 is also accepted. The null check
        // covers a result arriving before createContentView has assigned the WebView.
        if (resultCode == RESULT_OK && (10 == requestCode ||
                20 == requestCode)) {
            if (webView != null) webView.reload();
        }
    }

    /**
     * 实验室详情
     */
    private void openLaboratoryPage(String url) {
        // The clientid query parameter is appended to the tapped URL as it is.
        final String pageUrl = url + "?clientid=YOUR_CLIENT_ID";
        Intent intent = new Intent(this, PersonLaboratoryActivity.class);
        intent.putExtra("com.Shuidi.URL", pageUrl);
        startActivityForResult(intent, 20);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The webView check comes first, so the preference is only queried once the WebView
        // exists, and the reload happens only when it returns true.
        if (webView != null && AppPreferences.getInstance().consumeLaboratoryChanged()) {
            webView.reload();
        }
    }

    @Override
    protected void goBack() {
        super.goBack();
        if (sidebarLeftIn) {
            overridePendingTransition(0, R.anim.activity_fast_right_out);

        }
    }

    @Override
    public void onBackPressed() {
        // The slide-out transition is set right after finish so that it replaces the default exit
        // animation.
        finish();
        if (sidebarLeftIn) {
            overridePendingTransition(0, R.anim.activity_fast_right_out);

        }
    }
}
