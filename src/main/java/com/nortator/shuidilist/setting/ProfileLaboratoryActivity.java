/*
 * Lists the lab features held in app state. When there are none, it shows an empty view whose
 * title click finishes with RESULT_OK. Tapping a row's image opens ProfileFunctionActivity with
 * that feature as JSON. onResume redraws the rows on every return from it. ItemHolder caches each
 * row's views, and the adapter binds the name, description and an enabled or disabled label for
 * each feature.
 */
package com.nortator.shuidilist.setting;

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
import com.nortator.base.callback.ItemClickListener;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.launch.AppState;
import com.nortator.shuidilist.launch.MemberData;

import java.util.List;

public class ProfileLaboratoryActivity extends NavigateActivity {
    /**
     * Stays null when there are no features, which is why onResume checks it.
     */
    private LaboratoryAdapter laboratoryAdapter;

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup parent) {
        FrameLayout contentView = (FrameLayout) inflater.inflate(R.layout_2.activity_laboratory_list, parent, false);
        List<MemberData.FeaturesList> features = AppState.getInstance().getFeatures();
        if (features == null || features.size() == 0) {
            contentView.findViewById(R.id.base_empty).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.base_title).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(RESULT_OK);
                    finish();
                }
            });
        } else {
            // With features present, the empty view is removed from the frame rather than hidden.
            contentView.removeView(contentView.findViewById(R.id.base_empty));
            ListView listView = (ListView) contentView.findViewById(R.id.base_recycler);
            // A blank, non-selectable footer is added before setAdapter, as ListView requires on
            // older platform versions.
            listView.addFooterView(new View(this), null, false);
            laboratoryAdapter = new LaboratoryAdapter(this, features);
            // This listener becomes each row's image click listener through ItemHolder, and each
            // image carries its feature as its tag.
            laboratoryAdapter.setItemClickListener(new ItemClickListener<MemberData.FeaturesList>() {
                @Override
                public void onItemClick(MemberData.FeaturesList object, View view) {
                    Intent intent = new Intent(ProfileLaboratoryActivity.this, ProfileFunctionActivity.class);
                    intent.putExtra("shuidi.Extra.TASK", JSON.toJSONString(object));
                    startActivity(intent);
                }
            });
            listView.setAdapter(laboratoryAdapter);
        }

        return contentView;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (laboratoryAdapter != null) {
            laboratoryAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Caches one row's views, so findViewById runs only when a row is first inflated. Only the
     * image view gets a click listener.
     */
    private static class ItemHolder {
        private TextView titleView;
        private TextView contentView;
        private TextView tipView;
        private View imageView;
        private View bottomView;
        private View topView;

        public ItemHolder(View contentView, View.OnClickListener itemListener) {
            titleView = (TextView) contentView.findViewById(R.id.adapter_title);
            this.contentView = (TextView) contentView.findViewById(R.id.adapter_content);
            tipView = (TextView) contentView.findViewById(R.id.adapter_tip);
            imageView = contentView.findViewById(R.id.adapter_image);
            // Takes the adapter's listener at inflation time, so setItemClickListener must be
            // called before any row is built, as it is before setAdapter here.
            imageView.setOnClickListener(itemListener);
            bottomView = contentView.findViewById(R.id.adapter_bottom);
            topView = contentView.findViewById(R.id.adapter_top);
        }
    }

    private static class LaboratoryAdapter extends BaseAdapter {
        private List<MemberData.FeaturesList> features;
        private LayoutInflater inflater;
        private ItemClickListener<MemberData.FeaturesList> itemClickListener;

        public LaboratoryAdapter(Context context, List<MemberData.FeaturesList> list) {
            inflater = LayoutInflater.from(context);
            // Keeps the given list itself, so later changes to it show after notifyDataSetChanged.
            features = list;
        }

        public void setItemClickListener(ItemClickListener<MemberData.FeaturesList> itemClickListener) {
            this.itemClickListener = itemClickListener;
        }

        @Override
        public int getCount() {
            return features.size();
        }

        public MemberData.FeaturesList getFeature(int position) {
            return features.get(position);
        }

        @Override
        public Object getItem(int position) {
            return getFeature(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so ids cannot tell rows apart.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows reuse their holder; only new rows are inflated and tagged.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout_2.adapter_laboratory_item, parent, false);
                convertView.setTag(new ItemHolder(convertView, itemClickListener));
            }

            MemberData.FeaturesList hour = getFeature(position);
            ItemHolder holder = (ItemHolder) convertView.getTag();
            holder.titleView.setText(hour.getName());
            holder.contentView.setText(hour.getDesc());
            // An enabled value of 1 shows the enable string; any other value shows the disable
            // one.
            holder.tipView.setText(hour.getEnabled() == 1 ?
                    R.string.laboratory_function_enable : R.string.laboratory_function_disable);
            // Re-tags the image with this row's feature, so a recycled view never carries a stale
            // one.
            holder.imageView.setTag(hour);
            // With 4 features, position 0 shows only the top view, position 3 only the bottom
            // view, and 1 and 2 neither. A single feature shows both.
            holder.bottomView.setVisibility(position == getCount() - 1 ? View.VISIBLE : View.GONE);
            holder.topView.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
            return convertView;
        }
    }
}
