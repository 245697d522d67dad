// Stand-in for skin-support's SkinLayoutInflater (the library is not served): returns a skin-aware
// view for an XML class name, or null.
package skin.support.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public interface SkinLayoutInflater {
    View createView(Context context, String name, AttributeSet attrs);
}
