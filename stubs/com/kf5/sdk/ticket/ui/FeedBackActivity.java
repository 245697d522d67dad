// Stand-in for the KF5 help-desk SDK (com.kf5.sdk, not served): the feedback screen base. It shows
// the subclass's layout, which holds the SDK's views by name (id kf5_feedback_content: the text;
// kf5_right_text_view: submit), and submits a ticket for the signed-in help-desk user, kept on the
// device (SPUtils "tickets": user_id, title, content, created).
package com.kf5.sdk.ticket.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.kf5.sdk.system.utils.SPUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public abstract class FeedBackActivity extends AppCompatActivity implements View.OnClickListener {
    private EditText contentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SPUtils.init(this);
        setContentView(getLayoutID());
        initWidgets();
    }

    protected abstract int getLayoutID();

    protected void initWidgets() {
        contentView = findViewById(id("kf5_feedback_content"));
        findViewById(id("kf5_right_text_view")).setOnClickListener(this);
    }

    private int id(String name) {
        return getResources().getIdentifier(name, "id", getPackageName());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == id("kf5_right_text_view")) {
            if (TextUtils.isEmpty(getFBContent().trim())) {
                Toast.makeText(this, "Please describe your problem", Toast.LENGTH_SHORT).show();
            } else {
                onSubmittingTicket();
            }
        }
    }

    public String getFBContent() {
        return contentView.getText().toString();
    }

    public Map<String, String> getDataMap() {
        Map<String, String> map = new HashMap<>();
        map.put("title", "Feedback");
        map.put("content", getFBContent());
        return map;
    }

    /**
     * The SDK sends the ticket to the help desk and waits for its answer; this stub only checks
     * that a user token is stored, then appends the ticket on the device and closes the screen at
     * once.
     */
    protected void onSubmittingTicket() {
        if (TextUtils.isEmpty(SPUtils.getUserToken())) {
            Toast.makeText(this, "Not signed in to the help desk", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            JSONObject ticket = new JSONObject(getDataMap()).put("user_id", SPUtils.getUserId())
                    .put("created", System.currentTimeMillis() / 1000);
            JSONArray tickets = new JSONArray(SPUtils.prefs().getString("tickets", "[]")).put(ticket);
            SPUtils.prefs().edit().putString("tickets", tickets.toString()).apply();
            Toast.makeText(this, "Feedback sent", Toast.LENGTH_SHORT).show();
            finish();
        } catch (Exception e) {
            Toast.makeText(this, "Feedback not sent", Toast.LENGTH_SHORT).show();
        }
    }
}
