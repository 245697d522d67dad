/*
 * Lists the experimental features held in the current user session and opens a detail screen for
 * the one tapped. createContentView reads the feature list once. With none, it shows the empty
 * view and lets a tap on the title finish the screen with RESULT_OK; otherwise it builds a
 * ListView backed by LaboratoryAdapter. Each row shows a name, a description and an enabled or
 * disabled tip, and a tap on its image starts ProfileFunctionActivity with the feature serialized
 * to JSON. Rows are redrawn on every resume.
 */
package com.nortator.shuidilist.activity.setting;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.nortator.base.activity.NavigateActivity;
import com.nortator.base.callback.ItemChildClickListener;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.database.MemberData;
import com.nortator.shuidilist.database.UserSession;

import java.util.List;

/**
 * Classname：ProfileLaboratoryActivity<p>
 * Description：【实验室】
 */
public class ProfileLaboratoryActivity extends NavigateActivity {

    private LaboratoryAdapter adapter;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        setTitle(R.string.setting_laboratory_title);
        FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.activity_laboratory_list, container, false);

        List<MemberData.FeaturesList> features = UserSession.getInstance().getFeaturesList();
        // Null and empty lists are treated alike; adapter then stays null, which onResume checks
        // for.
        if (features == null || features.size() == 0) {
            layout.findViewById(R.id.base_empty).setVisibility(View.VISIBLE);
            layout.findViewById(R.id.base_recycler).setVisibility(View.GONE);
            layout.findViewById(R.id.base_title).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(RESULT_OK);
                    finish();
                }
            });
            return layout;
        }
        // In the filled case the empty view is taken out of the layout rather than hidden.
        layout.removeView(layout.findViewById(R.id.base_empty));

        ListView listView = layout.findViewById(R.id.base_recycler);
        // Blank footer added before setAdapter; the third argument false makes it non-selectable,
        // so it takes no item clicks.
        listView.addFooterView(new View(this), null, false);
        adapter = new LaboratoryAdapter(this, features);
        adapter.setListener(new ItemChildClickListener<MemberData.FeaturesList>() {
            @Override
            public void onItemChildClick(MemberData.FeaturesList feature, View childView) {
                Intent intent = new Intent(ProfileLaboratoryActivity.this, ProfileFunctionActivity.class);
                // The next screen receives only this JSON string under the extra key, not the
                // feature object itself.
                intent.putExtra("shuidi.Extra.TASK", JSON.toJSONString(feature));
                startActivity(intent);
            }
        });
        listView.setAdapter(adapter);

        return layout;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The adapter holds the session's list object itself, so redrawing picks up any change
        // made to those entries while another screen was open.
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    private static class LaboratoryAdapter extends BaseAdapter {

        private List<MemberData.FeaturesList> features;
        private LayoutInflater inflater;
        private ItemChildClickListener<MemberData.FeaturesList> listener;

        public LaboratoryAdapter(Context context, List<MemberData.FeaturesList> features) {
            inflater = LayoutInflater.from(context);
            this.features = features;
        }

        public void setListener(ItemChildClickListener<MemberData.FeaturesList> listener) {
            this.listener = listener;
        }

        @Override
        public int getCount() {
            return features.size();
        }

        @Override
        public Object getItem(int position) {
            return getFeature(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; nothing here relies on stable ids.
            return 0;
        }

        public MemberData.FeaturesList getFeature(int position) {
            return features.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.adapter_laboratory_item, parent, false);
                // The holder and its click listener are bound only when a row view is first
                // inflated, so setListener has to run before the list asks for views; recycled
                // rows keep the listener they were built with.
                convertView.setTag(new ItemViewHolder(convertView, listener));
            }
            MemberData.FeaturesList feature = getFeature(position);
            ItemViewHolder holder = (ItemViewHolder) convertView.getTag();
            holder.titleView.setText(feature.getName());
            holder.contentView.setText(feature.getDesc());
            // Rows whose token matches one of these two values hide the tip but keep its space
            // (INVISIBLE). Every other row shows enabled when getEnabled() is 1 and disabled for
            // any other value. getToken() must not be null here.
            if (feature.getToken().equals("in_funpin_shuidilist_107") || feature.getToken().equals("in_funpin_shuidilist_108")) {
                holder.tipView.setVisibility(View.INVISIBLE);
            } else {
                holder.tipView.setVisibility(View.VISIBLE);
                holder.tipView.setText(feature.getEnabled() == 1 ? R.string.laboratory_function_enable : R.string.laboratory_function_disable);
            }
            // Set again on every bind because a recycled view may now show a different feature.
            holder.imageView.setTag(feature);
            holder.topView.setVisibility(View.GONE);
            holder.bottomView.setVisibility(View.GONE);
            // The divider under a row shows on all rows but the last; with 3 features it appears
            // under positions 0 and 1 only.
            holder.bottomView.setVisibility(position == getCount() - 1 ? View.GONE : View.VISIBLE);
            return convertView;
        }
    }

    /**
     * Caches one row's child views so getView avoids repeated lookups; only the image view gets
     * the click listener.
     */
    private static class ItemViewHolder {
        TextView titleView;
        TextView contentView;
        TextView tipView;
        View imageView;
        View bottomView;
        View topView;

        public ItemViewHolder(View convertView, View.OnClickListener listener) {
            titleView = convertView.findViewById(R.id.adapter_title);
            contentView = convertView.findViewById(R.id.adapter_content);
            tipView = convertView.findViewById(R.id.adapter_tip);
            imageView = convertView.findViewById(R.id.adapter_image);
            imageView.setOnClickListener(listener);
            bottomView = convertView.findViewById(R.id.adapter_bottom);
            topView = convertView.findViewById(R.id.adapter_top);
        }
    }
}
