/*
 * Shows how many people the user has invited and the income that follows from it. An info menu
 * item opens a rules page in a web view. Two buttons share an invite link built from the user's
 * invite code, one to each of two WEIXIN share targets.
 */
package com.nortator.shuidilist.setting;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nortator.base.activity.NavigateActivity;
import com.nortator.base.activity.WebViewActivity;
import com.nortator.shuidilist.ApiHelper;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.launch.AppState;
import com.social.share.ShareHelper;
import com.umeng.socialize.bean.SHARE_MEDIA;

public class ProfileInviteActivity extends NavigateActivity implements View.OnClickListener {
    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup parent) {
        View contentView = inflater.inflate(R.layout_2.activity_invite, parent, false);
        contentView.findViewById(R.id.base_bottom).setOnClickListener(this);
        contentView.findViewById(R.id.base_top).setOnClickListener(this);

        int invitePeoples = AppState.getInstance().getInviteCount();
        String invitePresFormat = getString(R.string.setting_invite_peoples);
        String inviteGoldsFormat = getString(R.string.setting_invite_incomes);
        // Income is two per invite. For example, 3 invites fill the two formats with 3 and 6, and
        // the results are joined into one tip.
        String tipFormat = String.format(invitePresFormat, invitePeoples) + String.format(inviteGoldsFormat, invitePeoples * 2);

        TextView contentView1 = (TextView) contentView.findViewById(R.id.base_tip);
        contentView1.setText(tipFormat);
        return contentView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.base_menu_item) {
            // Opens a web view with the gold rules title at a fixed rules page.
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("com.Shuidi.TITLE", getString(R.string.setting_wealth_gold_get_title));
            intent.putExtra("com.Shuidi.URL", "http://docs.example/paper/invite-rule");
            startActivity(intent);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_invite_rule, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onClick(View v) {
        // The bottom button shares to WEIXIN_CIRCLE. Any other clicked view shares to WEIXIN; the
        // top button is the only other view wired to this listener.
        if (R.id.base_bottom == v.getId()) {
            // The link is INVITE_URL with the invite code appended, and the title is the nickname
            // followed by the share title string; both branches build them the same way.
            String url = ApiHelper.INVITE_URL + AppState.getInstance().getInviteCode();
            String title = AppState.getInstance().getNickname() + getString(R.string.setting_invite_share_title);
            String content = getString(R.string.setting_invite_share_content);
            ShareHelper.share(this, SHARE_MEDIA.WEIXIN_CIRCLE, url, title, content);
        } else {
            String url = ApiHelper.INVITE_URL + AppState.getInstance().getInviteCode();
            String title = AppState.getInstance().getNickname() + getString(R.string.setting_invite_share_title);
            String content = getString(R.string.setting_invite_share_content);
            ShareHelper.share(this, SHARE_MEDIA.WEIXIN, url, title, content);
        }
    }
}
