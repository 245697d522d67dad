// Stand-in for skin-support's SkinCompatSupportable (the library is not served): a view that takes a
// new skin in applySkin().
package skin.support.widget;

public interface SkinCompatSupportable {
    void applySkin();
}
