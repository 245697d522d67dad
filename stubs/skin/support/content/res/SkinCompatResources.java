// Stand-in for skin-support's SkinCompatResources (the library is not served): colours and drawables
// of the current skin (set by SkinCompatManager), else the app's own.
package skin.support.content.res;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import java.util.Map;

public class SkinCompatResources {
    private static final SkinCompatResources instance = new SkinCompatResources();
    private Context context;
    private Map<String, Integer> skin;

    public static SkinCompatResources getInstance() {
        return instance;
    }

    public void setSkin(Context context, Map<String, Integer> skin) {
        this.context = context;
        this.skin = skin;
    }

    private Integer skinColor(String type, int resId) {
        Resources res = context.getResources();
        Integer color = skin.get(type + "/" + res.getResourceEntryName(resId));
        return color != null ? color : skin.get(res.getResourceTypeName(resId) + "/" + res.getResourceEntryName(resId));
    }

    public int getColor(int resId) {
        Integer color = skinColor("color", resId);
        return color != null ? color : ContextCompat.getColor(context, resId);
    }

    public Drawable getDrawable(int resId) {
        Integer color = skinColor("drawable", resId);
        // Unlike skin-support, which loads the same-named drawable from the skin package, this
        // stub can only turn a mapped skin colour into a plain ColorDrawable.
        return color != null ? new ColorDrawable(color) : ContextCompat.getDrawable(context, resId);
    }
}
