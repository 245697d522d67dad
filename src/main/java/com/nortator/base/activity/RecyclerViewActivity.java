package com.nortator.base.activity;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nortator.base.R;

/**
 * List screen with pull-to-refresh and load-more on scroll. Subclasses override canLoadMore,
 * onLoadMore and onPullRefresh.
 */
public class RecyclerViewActivity extends NavigateActivity {

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private SwipeRefreshLayout refreshLayout;
    private boolean refreshing = false, loadingMore = false;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parent) {
        recyclerView = (RecyclerView) inflater.inflate(R.layout.activity_recycler_view, parent, false);
        setupLayoutManager(recyclerView);
        return recyclerView;
    }

    public void setupLoadMore(RecyclerView recyclerView) {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int state) {
                // Ask for more items once scrolling stops, unless a load is already running
                if (state == RecyclerView.SCROLL_STATE_IDLE) {
                    if (!refreshing
                            && !loadingMore) {
                        int lastItemPosition = layoutManager.findLastVisibleItemPosition();
                        if (canLoadMore(lastItemPosition)) {
                            // The flag is set before onLoadMore, so a second idle event cannot
                            // start another load until onLoadMoreFinished clears it.
                            loadingMore = true;
                            onLoadMore();
                        }
                    }
                }
            }
        });
    }

    public void setupLayoutManager(RecyclerView recyclerView) {
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * The default never loads more. lastPosition is the adapter position of the last visible item,
     * or -1 when none is visible.
     */
    public boolean canLoadMore(int lastPosition) {
        return false;
    }

    public void onLoadMore() {
    }

    /**
     * Must be called when a load ends, or no further load-more starts. Once allLoaded is true, the
     * scroll listener starts no load-more.
     */
    public void onLoadMoreFinished(boolean allLoaded) {
        refreshing = allLoaded;
        loadingMore = false;
    }

    public void setupRefresh(SwipeRefreshLayout swipeRefreshLayout) {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Set so that no load-more starts while a refresh runs.
                    loadingMore = true;
                    onPullRefresh();
                }
            });
        }
        // A null layout is stored too, and onRefreshFinished then only updates the flag.
        refreshLayout = swipeRefreshLayout;
    }

    public void onPullRefresh() {
    }

    public void onRefreshFinished(boolean latest) {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
        // While latest is true, the scroll listener starts no load-more.
        refreshing = latest;
        // Clears the flag the refresh set, so load-more on scroll works again.
        loadingMore = false;
    }

}
