/*
 * Hosts one fragment in a single frame under a skinned status bar. On first creation it adds the
 * fragment from createFragment and finishes the activity if none is given. After a recreation it
 * reuses the fragment the manager restored. The back key is passed to the hosted fragment when
 * that fragment implements BackInterceptor.
 */
package com.nortator.base.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.statusbar.util.StatusBarUtils;
import com.nortator.base.R;
import com.nortator.base.dialog.BackInterceptor;
import skin.support.content.res.SkinCompatResources;

public abstract class SingleFragmentActivity extends BaseActivity {

    private Fragment fragment;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_frame);

        StatusBarUtils.setColor(this,
                SkinCompatResources.getInstance().getColor(R.color.base_status_bar));

        // After a recreation the fragment manager has restored the fragment: it is cached, not added
        // again.
        if (savedInstanceState != null) {
            fragment = getSupportFragmentManager().findFragmentById(R.id.base_frame);
            if (fragment != null) return;
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        Fragment f = getFragment();
        // With no fragment to show, the screen closes instead of staying empty.
        if (f == null) {
            finish();
            return;
        }

        ft.add(R.id.base_frame, f);
        ft.commit();
    }

    public final Fragment getFragment() {
        // createFragment runs only while nothing is cached, so onCreate and later callers share
        // one instance; a null result is not cached, and the next call tries again.
        if (fragment == null) {
            fragment = createFragment();
        }
        return fragment;
    }

    protected abstract Fragment createFragment();

    protected boolean allowBack() {
        // With no cached fragment, or one that is not an interceptor, back goes through.
        if (fragment != null && fragment instanceof BackInterceptor) {
            return ((BackInterceptor) fragment).canGoBack();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        if (allowBack()) {
            super.onBackPressed();
        }
    }
}
