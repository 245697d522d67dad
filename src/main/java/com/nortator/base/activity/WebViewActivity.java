/*
 * Shows a web page in the toolbar screen and takes the URL, title and a slide-animation flag from
 * intent extras. The WebView is built in createContentView, which NavigateActivity's onCreate
 * calls, so it exists before the URL is loaded here. Link clicks go through handleUrl. Links with
 * the subclass's intercept prefix go to onUrlIntercepted, http links load in place, and all others
 * are not loaded.
 */
package com.nortator.base.activity;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.nortator.base.R;
import com.nortator.base.util.LogUtils;

public class WebViewActivity extends NavigateActivity {

    private WebView webView;
    private String interceptPrefix = null;
    private boolean slideAnim;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The slide-in enter animation is requested only when the extra equals exactly this value,
        // and before the screen is built.
        slideAnim = "left_in_anim".equals(getIntent().getStringExtra("shuidi_Extra_sidebar_anim"));
        if (slideAnim) {
            overridePendingTransition(R.anim.activity_fast_right_in, 0);
        }
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("com.Shuidi.TITLE");
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }

        // Read after super.onCreate, so the field is null until here, which handleUrl treats as no
        // prefix.
        interceptPrefix = getInterceptPrefix();

        String url = getIntent().getStringExtra("com.Shuidi.URL");
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parent) {
        View rootView = inflater.inflate(R.layout.activity_web_view, parent, false);
        webView = rootView.findViewById(R.id.base_pager);

        if (LogUtils.isDebug()
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging of web contents is turned on only when LogUtils reports debug mode,
            // on KitKat or later.
            WebView.setWebContentsDebuggingEnabled(true);
        }

        WebSettings settings = webView.getSettings();
        configureSettings(settings);

        configureWebView(webView);

        return rootView;
    }

    protected void configureSettings(WebSettings settings) {
        settings.setJavaScriptEnabled(true);
    }

    protected void configureWebView(WebView webView) {
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }
        });
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // true stops the WebView from loading the link itself.
                return handleUrl(url);
            }
        });
    }

    protected boolean handleUrl(String url) {
        // Links with the intercept prefix are handed on; other non-http links are not loaded
        if (!TextUtils.isEmpty(interceptPrefix)
                && url.startsWith(interceptPrefix)) {
            onUrlIntercepted(Uri.decode(url.replace(interceptPrefix, "")));
            return true;
        } else {
            // Returns false, so the link loads in place, only for links starting with "http",
            // which includes "https"; empty links and other schemes return true and are not
            // loaded.
            return TextUtils.isEmpty(url)
                    || !url.startsWith("http");
        }
    }

    public WebView getWebView() {
        return webView;
    }

    public String getInterceptPrefix() {
        // The empty default turns interception off.
        return "";
    }

    @Override
    protected void goBack() {
        super.goBack();
        if (slideAnim) {
            // The exit animation follows finish only when the activity slid in.
            overridePendingTransition(0, R.anim.activity_fast_right_out);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        if (slideAnim) {
            overridePendingTransition(0, R.anim.activity_fast_right_out);
        }
    }

    protected void onUrlIntercepted(String url) {

    }
}
