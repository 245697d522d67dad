/*
 * Base class for the personal activity's pages. Each page keeps the PersonalActivity given to its
 * constructor and must build its own view in createView. It may override the empty hooks for
 * refresh, activity results, a loaded Evernote user, resume and pause.
 */
package com.nortator.shuidilist.activity.personal;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evernote.edam.type.User;

/**
 * 个人中心页面基类
 */
abstract class PersonalPage {

    private PersonalActivity activity;

    PersonalPage(PersonalActivity activity) {
        this.activity = activity;
    }

    PersonalActivity getActivity() {
        return activity;
    }

    public abstract View createView(LayoutInflater inflater, ViewGroup container);

    public void onRefresh() {}

    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    public void onUserLoaded(User user) {}

    public void onResume() {}

    public void onPause() {}
}
