// Stand-in for skin-support's file helper (skin.support.d.a_2, obfuscated name; the library is not
// served): a(context) is the folder that skin files are loaded from (see skin.support.b_2).
package skin.support.d;

import android.content.Context;

import java.io.File;

public class a_2 {
    public static String a(Context context) {
        File dir = new File(context.getFilesDir(), "skins");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
