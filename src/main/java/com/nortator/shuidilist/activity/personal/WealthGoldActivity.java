package com.nortator.shuidilist.wealth;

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
import com.nortator.base.callback.ApiCallback;
import com.nortator.base.callback.OnItemActionListener;
import com.nortator.shuidilist.ApiHelper;
import com.nortator.shuidilist.R;

/**
 * Gold reward history. Refresh reloads the first page, and load more appends older pages, 100
 * records per request.
 */
public class WealthGoldActivity extends RecyclerViewActivity implements OnItemActionListener {

    private WealthGoldAdapter adapter;
    /**
     * Paging cursor, taken from min_created of the last response. It stays 0 until a request
     * succeeds.
     */
    private int maxCreated = 0;

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup parent) {
        SwipeRefreshLayout layout = (SwipeRefreshLayout) inflater.inflate(R.layout.activity_wealth_gold, parent, false);
        attachRefreshLayout(layout);

        adapter = new WealthGoldAdapter(this);
        adapter.setOnItemActionListener(this);
        layout.addView(super.onCreateContentView(inflater, layout));
        return layout;
    }

    @Override
    public void setLoadingComplete(boolean loaded) {
        super.setLoadingComplete(loaded);
        if (loaded) {
            showToast(R.string.setting_wealth_loading_complete);
        }
    }

    @Override
    protected void onRequestRefresh(View view) {
        loadFirstPage();
    }

    @Override
    public void onItemAction(int type, int pos) {
        // type 10 opens the page explaining how to earn gold
        if (10 == type) {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("com.Shuidi.TITLE", getString(R.string.setting_wealth_gold_get_title));
            intent.putExtra("com.Shuidi.URL", "http://help.example/paper/gold");
            startActivity(intent);
        }
    }

    @Override
    public void onSetupRecyclerView(RecyclerView recycler) {
        super.onSetupRecyclerView(recycler);
        attachLoadMore(recycler);
        recycler.setAdapter(adapter);
    }

    @Override
    public void loadFirstPage() {
        RequestParams params = ApiHelper.getRequestParams(this);
        // The first page is bounded by the current time in seconds, for example 12345678 ms gives
        // 12345.
        params.addFormDataPart("max_created", System.currentTimeMillis() / 1000L);
        params.addFormDataPart("limit", 100);
        HttpRequest.get(ApiHelper.URL_USER_REWARDS, params, new ApiCallback("拉取用户奖励记录") {
            @Override
            public void onSuccess(JSONObject obj) {
                // A failed response leaves the adapter and the cursor untouched.
                if (!ApiHelper.isSuccess(obj)) return;

                final JSONObject data = obj.getJSONObject("data");
                final WealthGold gold = data.toJavaObject(WealthGold.class);
                // Fewer than 100 records means there is no older page.
                WealthGoldActivity.this.setRefreshComplete(gold.isCountLowerThan(100));
                // Replaces whatever was shown before the refresh.
                adapter.setWealthGold(gold);
                // The next request starts from the oldest created value on this page.
                maxCreated = gold.getMin_created();
            }
        });
    }

    @Override
    public void onLoadMore() {
        RequestParams params = ApiHelper.getRequestParams(this);
        // Sends 0 if no page has loaded yet.
        params.addFormDataPart("max_created", maxCreated);
        params.addFormDataPart("limit", 100);
        HttpRequest.post(ApiHelper.URL_USER_REWARDS, params, new ApiCallback("拉取用户奖励记录") {
            @Override
            public void onSuccess(JSONObject obj) {
                if (!ApiHelper.isSuccess(obj)) return;

                final JSONObject data = obj.getJSONObject("data");
                final WealthGold gold = data.toJavaObject(WealthGold.class);
                WealthGoldActivity.this.setLoadingComplete(gold.isCountLowerThan(100));
                // Appends to the records already shown instead of replacing them.
                adapter.addRecords(gold.getRecords());
                maxCreated = gold.getMin_created();
            }
        });
    }
}
