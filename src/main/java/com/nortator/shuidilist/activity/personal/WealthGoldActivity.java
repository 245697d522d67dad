/*
 * Shows the user's gold reward records in a list that is paged from the server. createContentView
 * wraps the base list in a pull-to-refresh layout and builds the adapter, and setupLayoutManager
 * attaches the adapter and loads the first page right away. A refresh asks for records up to the
 * current time, and each load-more asks for records up to maxCreated. Every successful response
 * moves maxCreated to that batch's min_created, so the next request continues from the oldest
 * record seen. A batch of fewer than 100 records is taken to mean the list is complete.
 */
package com.nortator.shuidilist.activity.personal;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.finalteam.okhttpfinal.HttpRequest;
import cn.finalteam.okhttpfinal.RequestParams;

import com.alibaba.fastjson.JSONObject;
import com.nortator.base.activity.RecyclerViewActivity;
import com.nortator.base.activity.WebViewActivity;
import com.nortator.base.callback.IntPairListener;
import com.nortator.base.callback.JsonRequestCallback;
import com.nortator.shuidilist.ApiConfig;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.database.person.WealthGold;

public class WealthGoldActivity extends RecyclerViewActivity implements IntPairListener {

    private WealthGoldAdapter adapter;
    /**
     * Paging cursor, holding the min_created of the latest batch and sent as max_created on the
     * next load-more; it stays 0 until a first page has arrived.
     */
    private int maxCreated = 0;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parent) {
        SwipeRefreshLayout layout = (SwipeRefreshLayout) inflater.inflate(R.layout.activity_wealth_gold, parent, false);
        setupRefresh(layout);

        adapter = new WealthGoldAdapter(this);
        adapter.setListener(this);
        // The base class's list view is built with the refresh layout as its parent and then
        // nested inside it, so the pull gesture wraps the list.
        layout.addView(super.createContentView(inflater, layout));
        return layout;
    }

    @Override
    public void onLoadMoreFinished(boolean loaded) {
        super.onLoadMoreFinished(loaded);
        // loaded is true once a short batch has arrived, and the toast tells the user there are no
        // older records.
        if (loaded) {
            showToast(R.string.setting_wealth_loading_complete);
        }
    }

    @Override
    public void onPullRefresh() {
        // A pull always restarts from the newest records rather than from the cursor.
        loadFirstPage();
    }

    @Override
    public void onRangeChanged(int type, int pos) {
        // type 10 opens the page explaining how to earn gold
        if (10 == type) {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("com.Shuidi.TITLE", getString(R.string.setting_wealth_gold_get_title));
            intent.putExtra("com.Shuidi.URL", "http://help.example/paper/gold");
            startActivity(intent);
        }
    }

    @Override
    public void setupLayoutManager(RecyclerView recycler) {
        super.setupLayoutManager(recycler);
        // The adapter must be set before loadFirstPage, whose callback binds results into it.
        setupLoadMore(recycler);
        recycler.setAdapter(adapter);
        loadFirstPage();
    }

    @Override
    public boolean canLoadMore(int lastPosition) {
        // Fires near the end of a non-empty list: with 100 items, lastPosition 97 gives 100 > 100
        // (no) and 98 gives 101 > 100 (yes), so only the last two positions trigger it; an empty
        // list never asks for more.
        return adapter.getItemCount() > 0 && lastPosition + 3 > adapter.getItemCount();
    }

    public void loadFirstPage() {
        RequestParams params = ApiConfig.createParams(this);
        // Current time in seconds is the upper bound, so the newest records are included.
        params.addFormDataPart("max_created", System.currentTimeMillis() / 1000L);
        params.addFormDataPart("limit", 100);
        HttpRequest.get(ApiConfig.rewardsUrl, params, new JsonRequestCallback("拉取用户奖励记录") {
            @Override
            public void onJsonParsed(JSONObject obj) {
                // A non-success response leaves the list and the cursor unchanged.
                if (!ApiConfig.isSuccess(obj)) return;

                final JSONObject data = obj.getJSONObject("data");
                final WealthGold gold = data.toJavaObject(WealthGold.class);
                // Fewer than the requested limit of 100 means no older page exists.
                WealthGoldActivity.this.onRefreshFinished(gold.isCountLowerThan(100));
                // The whole response goes to the adapter, while load-more appends records one by
                // one.
                adapter.bindWealth(gold);
                maxCreated = gold.getMin_created();
            }
        });
    }

    @Override
    public void onLoadMore() {
        RequestParams params = ApiConfig.createParams(this);
        params.addFormDataPart("max_created", maxCreated);
        params.addFormDataPart("limit", 100);
        HttpRequest.post(ApiConfig.rewardsUrl, params, new JsonRequestCallback("拉取用户奖励记录") {
            @Override
            public void onJsonParsed(JSONObject obj) {
                if (!ApiConfig.isSuccess(obj)) return;

                final JSONObject data = obj.getJSONObject("data");
                final WealthGold gold = data.toJavaObject(WealthGold.class);
                WealthGoldActivity.this.onLoadMoreFinished(gold.isCountLowerThan(100));
                // New records are added after the existing ones, in the order the server returned
                // them.
                for (WealthGold.GoldItem record : gold.getRecords()) {
                    adapter.addItem(record);
                }
                maxCreated = gold.getMin_created();
            }
        });
    }
}
