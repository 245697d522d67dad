/*
 * Toolbar screen whose back key can be vetoed by its first attached fragment, when that fragment
 * implements BackInterceptor; otherwise back finishes the activity as in NavigateActivity.
 */
package com.nortator.base.activity;

import android.support.v4.app.Fragment;

import com.nortator.base.dialog.BackInterceptor;

public abstract class SingleNavigateActivity extends NavigateActivity {

    private Fragment fragment;

    /**
     * The first fragment attached is the hosted one, the one allowBack consults.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (this.fragment == null) this.fragment = fragment;
    }

    protected boolean allowBack() {
        if (fragment != null && fragment instanceof BackInterceptor) {
            return ((BackInterceptor) fragment).canGoBack();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        if (allowBack()) {
            // Goes to NavigateActivity's handler, which finishes.
            super.onBackPressed();
        }
    }
}
