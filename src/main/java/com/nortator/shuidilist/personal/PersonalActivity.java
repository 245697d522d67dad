/*
 * Hosts two swipeable tabs, laboratory at index 0 and personal center at index 1, with the two
 * header buttons acting as tab selectors. The button list, the title list and the adapter's
 * fragments share these indices, so onClick, onPageSelected and the adapter must keep the same
 * order. The activity forwards resume, pause and activity results to every TabFragment itself.
 * After a successful Evernote login it loads the user and hands it to the tab at index 1.
 */
package com.nortator.shuidilist.personal;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evernote.client.android.login.EvernoteLoginFragment;
import com.evernote.edam.type.User;
import com.nortator.base.activity.NavigateActivity;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.task.UserLoadTask;

import java.util.ArrayList;
import java.util.List;

public class PersonalActivity extends NavigateActivity implements ViewPager.OnPageChangeListener,
        View.OnClickListener, EvernoteLoginFragment.ResultCallback {

    private PageAdapter pagerAdapter;
    private ViewPager viewPager;
    /**
     * Parallel lists indexed by page position. onPageSelected reads both, so they must be filled
     * in the same order the tabs are added to the adapter.
     */
    private List<View> tabViews = new ArrayList<>();
    private List<String> tabTitles = new ArrayList<>();
    /**
     * The currently disabled header button. It stays null until the first page selection.
     */
    private View selectedTab;

    @Override protected View onCreateContentView(LayoutInflater inflater, ViewGroup parent) {
        final View root = inflater.inflate(R.layout.activity_personal, parent, false);

        final View leftButton = root.findViewById(R.id.base_left);
        leftButton.setOnClickListener(this);
        tabTitles.add(getString(R.string.personal_laboratory));
        tabViews.add(leftButton);

        final View rightButton = root.findViewById(R.id.base_right);
        rightButton.setOnClickListener(this);
        tabTitles.add(getString(R.string.personal_center));
        tabViews.add(rightButton);

        pagerAdapter = new PageAdapter(this);
        List<TabFragment> tabs = new ArrayList<>();
        tabs.add(new LaboratoryTabFragment(this));
        tabs.add(new PersonCenterTabFragment(this));
        pagerAdapter.setTabs(tabs);
        viewPager = (ViewPager)root.findViewById(R.id.base_pager);
        viewPager.addOnPageChangeListener(this);
        viewPager.setAdapter(pagerAdapter);
        // The listener is added before this call, so moving from item 0 to item 1 fires
        // onPageSelected. That disables the right button and sets the first title.
        viewPager.setCurrentItem(1);

        return root;
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 30301 with RESULT_OK switches to the laboratory tab, and any other result for
        // 30301 is dropped. All other request codes go to every tab first and then to the base
        // class.
        if (30301 == requestCode) {
            if (resultCode == RESULT_OK) {
                viewPager.setCurrentItem(0);
            }
        }
        else {
            for (int index = 0; index < pagerAdapter.getCount(); ++index) {
                final TabFragment tab = pagerAdapter.getTab(index);
                tab.onActivityResult(requestCode, resultCode, data);
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // Tabs receive resume after the activity's own onResume, and pause before the activity's
        // onPause.
        for (int index = 0; index < pagerAdapter.getCount(); ++index) {
            final TabFragment tab = pagerAdapter.getTab(index);
            tab.onResume();
        }
    }

    @Override protected void onPause() {
        for (int index = 0; index < pagerAdapter.getCount(); ++index) {
            final TabFragment tab = pagerAdapter.getTab(index);
            tab.onPause();
        }
        super.onPause();
    }

    @Override public void onClick(View view) {
        switch (view.getId()) {
            case R.id.base_left:
                viewPager.setCurrentItem(0);
                break;
            case R.id.base_right:
                viewPager.setCurrentItem(1);
                break;
        }
    }

    @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override public void onPageScrollStateChanged(int state) {

    }

    @Override public void onPageSelected(int position) {
        // The previously selected button is re-enabled first, so exactly one header button is
        // disabled at a time.
        if (selectedTab != null) {
            selectedTab.setEnabled(true);
        }
        selectedTab = tabViews.get(position);
        selectedTab.setEnabled(false);

        setTitle(tabTitles.get(position));
    }

    @Override public void onLoginFinished(boolean successful) {
        // A failed login does nothing. On success the user loads in the background, and a non-null
        // user is passed to the personal center tab at index 1.
        if (successful) {
            new UserLoadTask() {

                @Override protected void onPostExecute(Object user) {
                    onUserLoaded((User)user);
                }

                @Override protected void onUserLoaded(User user) {
                    super.onUserLoaded(user);
                    if (user != null) {
                        ((TabFragment) pagerAdapter.getTab(1)).setUser(user);
                    }
                }
            }.execute();
        }
    }
}
