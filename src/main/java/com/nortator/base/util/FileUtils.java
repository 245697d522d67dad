/*
 * Builds file paths under an app folder on external storage and saves bitmaps there as PNG.
 * getRootDir creates and caches the folder once, and buildPath and newFilePath prefix names with
 * it.
 */
package com.nortator.base.util;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {
    /**
     * Cached only after the directory exists or has just been created.
     */
    private static String rootDir;

    public static String buildPath(String name, String ext) {
        // A null ext adds no dot; any other ext, even an empty one, adds "." followed by it.
        if (ext == null) {
            return getRootDir() + name;
        } else {
            return getRootDir() + name + "." +ext;
        }
    }

    public static String newFilePath(String ext) {
        // Example: time 123456 and rand 42 give the name "12345642"; rand ranges from 0 to 9999.
        int rand = (int)(Math.random() * 10000);
        return buildPath(System.currentTimeMillis() + "" + rand, ext);
    }

    public static String getRootDir() {
        if (rootDir == null) {
            String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Watodo/";

            File rootFile = new File(dir);
            if (!rootFile.exists()) {
                boolean result = rootFile.mkdirs();
                if (!result) {
                    // A failed mkdirs returns null and caches nothing, so the next call tries
                    // again.
                    return null;
                }
            }

            rootDir = dir;
        }

        return rootDir;

    }

    public static String saveBitmap(Bitmap bitmap) {
        String dest = newFilePath("");

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(dest);
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // A file that cannot be opened gives null, so callers must check the returned path.
            dest = null;
        } finally {
            try {
                // Errors while closing are ignored, and the path is still returned.
                if (out != null) out.close();
            } catch (IOException e) {
            }
        }

        return dest;
    }
}
