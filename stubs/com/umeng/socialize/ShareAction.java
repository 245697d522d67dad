// Stand-in for Umeng social share (com.umeng.socialize, not served): hands the text and image to the
// platform's own app with a plain send intent. A platform whose app is not installed is reported as
// such (a toast and onError).
package com.umeng.socialize;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

public class ShareAction {
    private final Activity activity;
    private SHARE_MEDIA platform;
    private UMImage image;
    private String text;
    private UMShareListener listener;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction withMedia(UMImage image) {
        this.image = image;
        return this;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    public void share() {
        if (platform == null) {
            return;
        }
        if (!UMShareAPI.get(activity).isInstall(activity, platform)) {
            String message = platform.getAppName() + " is not installed";
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            if (listener != null) listener.onError(platform, new Throwable(message));
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND).setPackage(platform.getPackageName()).setType("text/plain");
        Uri uri = image == null ? null : image.toUri();
        if (uri != null) {
            intent.setType("image/*").putExtra(Intent.EXTRA_STREAM, uri);
        }
        if (!TextUtils.isEmpty(text)) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        if (listener != null) listener.onStart(platform);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            if (listener != null) listener.onError(platform, e);
            return;
        }
        // Here onResult follows as soon as the send intent starts, and onCancel is never called.
        // Umeng's ShareAction reports the outcome only once the platform's app returns.
        if (listener != null) listener.onResult(platform);
    }
}
