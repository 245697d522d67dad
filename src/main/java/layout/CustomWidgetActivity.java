/*
 * Full-screen host for one fragment opened from the widget's add buttons. The
 * "widget.Custom.ACTION" extra picks the task editor or the voice recorder, and the widget id is
 * passed on as a fragment argument. An unknown action closes the activity at once, the fragment
 * may veto back presses, and closing always fades out.
 */
package layout;

import android.appwidget.AppWidgetManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.statusbar.util.StatusBarUtils;
import com.nortator.base.activity.BaseActivity;
import com.nortator.base.dialog.BackInterceptor;
import com.nortator.base.util.AppPreferences;
import com.nortator.shuidilist.R;

public class CustomWidgetActivity extends BaseActivity {

    /**
     * Set by getFragment, or after recreation by looking up the fragment already in the container.
     */
    private Fragment fragment;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_frame);
        StatusBarUtils.setColor(this, Color.parseColor("#00FFFFFF"));
        FragmentManager fragmentManager = getSupportFragmentManager();
        // After a recreation the restored fragment is cached, not added again.
        if (savedInstanceState != null) {
            fragment = fragmentManager.findFragmentById(R.id.base_frame);
            if (fragment != null) return;
        }
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // getFragment also stores the result in the field, so canGoBack later sees it.
        Fragment fragment = getFragment();
        // An unknown action yields null, and the activity finishes without adding anything.
        if (fragment == null) {
            finish();
            return;
        }
        fragmentTransaction.add(R.id.base_frame, fragment);
        fragmentTransaction.commit();

    }

    @Override
    protected void onResume() {
        AppPreferences.getInstance().markLockFromWidgetShow();
        super.onResume();
    }

    public final Fragment getFragment() {
        if (fragment == null) {
            fragment = createFragment();
        }
        return fragment;
    }

    protected Fragment createFragment() {
        String widgetAction = getIntent().getStringExtra("widget.Custom.ACTION");
        // A missing id defaults to 0.
        int widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        Bundle bundle = new Bundle();
        bundle.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        if ("widget.Action.EDITOR".equals(widgetAction)) {

            CreateTaskFragment editorFragment = new CreateTaskFragment();
            editorFragment.setArguments(bundle);
            return editorFragment;
        } else if ("widget.Action.RECORD".equals(widgetAction)) {
            VoiceRecordFragment recordFragment = new VoiceRecordFragment();
            recordFragment.setArguments(bundle);
            return recordFragment;
        }
        return null;
    }

    @Override
    public void finish() {
        super.finish();
        // No enter animation and a fade-out exit, applied to every finish, including the
        // unknown-action case.
        overridePendingTransition(0, R.anim.activity_alpha_out);
    }

    protected boolean canGoBack() {
        // A fragment implementing BackInterceptor decides whether back closes the activity; any
        // other fragment, or none, always allows it.
        if (fragment != null && fragment instanceof BackInterceptor) {
            return ((BackInterceptor) fragment).canGoBack();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        if (canGoBack()) {
            super.onBackPressed();
        }
    }
}
