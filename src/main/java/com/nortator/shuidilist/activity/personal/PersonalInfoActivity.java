/*
 * Screen that shows the member's avatar, nickname and signature. These are read once from
 * UserSession when the content view is built. Its one button only finishes the screen with
 * RESULT_OK. The session is not cleared here; whoever started the screen acts on that result.
 */
package com.nortator.shuidilist.activity.personal;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nortator.base.activity.NavigateActivity;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.database.UserSession;

/**
 * 个人信息: avatar, nickname and signature of the member. Logging out returns RESULT_OK, and the
 * personal center (request 3035) then clears the login state.
 */
public class PersonalInfoActivity extends NavigateActivity implements View.OnClickListener {

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        setTitle(R.string.personal_info);
        View view = inflater.inflate(R.layout.activity_personal_info, container, false);
        String avatar = UserSession.getInstance().getAvatar();
        ImageView avatarView = view.findViewById(R.id.adapter_image);
        // When no avatar address is stored, the bundled default icon is set and no image is
        // loaded.
        if (!TextUtils.isEmpty(avatar))
            ImageLoader.getInstance().displayImage(avatar, avatarView);
        else
            avatarView.setImageResource(R.drawable.icon_avatar_default);
        ((TextView) view.findViewById(R.id.adapter_title)).setText(UserSession.getInstance().getNickname());
        ((TextView) view.findViewById(R.id.adapter_tip)).setText(UserSession.getInstance().getSignature());
        view.findViewById(R.id.base_ensure).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Only the logout button has this listener, but the id check keeps any other click from
        // finishing the screen.
        if (R.id.base_ensure == v.getId()) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
