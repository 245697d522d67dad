// Stand-in for skin-support's SkinCompatHelper (the library is not served): only the app's own
// resources can be skinned; checkResourceId gives 0 for none or a framework resource.
package skin.support.widget;

public class SkinCompatHelper {
    public static int checkResourceId(int resId) {
        return (resId >>> 24) == 0x01 ? 0 : resId;
    }
}
