// Stand-in for skin-support's SkinCompatBackgroundHelper (the library is not served): keeps a view's
// background resource and sets it from the current skin; the view, if skin-aware, is re-skinned on
// every skin change.
package skin.support.widget;

import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import skin.support.SkinCompatManager;
import skin.support.content.res.SkinCompatResources;

public class SkinCompatBackgroundHelper {
    private final View view;
    private int backgroundResId;

    public SkinCompatBackgroundHelper(View view) {
        this.view = view;
        if (view instanceof SkinCompatSupportable) SkinCompatManager.getInstance().register((SkinCompatSupportable) view);
    }

    public void loadFromAttributes(AttributeSet attrs, int defStyleAttr) {
        TypedArray a = view.getContext().obtainStyledAttributes(attrs, new int[]{android.R.attr.background}, defStyleAttr, 0);
        backgroundResId = a.getResourceId(0, 0);
        a.recycle();
        applySkin();
    }

    public void onSetBackgroundResource(int resId) {
        backgroundResId = resId;
        applySkin();
    }

    public void applySkin() {
        int resId = SkinCompatHelper.checkResourceId(backgroundResId);
        if (resId == 0) return;
        int left = view.getPaddingLeft(), top = view.getPaddingTop(), right = view.getPaddingRight(), bottom = view.getPaddingBottom();
        view.setBackground(SkinCompatResources.getInstance().getDrawable(resId));
        view.setPadding(left, top, right, bottom);
    }
}
