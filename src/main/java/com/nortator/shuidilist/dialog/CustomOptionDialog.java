/*
 * Shows a list of options anchored to the bottom of the screen, built from the string resource ids
 * given to setItems before the view is created. onCreateView inflates one row per id into the
 * dialog_top container. onClick passes the chosen id, or -10000 for the close view, to
 * dismissWithResult.
 */
package com.nortator.shuidilist.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortator.base.dialog.FullScreenDialogFragment;
import com.nortator.shuidilist.R;

import java.util.List;

/**
 * 通用 选择器 (自定义选项)
 *
 * @see R.layout#dialog_option_custom
 */
public class CustomOptionDialog extends FullScreenDialogFragment implements View.OnClickListener {

    // 选择器 子元素数据
    private List<Integer> items;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.dialog_option_custom, container, false);
        LinearLayout linearLayout = root.findViewById(R.id.dialog_top);

        // setItems must run before the view is created. With an empty list no rows are added and
        // only the close view can be tapped.
        for (int i = 0; i < items.size(); i++) {
            // The row is inflated against the container with attachToRoot false, so it gets that
            // container's layout params. The addView call at the end of the loop attaches it.
            LinearLayout item = (LinearLayout) inflater.inflate(R.layout.dialog_option_custom_item, linearLayout, false);
            item.setOnClickListener(this);
            // The same Integer that setText(int) reads as a string resource id is kept as the tag.
            // This lets onClick return it directly, without looking up an index.
            item.setTag(items.get(i));
            ((TextView) item.getChildAt(0)).setText(items.get(i));

            // 最后一项去掉分隔线
            if (items.size() - 1 == i) {
                // Child 1 of a row is its separator line. Removing it from the last row, for
                // example index 2 of a three-item list, leaves no line under the final option.
                item.removeViewAt(1);
            }
            linearLayout.addView(item);
        }

        root.findViewById(R.id.dialog_close).setOnClickListener(this);
        return root;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() != R.id.dialog_close) {
            dismissWithResult((Integer) v.getTag());
        } else {
            dismissWithResult(-10000);
        }
    }

    public void setItems(List<Integer> items) {
        this.items = items;
    }

    @Override
    public int getAnimationStyle() {
        return R.style.DialogAnim_Bottom;
    }

    @Override
    public int getGravity() {
        return Gravity.BOTTOM;
    }
}
