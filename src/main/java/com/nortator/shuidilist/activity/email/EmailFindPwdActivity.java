/*
 * Screen for requesting a password reset by email: it inflates its layout, wires the top view to
 * close the screen and the bottom view to read the typed address, and shows an empty-address toast
 * when nothing but whitespace was entered.
 */
package com.nortator.shuidilist.activity.email;

import android.os.Bundle;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextUtils;
import android.view.View;

import com.nortator.base.activity.BaseActivity;
import com.nortator.shuidilist.R;

/**
 * 邮箱找回密码页
 */

public class EmailFindPwdActivity extends BaseActivity implements View.OnClickListener {

    private AppCompatEditText contentEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_find_pwd);
        findViewById(R.id.base_top).setOnClickListener(this);
        findViewById(R.id.base_bottom).setOnClickListener(this);

        contentEdit = findViewById(R.id.base_content);
    }

    @Override
    public void onClick(View v) {
        if (R.id.base_top == v.getId()) {
            finish();
        } else if (R.id.base_bottom == v.getId()) {
            // Trimmed first, so an input of only spaces counts as empty in the check below.
            String email = contentEdit.getText().toString().trim();

            if (TextUtils.isEmpty(email)) {
                showToast(R.string.email_is_empty);
                return;
            }

        }
    }
}
