/*
 * Edits a tag name passed in the tag extra and returns the trimmed text. A click on either
 * base_right or base_empty ends the screen. Only non-empty text is returned, with RESULT_OK;
 * otherwise no result is set.
 */
package com.nortator.shuidilist.activity.browse;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.statusbar.util.StatusBarUtils;
import com.nortator.base.activity.BaseActivity;
import com.nortator.shuidilist.R;
import skin.support.content.res.SkinCompatResources;

/**
 * 功能说明：修改标签
 */
public class ModifyTagNameActivity extends BaseActivity implements View.OnClickListener {

    private EditText editText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_tagname);

        StatusBarUtils.setStatusBarColor(this, SkinCompatResources.getInstance().getColor(R.color.base_status_bar));

        findViewById(R.id.base_right).setOnClickListener(this);
        findViewById(R.id.base_empty).setOnClickListener(this);
        editText = findViewById(R.id.base_left);
        editText.setText(getIntent().getStringExtra("shuidi.Extra.TAG"));
        // Puts the cursor after the existing text.
        editText.setSelection(editText.length());
    }

    @Override
    public void onClick(View v) {
        // Input made only of whitespace trims to empty and is treated as no change.
        String text = editText.getText().toString().trim();
        if (!TextUtils.isEmpty(text)) {
            Intent intent = new Intent();
            intent.putExtra("shuidi.Extra.TAG", text);
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Applies the fade-out on every finish, including the one from onClick.
        overridePendingTransition(0, R.anim.activity_alpha_out);
    }
}
