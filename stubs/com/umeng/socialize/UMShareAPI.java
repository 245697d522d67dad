// Stand-in for Umeng social share (com.umeng.socialize, not served). Sign-in is a platform's service
// that is not rebuilt: getPlatformInfo answers only with the profile a test's own call gave
// (setAccount), else with an error. isInstall asks the package manager.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

public class UMShareAPI {
    private static final Map<SHARE_MEDIA, Map<String, String>> accounts = new HashMap<>();

    public static UMShareAPI get(Context context) {
        return new UMShareAPI();
    }

    /** A test's own call: the profile the platform's sign-in answers with; null signs it out. */
    public static void setAccount(SHARE_MEDIA platform, Map<String, String> profile) {
        accounts.put(platform, profile);
    }

    /**
     * Unlike Umeng's getPlatformInfo, which signs in through the platform's app and can report a
     * cancel, this never calls onCancel.
     */
    public void getPlatformInfo(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener) {
        final Map<String, String> profile = accounts.get(platform);
        final boolean installed = isInstall(activity, platform);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onStart(platform);
                if (profile != null) {
                    listener.onComplete(platform, 2, new HashMap<>(profile));
                } else {
                    listener.onError(platform, 2, new Throwable(installed
                            ? "no " + platform.getAppName() + " account signed in"
                            : platform.getAppName() + " is not installed"));
                }
            }
        });
    }

    public boolean isInstall(Activity activity, SHARE_MEDIA platform) {
        try {
            activity.getPackageManager().getPackageInfo(platform.getPackageName(), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Sign-in and share answer at once here, so no result is pending. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void release() {
    }
}
