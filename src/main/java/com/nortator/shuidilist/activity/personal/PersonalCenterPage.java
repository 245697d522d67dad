/*
 * Builds the personal center: a fixed list of twelve menu rows in a RecyclerView, with the user's
 * row first. createAdapter builds the rows in order and stores the adapter in a field that the
 * rest of the class reads. Position 0 is always treated as the user row, and every other row is
 * found by its icon drawable id, which openItem also uses to pick the screen to open. Login data
 * reaches the rows through loadUserInfo, onRefresh and onUserLoaded. clearLoginState removes it
 * after a successful logout or when the personal info screen returns RESULT_OK. Several actions
 * first pass through UserSession.requireLogin.
 */
package com.nortator.shuidilist.activity.personal;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.finalteam.okhttpfinal.HttpRequest;
import cn.finalteam.okhttpfinal.RequestParams;

import com.alibaba.fastjson.JSONObject;
import com.evernote.client.android.EvernoteSession;
import com.evernote.edam.type.User;
import com.nortator.base.callback.IntListener;
import com.nortator.base.callback.ItemChildClickListener;
import com.nortator.base.callback.JsonRequestCallback;
import com.nortator.base.util.AppPreferences;
import com.nortator.shuidilist.ApiConfig;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.activity.punchin.PunchinInActivity;
import com.nortator.shuidilist.activity.setting.ProfileAboutActivity;
import com.nortator.shuidilist.activity.setting.ProfileFeedbackActivity;
import com.nortator.shuidilist.activity.setting.ProfileFinishActivity;
import com.nortator.shuidilist.activity.setting.ProfileInviteActivity;
import com.nortator.shuidilist.activity.setting.ProfileLaboratoryActivity;
import com.nortator.shuidilist.activity.setting.ProfilePreferActivity;
import com.nortator.shuidilist.activity.setting.ProfileRecycleActivity;
import com.nortator.shuidilist.activity.setting.ProfileUsingActivity;
import com.nortator.shuidilist.database.UserSession;
import com.nortator.shuidilist.dialog.ProgressDialog;
import com.nortator.shuidilist.dialog.ThreeOptionDialog;
import com.nortator.shuidilist.evernote.EvernoteSync;
import com.nortator.shuidilist.widget.FlingRecyclerView;
import com.nortator.shuidilist.widget.WidgetUpdater;

import java.util.ArrayList;
import java.util.List;

import skin.support.SkinCompatManager;

/**
 * 个人中心
 */
public class PersonalCenterPage extends PersonalPage implements IntListener {

    /**
     * Null until createView runs. onActivityResult and onRefresh check for this, but the other
     * methods assume the view has been built.
     */
    private PersonalAdapter adapter;

    public PersonalCenterPage(PersonalActivity activity) {
        super(activity);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.activity_personal_center, container, false);

        FlingRecyclerView recyclerView = view.findViewById(R.id.base_recycler);
        recyclerView.setFlingScale(50);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(createAdapter());

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The pending user-data flag is consumed first, on every returning result, so it is
        // cleared even when nobody is logged in. When someone is logged in, the user row is
        // redrawn whatever the request code.
        if (AppPreferences.getInstance().consumeUserDataChange()
                && UserSession.getInstance().isLoggedIn()
                && null != adapter) {
            adapter.notifyItemChanged(0);
        }

        // Code 3035 is the one openPersonalInfo uses, so RESULT_OK from the personal info screen
        // logs the user out locally. Code 10 triggers a fresh server fetch instead.
        if (10 == requestCode && Activity.RESULT_OK == resultCode) {
            loadUserInfo();
        } else if (3035 == requestCode && Activity.RESULT_OK == resultCode) {
           clearLoginState();
        }
    }

    @Override
    public void onRefresh() {
        // Without an access token there is no session whose data could be shown.
        if (TextUtils.isEmpty(UserSession.getInstance().getAccessToken()))
            return;

        if (null == adapter)
            return;

        // Row 0 is always the user row, because createAdapter adds it first.
        PersonalItem item = (PersonalItem) adapter.getItem(0);
        if (!TextUtils.isEmpty(UserSession.getInstance().getNickname())) {
            item.setTitle(UserSession.getInstance().getNickname());
            item.setTip(UserSession.getInstance().getSignature());
            // Neither 10 nor 0 matches any drawable id that openItem checks, so tapping the user
            // row always falls through to its final branch.
            item.setIcon(10);
            adapter.notifyItemChanged(0);
        }
    }

    @Override
    public void onItemSelected(int position) {
        // Only -20000 starts a logout; every other value is ignored.
        if (-20000 != position)
            return;

        ProgressDialog progressDialog = ProgressDialog.newInstance(getActivity().getString(R.string.login_leaving));
        getActivity().showDialog(progressDialog);
        RequestParams params = ApiConfig.createParams(getActivity());

        // The progress dialog is dismissed in onFinish whether the request succeeds or fails.
        // Local login state is cleared only when the server reports success.
        HttpRequest.post(ApiConfig.logoutUrl, params, new JsonRequestCallback("用户退出登录") {
            @Override
            public void onJsonParsed(JSONObject json) {
                if (ApiConfig.isSuccess(json)) {
                    clearLoginState();
                }
            }

            @Override
            public void onFinish() {
                getActivity().dismissDialog();
            }
        });
    }

    @Override
    public void onUserLoaded(User user) {
        // Falls back from display name to username to email. For example, an empty name with
        // username "abc" shows "abc".
        String name = user.getName();
        if (TextUtils.isEmpty(name))
            name = user.getUsername();
        if (TextUtils.isEmpty(name))
            name = user.getEmail();

        // Finds the Evernote row by its icon, updates only the first match and stops there. This
        // runs whether or not the Evernote session is logged in.
        for (int index = 0 ; index < adapter.getItemCount() ; ++index) {
            PersonalItem item = (PersonalItem) adapter.getItem(index);

            if (item.getIcon() == R.drawable.ic_setting_evernote) {
                String format = getActivity().getResources().getString(R.string.setting_evernote_on);

                item.setTip(format + " " + name);
                adapter.notifyItemChanged(index);
                break;
            }
        }

        // The backup name is stored and the notebook synced only while the Evernote session is
        // logged in.
        if (EvernoteSession.getInstance().isLoggedIn()) {
            UserSession.getInstance().setBackupUserName(name);
            EvernoteSync.syncNotebook("Watodo");
        }
    }

    private PersonalAdapter createAdapter() {
        // The field is assigned before the rows are built. createUserItem may call loadUserInfo,
        // whose callback reads this field.
        adapter = new PersonalAdapter(getActivity());
        adapter.setClickListener(new ItemChildClickListener<PersonalItem>() {
            @Override
            public void onItemChildClick(PersonalItem item, View view) {
                openItem(item.getIcon());
            }
        });

        // Each row's layout id (user, top, center, bottom, last or single) becomes its own view
        // type in PersonalAdapter. The order of this list fixes the positions, with the user row
        // at index 0.
        List<PersonalItem> list = new ArrayList<>();
        list.add(createUserItem());
        list.add(createWealthItem());
        list.add(createInviteItem());
        list.add(createSignInItem());
        list.add(createTrashItem());
        list.add(createFinishItem());
        list.add(createEvernoteItem());
        list.add(createPreferItem());
        list.add(createLaboratoryItem());
        list.add(createHelpItem());
        list.add(createAboutItem());
        list.add(createFeedbackItem());

        adapter.setItems(list);
        return adapter;
    }

    private PersonalItem createUserItem() {
        PersonalItem item = new PersonalItem();
        item.setLayout(R.layout.adapter_setting_user);
        // A locally known nickname is shown at once. Otherwise placeholder texts are shown, and if
        // a token exists the info is fetched, after which refreshItem fills row 0.
        if (!TextUtils.isEmpty(UserSession.getInstance().getNickname())) {
            item.setTitle(UserSession.getInstance().getNickname());
            item.setTip(UserSession.getInstance().getSignature());
            item.setIcon(10);
        } else {
            Resources res = getActivity().getResources();
            item.setTitle(res.getString(R.string.personal_center_login));
            item.setTip(res.getString(R.string.personal_center_signature));
            item.setIcon(0);

            if (!TextUtils.isEmpty(UserSession.getInstance().getAccessToken())) {
                loadUserInfo();
            }
        }

        return item;
    }

    private PersonalItem createWealthItem() {
        PersonalItem item = new PersonalItem();
        item.setLayout(R.layout.adapter_setting_center);
        item.setIcon(R.drawable.ic_setting_coins);
        item.setTitle(getActivity().getString(R.string.setting_wealth));
        // Integer division by 1024 drops the remainder. For example, 3000 drops shows 2.
        item.setTip(String.format(getActivity().getString(R.string.setting_wealth_gold_count)
                , UserSession.getInstance().getDrops() / 1024));
        return item;
    }

    private PersonalItem createInviteItem() {
        PersonalItem item = new PersonalItem();
        item.setLayout(R.layout.adapter_setting_center);
        item.setIcon(R.drawable.ic_setting_invite);
        item.setTitle(getActivity().getString(R.string.setting_invite));
        return item;
    }

    private PersonalItem createSignInItem() {
        PersonalItem item = new PersonalItem();
        item.setLayout(R.layout.adapter_setting_bottom);
        item.setIcon(R.drawable.ic_sign_in_hornor);
        item.setTitle(getActivity().getString(R.string.setting_sign_in));
        return item;
    }

    private PersonalItem createTrashItem() {
        PersonalItem item = new PersonalItem();
        item.setLayout(R.layout.adapter_setting_top);
        item.setIcon(R.drawable.ic_setting_delete);
        item.setTitle(getActivity().getString(R.string.setting_trash));
        return item;
    }

    private PersonalItem createFinishItem() {
        PersonalItem item = new PersonalItem();
        item.setLayout(R.layout.adapter_setting_bottom);
        item.setIcon(R.drawable.ic_setting_finish);
        item.setTitle(getActivity().getString(R.string.setting_finish));
        return item;
    }

    private PersonalItem createEvernoteItem() {
        Resources res = getActivity().getResources();

        PersonalItem item = new PersonalItem();
        item.setLayout(R.layout.adapter_setting_top);
        item.setTitle(res.getString(R.string.setting_evernote));
        item.setIcon(R.drawable.ic_setting_evernote);

        // When no backup account is on, the tip stays null and the row shows only its title.
        if (!UserSession.getInstance().isBackupUserOn())
            return item;

        String backupName = UserSession.getInstance().getBackupUserName();
        item.setTip(res.getString(R.string.setting_evernote_on) + " " + backupName);
        return item;
    }

    private PersonalItem createPreferItem() {
        PersonalItem item = new PersonalItem();
        item.setLayout(R.layout.adapter_setting_center);
        item.setTitle(getActivity().getString(R.string.setting_prefer));
        item.setIcon(R.drawable.ic_prefer_setting);
        return item;
    }

    private PersonalItem createLaboratoryItem() {
        PersonalItem item = new PersonalItem();
        item.setLayout(R.layout.adapter_setting_single_laboratory);
        item.setTitle(getActivity().getString(R.string.setting_laboratory));
        item.setIcon(R.drawable.ic_setting_laboratory);
        return item;
    }

    private PersonalItem createHelpItem() {
        PersonalItem item = new PersonalItem();
        item.setLayout(R.layout.adapter_setting_top);
        item.setIcon(R.drawable.ic_setting_help);
        item.setTitle(getActivity().getString(R.string.setting_help));
        return item;
    }

    private PersonalItem createAboutItem() {
        PersonalItem item = new PersonalItem();
        item.setLayout(R.layout.adapter_setting_center);
        item.setIcon(R.drawable.ic_setting_about);
        item.setTitle(getActivity().getString(R.string.setting_about));
        return item;
    }

    private PersonalItem createFeedbackItem() {
        PersonalItem item = new PersonalItem();
        item.setLayout(R.layout.adapter_setting_last);
        item.setIcon(R.drawable.ic_setting_feedback);
        item.setTitle(getActivity().getString(R.string.setting_feedback));
        return item;
    }

    /**
     * 打开菜单项.
     * @param icon 菜单项图标id是唯一的
     */
    private void openItem(int icon) {
        // Each row is told apart only by its icon drawable id, so two rows must never share an
        // icon.
        if (R.drawable.ic_setting_delete == icon) {
            Intent intent = new Intent(getActivity(), ProfileRecycleActivity.class);
            getActivity().startActivity(intent);
        } else if (R.drawable.ic_setting_finish == icon) {
            Intent intent = new Intent(getActivity(), ProfileFinishActivity.class);
            getActivity().startActivity(intent);
        } else if (R.drawable.ic_setting_coins == icon) {
            // When requireLogin returns false, nothing is opened from this branch.
            if (UserSession.getInstance().requireLogin(getActivity())) {
                // 如果已经登录，跳转到wealth详情页
                Intent intent = new Intent(getActivity(), WealthGoldActivity.class);
                getActivity().startActivity(intent);
            }
        } else if (R.drawable.ic_setting_invite == icon) {
            if (UserSession.getInstance().requireLogin(getActivity())) {
                Intent intent = new Intent(getActivity(), ProfileInviteActivity.class);
                getActivity().startActivity(intent);
            }
        } else if (R.drawable.ic_setting_evernote == icon) {
            if (UserSession.getInstance().requireLogin(getActivity())) {
                handleEvernote();
            }
        } else if (R.drawable.ic_prefer_setting == icon) {
            Intent intent = new Intent(getActivity(), ProfilePreferActivity.class);
            getActivity().startActivity(intent);
        } else if (R.drawable.ic_setting_laboratory == icon){
            if (UserSession.getInstance().requireLogin(getActivity())) {
                Intent intent = new Intent(getActivity(), ProfileLaboratoryActivity.class);
                // Request code 30301 has no dedicated branch in onActivityResult, so only the
                // shared user-data check runs when this screen returns.
                getActivity().startActivityForResult(intent, 30301);
            }
        } else if (R.drawable.ic_sign_in_hornor == icon) {
            if (UserSession.getInstance().requireLogin(getActivity())) {
                Intent intent = new Intent(getActivity(), PunchinInActivity.class);
                getActivity().startActivity(intent);
            }
        } else if (R.drawable.ic_setting_authorize == icon) {
            try {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                // The system settings screen is started as a new task. Any exception from starting
                // it is turned into a toast instead of a crash.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().startActivity(intent);
            } catch (Exception e) {
                getActivity().showToast(R.string.setting_authority_fail);
            }
        } else if (R.drawable.ic_setting_help == icon) {
            Intent intent = new Intent(getActivity(), ProfileUsingActivity.class);
            getActivity().startActivity(intent);
        } else if (R.drawable.ic_setting_about == icon) {
            Intent intent = new Intent(getActivity(), ProfileAboutActivity.class);
            getActivity().startActivity(intent);
        } else if (R.drawable.ic_setting_feedback == icon) {
            Intent intent = new Intent(getActivity(), ProfileFeedbackActivity.class);
            getActivity().startActivity(intent);
        } else {
            // 登陆以后进入个人信息页
            if (UserSession.getInstance().requireLogin(getActivity())) {
                openPersonalInfo(this);
            }
        }
    }

    private void openPersonalInfo(IntListener listener) {
        Intent intent = new Intent(getActivity(), PersonalInfoActivity.class);
        // Code 3035 makes onActivityResult clear the login state when this screen returns
        // RESULT_OK.
        getActivity().startActivityForResult(intent, 3035);
    }

    private void clearLoginState() {
        if (getActivity() != null) {
            // Tells the app's widgets to update after the session ends.
            WidgetUpdater.sendUpdateBroadcast(getActivity());
        }

        UserSession.getInstance().logout(getActivity());

        // Only the title and tip of the user row are reset here.
        PersonalItem firstItem = (PersonalItem) adapter.getItem(0);
        firstItem.setTitle(getActivity().getString(R.string.personal_center_login));
        firstItem.setTip(getActivity().getString(R.string.personal_center_signature));
        adapter.notifyItemChanged(0);

        // Starts at 1 to skip the user row. The Evernote tip is cleared and redrawn only if it was
        // set, while the coins row is always reset to a count of 0.
        for (int index = 1 ; index < adapter.getItemCount() ; ++index) {
            PersonalItem item = (PersonalItem) adapter.getItem(index);

            if (item.getIcon() == R.drawable.ic_setting_evernote) {
                if (null != item.getTip()) {
                    item.setTip(null);
                    adapter.notifyItemChanged(index);
                }
            } else if (item.getIcon() == R.drawable.ic_setting_coins) {
                item.setTip(String.format(getActivity().getString(R.string.setting_wealth_gold_count), 0));
                adapter.notifyItemChanged(index);
            }
        }

        // 更新皮肤包，修改为默认皮肤
        SkinCompatManager.getInstance().loadSkin("0.skin");
    }

    private void handleEvernote() {
        // With a backup account already on, a three-option dialog is shown. Otherwise Evernote
        // authentication starts.
        if (UserSession.getInstance().isBackupUserOn()) {
            ThreeOptionDialog dialog = new ThreeOptionDialog();
            Resources res = getActivity().getResources();

            dialog.setLayoutRes(R.layout.dialog_option_three_notitle);
            dialog.setTopText(res.getString(R.string.create_task_from_evernote));
            dialog.setCenterText(res.getString(R.string.setting_evernote_cancel));
            dialog.setBottomText(res.getString(R.string.base_string_cancel));
            dialog.setListener(new IntListener() {
                @Override
                public void onItemSelected(int option) {
                    // -20000 restores from the notebook behind a progress dialog. -30000 clears
                    // the backup account and blanks the Evernote row's tip. Other options do
                    // nothing here.
                    if (-20000 == option) {
                        ProgressDialog dialog = ProgressDialog.newInstance(getActivity()
                                .getResources()
                                .getString(R.string.evernote_restoring_tip));
                        getActivity().showDialog(dialog);

                        EvernoteSync.restoreFromNotebook("Watodo", getActivity());
                    }

                    if (-30000 == option) {
                        UserSession.getInstance().clearBackupAccount();

                        for (int index = 0; index < adapter.getItemCount(); ++index) {
                            PersonalItem item = (PersonalItem) adapter.getItem(index);

                            if (item.getIcon() == R.drawable.ic_setting_evernote) {
                                item.setTip(null);
                                adapter.notifyItemChanged(index);
                                // Returns after the first Evernote row, because only one is
                                // created.
                                return;
                            }
                        }
                    }
                }
            });
            getActivity().showDialog(dialog);
        } else {
            EvernoteSession.getInstance().authenticate(getActivity());
        }
    }

    private void loadUserInfo() {
        UserSession.getInstance().fetchUserInfo(new JsonRequestCallback("个人中心拉取用户信息") {
            @Override
            public void onJsonParsed(JSONObject obj) {
                if (ApiConfig.isSuccess(obj)) {
                    // Every row is passed to refreshItem, but only row 0 and the coins row are
                    // actually changed.
                    for (int index = 0 ; index < adapter.getItemCount() ; ++index) {

                        PersonalItem item = (PersonalItem) adapter.getItem(index);
                        refreshItem(index, item);
                    }
                    // 根据用户信息，刷新皮肤
                    if (UserSession.getInstance().hasFeature107() || UserSession.getInstance().hasFeature108()) {
                        SkinCompatManager.getInstance().loadSkin(AppPreferences.getInstance().getCurrentSkinType());
                    }
                }
            }
        });
    }

    private void refreshItem(int index, PersonalItem item) {
        // Row 0 gets the session nickname, signature and marker icon 10. The coins row is
        // recomputed as drops / 1024, the same way createWealthItem does it.
        if (0 == index) {
            item.setTitle(UserSession.getInstance().getNickname());
            item.setTip(UserSession.getInstance().getSignature());
            item.setIcon(10);

            adapter.notifyItemChanged(0);
        } else if (item.getIcon() == R.drawable.ic_setting_coins) {
            item.setTip(String.format(getActivity()
                    .getString(R.string.setting_wealth_gold_count), UserSession.getInstance().getDrops() / 1024));
            adapter.notifyItemChanged(index);
        }
    }
}
