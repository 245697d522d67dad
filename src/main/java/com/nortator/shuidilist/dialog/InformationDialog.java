/*
 * Information dialog showing an image, title, tip and content, with two labelled buttons and an
 * adapter_right view. Callers fill every field through the setters before the view is created,
 * because onCreateView copies the values into the views only once. onClick passes adapter_bottom
 * as -30000, adapter_top as -20000 and adapter_right as -10000 to dismissWithResult.
 */
package com.nortator.shuidilist.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortator.base.dialog.BaseDialogFragment;
import com.nortator.shuidilist.R;

/**
 * 通用 (信息窗口)
 *
 * @see R.layout#dialog_information
 */
public class InformationDialog extends BaseDialogFragment implements View.OnClickListener {

    // 顶部按钮 文字
    private String topText;
    // 标题 文字
    private String title;
    // 提示 文字
    private String tip;
    // 内容 文字
    private String content;
    // 底部按钮 文字
    private String bottomText;
    // 图片资源
    private int imageRes;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_information, container, false);
        // adapter_right gets no text from this class. Clicking it lands in the final branch of
        // onClick.
        root.findViewById(R.id.adapter_right).setOnClickListener(this);

        ((ImageView) root.findViewById(R.id.adapter_image)).setImageResource(imageRes);
        ((TextView) root.findViewById(R.id.adapter_content)).setText(content);
        ((TextView) root.findViewById(R.id.adapter_title)).setText(title);
        ((TextView) root.findViewById(R.id.adapter_tip)).setText(tip);

        // Texts are set without null checks, so a field whose setter was never called shows empty
        // text, not the layout default.
        TextView bottom = root.findViewById(R.id.adapter_bottom);
        bottom.setOnClickListener(this);
        bottom.setText(bottomText);

        TextView top = root.findViewById(R.id.adapter_top);
        top.setOnClickListener(this);
        top.setText(topText);
        return root;
    }

    @Override
    public void onClick(View v) {
        // Each registered view has its own code, so the caller can tell the bottom, top and
        // adapter_right taps apart.
        if (R.id.adapter_bottom == v.getId()) {
            dismissWithResult(-30000);
        } else if (R.id.adapter_top == v.getId()) {
            dismissWithResult(-20000);
        } else {
            dismissWithResult(-10000);
        }
    }

    //setter region
    public void setTopText(String topText) {
        this.topText = topText;
    }

    public void setBottomText(String bottomText) {
        this.bottomText = bottomText;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    /**
     * This value must be a drawable resource id, because it is passed straight to
     * setImageResource.
     */
    public void setImageRes(int imageRes) {
        this.imageRes = imageRes;
    }
}
