/*
 * Binds PersonalItem rows to a RecyclerView, using each item's layout resource id as its view type
 * so one adapter can inflate several row layouts. createHolder builds a UserHolder for the
 * user-row layout and a PersonalHolder for every other layout, and gives each one the shared click
 * listener. bindHolder fills the title and tip and tags the content view with its item. The user
 * row's image comes from the session avatar URL, and the other rows use the item's icon as a
 * drawable id. setClickListener has to be called before any holders are created.
 */
package com.nortator.shuidilist.activity.personal;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nortator.base.adapter.BaseRecyclerAdapter;
import com.nortator.base.callback.ItemChildClickListener;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.database.UserSession;

/**
 * 个人中心Adapter
 */
class PersonalAdapter extends BaseRecyclerAdapter {

    /**
     * Holders copy this when they are created, so assigning it later does not reach holders that
     * already exist.
     */
    private ItemChildClickListener<PersonalItem> clickListener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHolder only ever returns a PersonalHolder or its UserHolder
        // subclass.
        bindHolder((PersonalHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    PersonalAdapter(Context context) {
        super(context);
    }

    void setClickListener(ItemChildClickListener<PersonalItem> clickListener) {
        this.clickListener = clickListener;
    }

    public PersonalHolder createHolder(ViewGroup parent, int viewType) {
        // The view type is itself a layout id (see getItemViewType), so the same value is passed
        // straight to inflate.
        if (R.layout.adapter_setting_user == viewType) {
            View view = inflate(viewType, parent, false);
            PersonalHolder holder = new UserHolder(view);
            // The listener is attached to the row's content view, not to the whole item view.
            holder.setItemClickListener(clickListener);

            return holder;
        } else {
            View view = inflate(viewType, parent, false);
            PersonalHolder holder = new PersonalHolder(view);
            holder.setItemClickListener(clickListener);

            return holder;
        }
    }

    public void bindHolder(PersonalHolder holder, int position) {
        final PersonalItem item = (PersonalItem) getItem(position);

        // The user row ignores item.getIcon() for its image. On that row the icon holds 10 or 0,
        // which are not drawable ids, so the picture comes from the session avatar or the default
        // avatar drawable.
        if (holder instanceof UserHolder) {
            fillHolder((UserHolder)holder, item);
            String avatar = UserSession.getInstance().getAvatar();
            if (!TextUtils.isEmpty(avatar))
                ImageLoader.getInstance().displayImage(avatar, holder.image);
            else
                holder.image.setImageResource(R.drawable.icon_avatar_default);
        } else {
            // For every other row the icon field is a drawable resource id and is drawn directly.
            holder.image.setImageResource(item.getIcon());
            fillHolder(holder, item);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // 每一项的布局id即为其viewType
        return ((PersonalItem) getItem(position)).getLayout();
    }

    private void fillHolder(PersonalHolder holder, PersonalItem item) {
        holder.title.setText(item.getTitle());
        holder.tip.setText(item.getTip());
        // The tag ties the clicked view back to its PersonalItem.
        holder.content.setTag(item);
    }

    /**
     * Each row layout is expected to provide these four ids. If one is missing, its field stays
     * null and binding that row would throw.
     */
    public static class PersonalHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView title;
        TextView tip;
        View content;

        public PersonalHolder(View itemView) {
            super(itemView);

            image = itemView.findViewById(R.id.adapter_image);
            title = itemView.findViewById(R.id.adapter_title);
            tip = itemView.findViewById(R.id.adapter_tip);
            content = itemView.findViewById(R.id.adapter_content);
        }

        public void setItemClickListener(View.OnClickListener listener) {
            content.setOnClickListener(listener);
        }
    }

    /**
     * Adds no fields. It exists only so that bindHolder's instanceof check can tell the user row
     * apart.
     */
    public static class UserHolder extends PersonalHolder {

        public UserHolder(View itemView) {
            super(itemView);
        }
    }
}
