// Stand-in for skin-support's SkinFileUtils (the library is not served): getSkinDir(context) is the
// folder that skin files are loaded from (see SkinCompatManager).
package skin.support.utils;

import android.content.Context;

import java.io.File;

public class SkinFileUtils {
    public static String getSkinDir(Context context) {
        File dir = new File(context.getFilesDir(), "skins");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
