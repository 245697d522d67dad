/*
 * Shows a web page of experimental features inside a WebView and sends every link tapped in it to
 * a separate activity instead of navigating in place. createView configures the WebView and loads
 * ApiConfig.featuresUrl. Its WebViewClient routes each navigation to openUrl, which starts
 * PersonLaboratoryActivity for a result with request code 20. The page reloads in two cases: when
 * an activity started with code 10 or 20 returns RESULT_OK, and on refresh when
 * consumeLaboratoryChanged() returns true.
 */
package com.nortator.shuidilist.activity.personal;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.nortator.base.util.AppPreferences;
import com.nortator.base.util.LogUtils;
import com.nortator.shuidilist.ApiConfig;
import com.nortator.shuidilist.R;

class LaboratoryPage extends PersonalPage {

    /**
     * Null until createView runs, which is why both reload paths check it.
     */
    private WebView webView;

    LaboratoryPage(PersonalActivity activity) {
        super(activity);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.activity_personal_laboratory, container, false);
        webView = view.findViewById(R.id.base_cover);

        // Remote debugging is turned on only in debug builds and only on API 19 and above, where
        // this static method exists.
        if (LogUtils.isDebug() && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                openUrl(url);
                // Returning true stops the WebView from loading the URL itself, even when openUrl
                // ignores it.
                return true;
            }
        });

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setDatabaseEnabled(true);
        webView.loadUrl(ApiConfig.featuresUrl);

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Activity.RESULT_OK == resultCode
                && (10 == requestCode || 20 == requestCode)) {
            if (null != webView) {
                webView.reload();
            }
        }
    }

    private void openUrl(String url) {
        // Only non-empty URLs beginning with "http" (this includes https) are opened. Any other
        // scheme is dropped, so tapping it does nothing.
        if (!TextUtils.isEmpty(url) && url.startsWith("http")) {
            // The query parameter is appended with plain string concatenation starting with "?".
            String pageUrl = url + "?clientid=YOUR_CLIENT_ID";
            Intent intent = new Intent(getActivity(), PersonLaboratoryActivity.class);
            intent.putExtra("com.Shuidi.URL", pageUrl);
            // Request code 20 is one of the two codes that onActivityResult reacts to by reloading
            // the page.
            getActivity().startActivityForResult(intent, 20);
        }
    }

    @Override
    public void onRefresh() {
        if (null != webView && AppPreferences.getInstance().consumeLaboratoryChanged()) {
            webView.reload();
        }
    }
}
