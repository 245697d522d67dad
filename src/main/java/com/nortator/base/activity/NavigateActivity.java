/*
 * Builds a screen with a toolbar above a content area. onCreate applies an optional theme, sets
 * the shared toolbar layout and skinned status bar color, then asks the subclass for its content
 * view. After that it configures the toolbar and calls onContentAttached last. Subclasses supply
 * createContentView and may override the theme, toolbar setup, navigation click and goBack, while
 * the activity title is mirrored into a custom title view.
 */
package com.nortator.base.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.statusbar.util.StatusBarUtils;
import com.nortator.base.R;
import skin.support.content.res.SkinCompatResources;

public abstract class NavigateActivity extends BaseActivity {

    public Toolbar toolbar;
    public TextView menuView;

    private TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int themeResId = getThemeResId();
        // 0, the default, keeps the current theme.
        if (themeResId != 0)
            setTheme(themeResId);

        setContentView(R.layout.activity_toolbar);

        StatusBarUtils.setColor(this,
                SkinCompatResources.getInstance().getColor(R.color.base_status_bar));

        titleView = findViewById(R.id.base_bar_title);
        menuView = findViewById(R.id.base_menu);

        LinearLayout layout = findViewById(R.id.base_linear);
        View contentView = createContentView(getLayoutInflater(), layout);
        // A null content view leaves the content area empty.
        if (contentView != null)
            layout.addView(contentView);

        toolbar = findViewById(R.id.base_bar);

        setupToolbar(toolbar);
        setSupportActionBar(toolbar);
        setupNavigationClick(toolbar);

        // Comes last, so subclasses find both content and toolbar ready.
        onContentAttached(layout);
    }

    public int getThemeResId() {
        return 0;
    }

    protected abstract View createContentView(LayoutInflater inflater, ViewGroup parent);

    protected void onContentAttached(View rootLayout) {
    }

    protected void setupToolbar(Toolbar toolbar) {
        // The toolbar's own title is cleared because titles show in titleView instead, through
        // onTitleChanged.
        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.drawable.icon_navigation_black);
    }

    protected void setupNavigationClick(Toolbar toolbar) {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        // Null until onCreate has looked up the title view.
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    protected void goBack() {
        finish();
    }

    @Override
    public void onBackPressed() {
        // Finishes directly rather than through goBack, so an override of goBack does not apply to
        // the back key.
        finish();
    }
}
