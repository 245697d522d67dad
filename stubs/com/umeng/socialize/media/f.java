// Stand-in for Umeng social share (com.umeng.socialize, not served): the obfuscated name of an
// image to share made from a file (an UMImage).
package com.umeng.socialize.media;

import android.content.Context;

import java.io.File;

public class f extends UMImage {
    public f(Context context, File file) {
        super(context, file);
    }
}
