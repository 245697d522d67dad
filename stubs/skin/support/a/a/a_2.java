// Stand-in for skin-support's skin-aware resources (skin.support.a.a.a_2, obfuscated name; the
// library is not served): a(colorRes) and b(drawableRes) give the current skin's colour and drawable,
// as SkinCompatResources does.
package skin.support.a.a;

import android.graphics.drawable.Drawable;

import skin.support.content.res.SkinCompatResources;

public class a_2 {
    private static final a_2 instance = new a_2();

    public static a_2 a() {
        return instance;
    }

    public int a(int colorResId) {
        return SkinCompatResources.getInstance().getColor(colorResId);
    }

    public Drawable b(int drawableResId) {
        return SkinCompatResources.getInstance().getDrawable(drawableResId);
    }
}
