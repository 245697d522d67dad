/*
 * Confirms a finished payment, naming the nickname passed in the "extra_data" extra with its
 * leading characters sized apart. After one second it refreshes the user's info. One button just
 * closes the screen; the other closes it with result code 1237 for the caller.
 */
package com.nortator.shuidilist.activity.personal;

import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nortator.base.activity.NavigateActivity;
import com.nortator.base.callback.JsonRequestCallback;
import com.nortator.base.util.SpanUtils;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.database.UserSession;

/**
 * 支付完成提示
 */
public class PersonPayCompleteActivity extends NavigateActivity implements View.OnClickListener {
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        View contentView = inflater.inflate(R.layout.activity_payment_complete, container, false);

        String nickName = getIntent().getStringExtra("extra_data");
        setTitle(getString(R.string.pay_after_pay_tip));

        TextView content = contentView.findViewById(R.id.base_center);
        // With an empty or missing nickname, the text view keeps the text from the layout.
        if (!TextUtils.isEmpty(nickName)) {
            String contentText = String.format(getString(R.string.pay_after_pay_content), nickName);
            // A nickname of three letters gives lead 3, so SpanUtils restyles the first three
            // characters of the formatted text.
            int lead = nickName.length(); //领导性文字长度
            CharSequence span = SpanUtils.setLeadingSize(contentText, lead);
            content.setText(span);
        }

        contentView.findViewById(R.id.base_ensure).setOnClickListener(this);
        contentView.findViewById(R.id.base_bottom).setOnClickListener(this);

        // The user info refresh runs one second later on this thread's Handler, with a callback
        // built on null.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                UserSession.getInstance().fetchUserInfo(new JsonRequestCallback(null));
            }
        }, 1000);
        return contentView;
    }


    @Override
    public void onClick(View v) {
        if (R.id.base_ensure == v.getId()) {
            finish();
        } else if (R.id.base_bottom == v.getId()) {
            // Result 1237 lets the caller tell the bottom button apart from the plain close, which
            // sets no result.
            setResult(1237);
            finish();
        }
    }
}
