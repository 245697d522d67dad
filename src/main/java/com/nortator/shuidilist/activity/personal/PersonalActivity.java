/*
 * Hosts a two-page ViewPager with the laboratory page at position 0 and the personal center at
 * position 1. Two tab views and their titles are kept in lists indexed by the same positions.
 * Selecting a page disables its tab and retitles the screen. Resume, pause and activity results
 * are passed to every page, except request 30301, which instead switches to the laboratory page on
 * success. A successful Evernote login loads the user in the background and hands it to the
 * personal center page.
 */
package com.nortator.shuidilist.activity.personal;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evernote.client.android.login.EvernoteLoginFragment;
import com.evernote.edam.type.User;
import com.nortator.base.activity.NavigateActivity;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.evernote.UserLoader;

import java.util.ArrayList;
import java.util.List;

public class PersonalActivity extends NavigateActivity implements ViewPager.OnPageChangeListener, View.OnClickListener, EvernoteLoginFragment.ResultCallback {

    /**
     * Parallel lists indexed by page position; their add order must match the order of the pages
     * list.
     */
    private List<View> tabViews = new ArrayList<>();
    private List<String> tabTitles = new ArrayList<>();

    private ViewPager viewPager;
    /**
     * Null until the first onPageSelected; it holds the tab that is currently disabled.
     */
    private View selectedTab;

    private PersonalPagerAdapter pagerAdapter;
    private boolean sidebarLeftIn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        sidebarLeftIn = "left_in_anim"
                .equals(getIntent().getStringExtra("shuidi_Extra_sidebar_anim"));

        if (sidebarLeftIn) {
            overridePendingTransition(R.anim.activity_fast_right_in, 0);
        }
        super.onCreate(savedInstanceState);
    }


    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        View contentView = inflater.inflate(R.layout.activity_personal, container, false);

        /**
         * 1·导航
         */
        View left = contentView.findViewById(R.id.base_left);
        left.setOnClickListener(this);
        // The left tab is index 0, titled like the laboratory page.
        tabTitles.add(getString(R.string.personal_laboratory));
        tabViews.add(left);

        // The initial title matches page 1, which is shown below.
        setTitle(R.string.personal_center);
        View right = contentView.findViewById(R.id.base_right);
        right.setOnClickListener(this);
        tabTitles.add(getString(R.string.personal_center));
        tabViews.add(right);

        /**
         * 2·初始化viewPager
         */
        pagerAdapter = new PersonalPagerAdapter(this);
        List<PersonalPage> pages = new ArrayList<>();
        pages.add(new LaboratoryPage(this));
        pages.add(new PersonalCenterPage(this));
        pagerAdapter.setPages(pages);

        viewPager = contentView.findViewById(R.id.base_pager);
        // The listener is added before setAdapter and setCurrentItem(1), so that the switch to
        // page 1 reaches onPageSelected and disables the right tab.
        viewPager.addOnPageChangeListener(this);
        viewPager.setAdapter(pagerAdapter);

        //显示个人中心界面
        viewPager.setCurrentItem(1);
        return contentView;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        /**
         * 跳转到实验室
         */
        if (30301 == requestCode) {
            if (RESULT_OK == resultCode) {
                viewPager.setCurrentItem(0);
            }
            return;
        }
        // Each page receives every other result, and super runs after all of them.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            pagerAdapter.getPage(i).onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            pagerAdapter.getPage(i).onRefresh();
        }
    }

    @Override
    protected void onPause() {
        // Pages are paused before super.onPause, the reverse of onResume, where super runs first.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            pagerAdapter.getPage(i).onPause();
        }
        super.onPause();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.base_left:
                // Passing false switches without smooth scrolling; onPageSelected still updates
                // the tab state and title.
                viewPager.setCurrentItem(0, false);

                break;
            case R.id.base_right:
                viewPager.setCurrentItem(1, false);
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        if (null != selectedTab) {
            selectedTab.setEnabled(true);
        }
        // With two pages, position is 0 or 1, which indexes both tab lists.
        selectedTab = tabViews.get(position);
        selectedTab.setEnabled(false);
        setTitle(tabTitles.get(position));
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onLoginFinished(boolean successful) {
        if (successful) {
            // onPostExecute casts the loaded result to User and passes it to logUser, which, after
            // the default handling, forwards a non-null user to page 1, the personal center.
            new UserLoader() {
                @Override
                protected void onPostExecute(Object user) {
                    logUser((User) user);
                }

                @Override
                protected void logUser(User user) {
                    super.logUser(user);
                    if (user != null) {
                        PersonalPage personalCenterPage = pagerAdapter.getPage(1);
                        personalCenterPage.onUserLoaded(user);
                    }
                }
            }.execute();
        }
    }

    /**
     * Called by the Evernote restore task on its own thread when the restore ends: the restoring
     * dialog closes.
     */
    public void onRestoreFinished() {
        // The restore ends on another thread, so dismissing the dialog is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissDialog();
            }
        });
    }

    @Override
    protected void goBack() {
        super.goBack();
        // Same exit slide as onBackPressed, applied only when the screen was opened from the
        // sidebar.
        if (sidebarLeftIn) {
            overridePendingTransition(0, R.anim.activity_fast_right_out);

        }
    }

    @Override
    public void onBackPressed() {
        finish();
        if (sidebarLeftIn) {
            overridePendingTransition(0, R.anim.activity_fast_right_out);

        }
    }
}
