// Stand-in for Umeng social share (com.umeng.socialize, not served): an image to share, from a
// bitmap, a drawable resource or a file. It reaches the other app through the media store.
package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public class UMImage {
    private final Context context;
    private Bitmap bitmap;
    private int resId;
    private File file;
    private UMImage thumb;

    public UMImage(Context context, Bitmap bitmap) {
        this.context = context;
        this.bitmap = bitmap;
    }

    public UMImage(Context context, int resId) {
        this.context = context;
        this.resId = resId;
    }

    public UMImage(Context context, File file) {
        this.context = context;
        this.file = file;
    }

    public void setThumb(UMImage thumb) {
        this.thumb = thumb;
    }

    /** The image as a content address other apps can read, or null when it can't be stored. */
    public Uri toUri() {
        Bitmap image = bitmap;
        if (image == null && file != null) image = BitmapFactory.decodeFile(file.getPath());
        if (image == null && resId != 0) image = BitmapFactory.decodeResource(context.getResources(), resId);
        if (image == null) return null;
        String uri = MediaStore.Images.Media.insertImage(context.getContentResolver(), image, "share", null);
        return uri == null ? null : Uri.parse(uri);
    }
}
