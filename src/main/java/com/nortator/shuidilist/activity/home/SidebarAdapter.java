/*
 * Builds the home sidebar: a header at position 0, one row per MainTag in between, and a discovery
 * footer at the last position. getItemViewType works out the type from the position alone (0, 2 or
 * 1). createHolder picks a layout by that type, and bindHolder branches on the same positions. Tag
 * rows read their item at position minus getHeaderCount(), hand container taps to the
 * ItemChildClickListener with the tag name as the view tag, and open BrowseMainTaskActivity from
 * their menu icon. Only tag rows may be dropped on one another. A move first reorders the tags in
 * TaskRepository and then lets the base adapter move the row.
 */
package com.nortator.shuidilist.activity.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nortator.base.activity.BaseActivity;
import com.nortator.base.adapter.BaseRecyclerAdapter;
import com.nortator.base.adapter.BaseViewHolder;
import com.nortator.base.callback.IntListener;
import com.nortator.base.callback.ItemChildClickListener;
import com.nortator.base.util.AppPreferences;
import com.nortator.base.util.RapidClickGuard;
import com.nortator.shuidilist.ApiConfig;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.activity.browse.BrowseMainTaskActivity;
import com.nortator.shuidilist.activity.personal.PersonalActivity;
import com.nortator.shuidilist.activity.personal.PersonalInfoActivity;
import com.nortator.shuidilist.activity.setting.ProfileInviteActivity;
import com.nortator.shuidilist.activity.setting.ProfileUsingActivity;
import com.nortator.shuidilist.database.UserSession;
import com.nortator.shuidilist.database.index.MainTag;
import com.nortator.shuidilist.database.index.TaskRepository;
import com.nortator.shuidilist.dialog.SisterAddDialog;
import com.nortator.shuidilist.dialog.SisterQrDialog;
import com.nortator.shuidilist.widget.CircleImage;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.util.Random;

import skin.support.content.res.SkinCompatResources;

class SidebarAdapter extends BaseRecyclerAdapter {
    private static class DiscoveryViewHolder extends BaseViewHolder {
        TextView advancedSettingText;
        TextView sisterText;
        TextView inviteText;
        DiscoveryViewHolder(View itemView) {
            super(itemView);
            advancedSettingText = itemView.findViewById(R.id.advanced_setting);
            sisterText = itemView.findViewById(R.id.droplist_sister);
            inviteText = itemView.findViewById(R.id.invite_friend);
        }
    }
    private static class HeaderViewHolder extends BaseViewHolder {
        TextView tipText;
        AppCompatImageView punchinImage;
        AppCompatImageView labImage;
        AppCompatTextView moreHelpsText;
        AppCompatTextView notLoginText;
        CircleImage avatarImage;
        AppCompatTextView continuousText;
        HeaderViewHolder(View itemView) {
            super(itemView);
            tipText = itemView.findViewById(R.id.home_sidebar_tip);
            punchinImage = itemView.findViewById(R.id.home_sidebar_punchin);
            labImage = itemView.findViewById(R.id.home_sidebar_lab);
            moreHelpsText = itemView.findViewById(R.id.home_more_helps);
            notLoginText = itemView.findViewById(R.id.home_punchin_notlogin);
            avatarImage = itemView.findViewById(R.id.home_punchin_avatar);
            continuousText = itemView.findViewById(R.id.punchin_continuous);
        }
    }
    private static class TagItemViewHolder extends BaseViewHolder {
        TextView contentText;
        RelativeLayout container;
        AppCompatImageView menuImage;
        TagItemViewHolder(View itemView) {
            super(itemView);
            contentText = itemView.findViewById(R.id.home_sidebar_text_content);
            container = itemView.findViewById(R.id.rl_home_sidebar_context);
            menuImage = itemView.findViewById(R.id.home_sidebar_text_content_menu);
        }

        /**
         * 将选中状态同步到条目视图
         * @param selected 是否被选择
         */
        @Override
        public void setSelectedState(boolean selected) {
            // Also marks the item view itself as selected, so selector drawables on the row
            // reflect the state.
            super.setSelectedState(selected);
            itemView.setSelected(selected);
        }
    }

    /**
     * Shared by the header tip, punch-in and lab views and by each tag row container; each of
     * these views gets a String tag before the listener is attached.
     */
    private ItemChildClickListener<String> itemClickListener;
    private Context context;

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Every holder built by createHolder extends BaseViewHolder, which makes this cast hold.
        bindHolder((BaseViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    SidebarAdapter(Context context) {
        super(context);
        this.context = context;
    }

    void setItemClickListener(ItemChildClickListener<String> itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public BaseViewHolder createHolder(ViewGroup parent, int viewType) {
        // The types match getItemViewType: 0 is the header, 2 is the footer, and anything else is
        // a tag row.
        if (0 == viewType) {
            // view 可以直接从 activity 初始化吗？通过 parent.getContext 的方式是否可行
            View view = LayoutInflater.from(context).inflate(R.layout.adapter_home_sidebar_header, parent, false);
            return new HeaderViewHolder(view);
        } else if (2 == viewType) {
            View discoveryView = LayoutInflater.from(context).inflate(R.layout.adapter_home_sidebar_discovery, parent, false);
            return new DiscoveryViewHolder(discoveryView);
        } else {
            View itemView = LayoutInflater.from(context).inflate(R.layout.adapter_home_sidebar_content, parent, false);
            return new TagItemViewHolder(itemView);
        }
    }

    public void bindHolder(@NonNull BaseViewHolder holder, int position) {
        if (0 == position) {
            // The two arrays are used in parallel: one random index picks both the tip and its
            // link, so the link array needs at least as many entries as the tips, and an empty tip
            // array makes nextInt throw.
            final String[] tips = context.getResources().getStringArray(R.array.home_sidebar_tips);
            final String[] tipLinks = context.getResources().getStringArray(R.array.home_sidebar_tips_link);
            final HeaderViewHolder header = (HeaderViewHolder) holder;
            // The punch-in and lab images carry an empty String tag rather than null.
            header.punchinImage.setTag("");
            header.labImage.setTag("");
            // A fresh random pick on each bind means the tip can change whenever the header is
            // rebound; with 5 tips, nextInt(5) yields 0 to 4.
            int rand = new Random().nextInt(tips.length);
            header.tipText.setText(tips[rand]);
            header.tipText.setTag(tipLinks[rand]);
            header.tipText.setOnClickListener(itemClickListener);
            header.punchinImage.setOnClickListener(itemClickListener);
            header.labImage.setOnClickListener(itemClickListener);
            // When logged in, the avatar is loaded and shown in place of the not-logged-in text.
            // Tapping it marks the sidebar tags as changed before opening PersonalInfoActivity.
            if (UserSession.getInstance().isLoggedIn()) {
                header.notLoginText.setVisibility(View.GONE);
                header.avatarImage.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(UserSession.getInstance().getAvatar(), header.avatarImage);
                header.avatarImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (context != null) {
                            AppPreferences.getInstance().markSidebarTagChanged();
                            context.startActivity(new Intent(context, PersonalInfoActivity.class));
                        }
                    }
                });
            } else {
                header.notLoginText.setVisibility(View.VISIBLE);
                header.avatarImage.setVisibility(View.GONE);
            }
            // setFlags replaces all paint flags with underline alone, so anti-aliasing has to be
            // switched back on right after.
            header.moreHelpsText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            header.moreHelpsText.getPaint().setAntiAlias(true);
            header.moreHelpsText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (context != null) {
                        context.startActivity(new Intent(context, ProfileUsingActivity.class));
                    }
                }
            });

            // The text starts transparent and fades in over 800 ms after a 500 ms delay; this runs
            // on every bind, so each rebind replays the fade.
            header.continuousText.setAlpha(0);
            if (UserSession.getInstance().getMemberData() != null) {
                header.continuousText.setVisibility(View.VISIBLE);
                // Fills the format string with the active punch-in count and then appends one of
                // two fixed suffixes, depending on whether the stored last punch-in day equals
                // ApiConfig.todayDate().
                String content = String.format(context.getString(R.string.punchin_continuous), UserSession.getInstance().getMemberData().getActive_punchins());
                if (ApiConfig.todayDate().equals(AppPreferences.getInstance().getPunchinLastDay()))
                    content += "，今日已打卡";
                else
                    content += "，今日未打卡";
                header.continuousText.setText(content);
                header.continuousText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ViewCompat.animate(header.continuousText).alpha(1f)
                                .setDuration(800).start();
                    }
                }, 500);
            } else {
                header.continuousText.setVisibility(View.GONE);
            }
        } else if (getItemCount() - 1 == position) {
            final DiscoveryViewHolder footer = (DiscoveryViewHolder) holder;
            footer.advancedSettingText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps that RapidClickGuard reports as rapid are dropped, so a double tap does
                    // not open the screen twice.
                    if (!RapidClickGuard.isRapidClick()) {
                        if (null != context) {
                            Intent intent = new Intent(context, PersonalActivity.class);
                            intent.putExtra("shuidi_Extra_sidebar_anim", "left_in_anim");
                            context.startActivity(intent);
                        }
                    }
                }
            });


            footer.inviteText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!RapidClickGuard.isRapidClick()) {
                        if (null != context) {
                            Intent intent = new Intent(context, ProfileInviteActivity.class);
                            intent.putExtra("shuidi_Extra_sidebar_anim", "left_in_anim");
                            context.startActivity(intent);
                        }
                    }
                }
            });

            footer.sisterText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Choosing the value -20000 in this dialog leads on to shareApp; any other
                    // selection does nothing here.
                    SisterAddDialog dialog = new SisterAddDialog();
                    dialog.setListener(new IntListener() {
                        @Override
                        public void onItemSelected(int id) {
                            if (id == -20000) {
                                shareApp();
                            }
                        }
                    });
                    // The dialog is shown only when the context is a BaseActivity; otherwise the
                    // tap has no effect.
                    if (context != null && context instanceof BaseActivity) {
                        ((BaseActivity) context).showDialog(dialog);
                    }
                }
            });
        } else {
            TagItemViewHolder tagHolder = (TagItemViewHolder) holder;
            // The item index is the position minus getHeaderCount(); if that returns 1, position 1
            // reads item 0.
            tagHolder.contentText.setText(((MainTag) getItems().get(position - getHeaderCount())).getTagName());
            // The container's tag carries the tag name, so the shared click listener can tell
            // which tag row was tapped.
            tagHolder.container.setTag(((MainTag) getItems().get(position - getHeaderCount())).getTagName());
            tagHolder.container.setBackground(SkinCompatResources.getInstance().getDrawable(R.drawable.selector_home_task_background));
            tagHolder.container.setOnClickListener(itemClickListener);
            tagHolder.menuImage.setTag(((MainTag) getItems().get(position - getHeaderCount())).getTagName());
            tagHolder.menuImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (context != null) {
                        Intent intent = new Intent(context, BrowseMainTaskActivity.class);
                        // The tag name comes from the menu icon's own tag, set during binding, so
                        // a recycled row opens the tag it currently shows.
                        intent.putExtra("shuidi.Extra.TAG", (String) v.getTag());
                        intent.putExtra("show_menu", true);
                        context.startActivity(intent);
                        // The sidebar tags are marked as changed after the browse screen has been
                        // started.
                        AppPreferences.getInstance().markSidebarTagChanged();
                    }
                }
            });
        }
    }

    /**
     * Shows a second dialog; selecting -20000 in it shares the bundled image to the WEIXIN
     * platform through ShareAction, with the context cast to BaseActivity.
     */
    private void shareApp() {
        SisterQrDialog dialog = new SisterQrDialog();
        dialog.setListener(new IntListener() {
            @Override
            public void onItemSelected(int id) {
                if (id == -20000 && context != null) {
                    UMImage image = new UMImage(context, R.drawable.ic_droplist_sister_qrcode);
                    new ShareAction((BaseActivity) context).setPlatform(SHARE_MEDIA.WEIXIN).withMedia(image).share();
                }
            }
        });
        if (context != null && context instanceof BaseActivity) {
            ((BaseActivity) context).showDialog(dialog);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The type depends only on the position, so the header and footer keep their types no
        // matter what the items are.
        if (0 == position) {
            return 0;
        } else if (getItemCount() - 1 == position) {
            return 2;
        }
        return 1;
    }

    @Override
    public boolean canDropOver(RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Requiring type 1 on both sides keeps the header and footer from being dragged or used as
        // drop targets.
        return source.getItemViewType() == 1 && target.getItemViewType() == 1;
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // getItemIndex turns both adapter positions into item indexes, and the repository call
        // gets the item list before the base adapter moves the row.
        TaskRepository.getInstance().reorderTags(getItems(), getItemIndex(fromPosition), getItemIndex(toPosition));
        super.onItemMove(fromPosition, toPosition);
    }
}
