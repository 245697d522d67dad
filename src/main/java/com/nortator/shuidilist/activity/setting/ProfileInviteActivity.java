/*
 * Shows the invite page with the user's invite count and the derived reward, opens the reward
 * rules in a web view, and shares an invite link built from inviteUrl and the session's invite
 * code. The share text is the nickname plus a fixed title and content, sent to WEIXIN_CIRCLE or
 * WEIXIN.
 */
package com.nortator.shuidilist.activity.setting;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nortator.base.activity.NavigateActivity;
import com.nortator.base.activity.WebViewActivity;
import com.nortator.shuidilist.ApiConfig;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.database.UserSession;
import com.social.share.UmengSocialConfig;
import com.umeng.socialize.bean.SHARE_MEDIA;

public class ProfileInviteActivity extends NavigateActivity implements View.OnClickListener {

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		setTitle(R.string.setting_invite);
		View contentView = inflater.inflate(R.layout.activity_invite, container, false);
		contentView.findViewById(R.id.base_bottom).setOnClickListener(this);
		contentView.findViewById(R.id.base_top).setOnClickListener(this);
		menuView.setText(getResources().getString(R.string.setting_invite_reward_rule));
		menuView.setVisibility(View.VISIBLE);
		menuView.setOnClickListener(this);
		int invites = UserSession.getInstance().getInvites();
		String people = getString(R.string.setting_invite_peoples);
		String income = getString(R.string.setting_invite_incomes);
		// The reward is twice the invite count. For example, 3 invites format the people text with
		// 3 and the income text with 6.
		String content = String.format(people, invites) + String.format(income, invites * 2);
		TextView result = contentView.findViewById(R.id.base_tip);
		result.setText(content);

		return contentView;
	}

	@Override
	public void onClick(View view) {
		if (R.id.base_menu == view.getId()) {
			Intent infoIntent = new Intent(this, WebViewActivity.class);
			infoIntent.putExtra("com.Shuidi.TITLE", getString(R.string.setting_wealth_gold_get_title));
			infoIntent.putExtra("com.Shuidi.URL", "http://share.example/paper/invite-rule");
			startActivity(infoIntent);
		} else if (R.id.base_bottom == view.getId()) {
			// base_bottom shares to WEIXIN_CIRCLE. Any other clicked view, which includes
			// base_top, falls to the else branch and shares the same link to WEIXIN.
			String url = ApiConfig.inviteUrl + UserSession.getInstance().getInviteCode();
			String title = UserSession.getInstance().getNickname() + getString(R.string.setting_invite_share_title);
			String content = getString(R.string.setting_invite_share_content);
			UmengSocialConfig.shareSingle(this, SHARE_MEDIA.WEIXIN_CIRCLE, url, title, content);
		} else {
			// Same URL, title and content as the branch above. Only the share target differs.
			String url = ApiConfig.inviteUrl + UserSession.getInstance().getInviteCode();
			String title = UserSession.getInstance().getNickname() + getString(R.string.setting_invite_share_title);
			String content = getString(R.string.setting_invite_share_content);
			UmengSocialConfig.shareSingle(this, SHARE_MEDIA.WEIXIN, url, title, content);
		}
	}
}
