/*
 * Feeds a RecyclerView showing a gold/drops summary banner followed by a history of drop records,
 * drawn from a WealthGold that bindWealth supplies. getBannerCount turns the banner on once a
 * WealthGold is bound, getItemViewType picks a layout per position, and onCreateViewHolder and
 * onBindViewHolder fill the banner and record rows. Tapping the banner's top view reaches onClick,
 * which reports to the IntPairListener given through setListener.
 */
package com.nortator.shuidilist.activity.personal;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortator.base.adapter.BaseRecyclerAdapter;
import com.nortator.base.callback.IntPairListener;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.database.person.WealthGold;
import skin.support.content.res.SkinCompatResources;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class WealthGoldAdapter extends BaseRecyclerAdapter<WealthGold.GoldItem, RecyclerView.ViewHolder> implements View.OnClickListener {
    /**
     * Built once per adapter with the device's default locale, and reused for every record row's
     * time stamp.
     */
    private SimpleDateFormat dateFormat = null;
    private WealthGold wealth = null;
    private IntPairListener listener;

    public WealthGoldAdapter(Context context) {
        super(context);
        dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
    }

    public void setListener(IntPairListener listener) {
        this.listener = listener;
    }

    /**
     * The argument must not be null, because its records are read at once. After this call
     * getBannerCount returns 1, so the banner row appears.
     */
    public void bindWealth(WealthGold wealth) {
        this.wealth = wealth;
        setItems(this.wealth.getRecords());
    }

    @Override
    public int getItemViewType(int position) {
        // With a WealthGold bound the banner count is 1, so position 0 gets the banner layout,
        // position 1 the item layout and every later position the divider layout. With none bound,
        // position 0 gets the item layout.
        if (position < getBannerCount()) {
            return R.layout.adapter_wealth_gold_banner;
        } else if (position == getBannerCount()) {
            return R.layout.adapter_wealth_gold_item;
        } else {
            return R.layout.adapter_wealth_gold_divider;
        }
    }

    @Override
    public int getBannerCount() {
        // A banner exists only once bindWealth has stored a WealthGold; until then the list has no
        // banner row.
        return wealth == null ? 0 : 1;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            // The same fixed pair (10, 0) is reported on every tap, whatever view was clicked.
            listener.onRangeChanged(10, 0);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout resource id doubles as the view type, so it can be inflated directly.
        if (R.layout.adapter_wealth_gold_banner == viewType) {
            View itemView = inflateView(viewType, parent, false);
            BannerViewHolder holder = new BannerViewHolder(itemView);
            // The gold count is set only here, when the holder is created, because
            // onBindViewHolder fills only GoldItemViewHolder rows. Integer division by 1024
            // truncates: 3000 total drops shows as 2.
            holder.bindGoldCount(wealth.getTotal_drops() / 1024, this);
            return holder;
        } else {
            // Any other view type, including the divider layout, gets a GoldItemViewHolder.
            View itemView = inflateView(viewType, parent, false);
            return new GoldItemViewHolder(itemView);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof GoldItemViewHolder) {
            GoldItemViewHolder goldHolder = (GoldItemViewHolder) holder;

            final WealthGold.GoldItem goldItem = getItem(position);
            goldHolder.typeView.setText(getIncomeTitleRes(goldItem.getType()));

            String dropString = "";
            // Negative amounts are divided by 1024 and get the coins-out icon, which comes from
            // the skin-aware resources. Java division truncates toward zero, so -2048 shows "-2"
            // and -500 shows "0".
            if (goldItem.getDrops() < 0) {
                Drawable coinsOut = SkinCompatResources.getInstance().getDrawable(R.drawable.ic_wealth_coins_out);

                dropString = String.valueOf(goldItem.getDrops() / 1024);
                goldHolder.dropsView.setText(dropString);
                goldHolder.iconView.setImageDrawable(coinsOut);
            } else if (goldItem.getDrops() > 1024) {
                dropString = "+" + goldItem.getDrops() / 1024;
                goldHolder.dropsView.setText(dropString);
                goldHolder.iconView.setImageResource(R.drawable.ic_wealth_coins_in);
            } else {
                // Amounts from 0 to 1024 are shown raw with a plus sign, so 0 shows "+0".
                dropString = "+" + goldItem.getDrops();
                goldHolder.dropsView.setText(dropString);
                goldHolder.iconView.setImageResource(R.drawable.ic_wealth_drops_in);
            }

            // The created value is treated as seconds and scaled to the milliseconds that Date
            // expects, using long arithmetic.
            Date d = new Date(goldItem.getCreated() * 1000L);
            goldHolder.timeView.setText(dateFormat.format(d));
        }
    }

    /**
     * Maps a record type string to its title string resource. Unknown types fall to the generic
     * income title, and so does null, because the comparisons call equals on the literals.
     */
    private int getIncomeTitleRes(String type) {
        if ("punchin".equals(type)) {
            return R.string.setting_wealth_income_punchin;
        } else if ("startapp".equals(type)) {
            return R.string.setting_wealth_income_startapp;
        } else if ("create".equals(type)) {
            return R.string.setting_wealth_income_create;
        } else if ("done".equals(type)) {
            return R.string.setting_wealth_income_done;
        } else if ("invite_success".equals(type)) {
            return R.string.setting_wealth_income_invite_success;
        } else if ("sharelist".equals(type)) {
            return R.string.setting_wealth_income_sharelist;
        } else if ("signup".equals(type)) {
            return R.string.setting_wealth_income_signup;
        } else {
            return R.string.setting_wealth_income;
        }
    }

    public static class GoldItemViewHolder extends RecyclerView.ViewHolder {
        public ImageView iconView;
        public TextView dropsView;
        public TextView typeView;
        public TextView timeView;

        public GoldItemViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.adapter_image);
            dropsView = itemView.findViewById(R.id.adapter_title);
            timeView = itemView.findViewById(R.id.adapter_bottom);
            typeView = itemView.findViewById(R.id.adapter_top);
        }
    }

    public static class BannerViewHolder extends RecyclerView.ViewHolder {
        public BannerViewHolder(View itemView) {
            super(itemView);
        }

        public void bindGoldCount(int count, View.OnClickListener listener) {
            // The adapter itself is passed in as the listener, so a tap on this view runs the
            // adapter's onClick.
            itemView.findViewById(R.id.adapter_top).setOnClickListener(listener);
            TextView tip = itemView.findViewById(R.id.adapter_tip);
            tip.setText(String.format(itemView.getResources().getString(R.string.setting_wealth_gold_count), count));
        }
    }
}
