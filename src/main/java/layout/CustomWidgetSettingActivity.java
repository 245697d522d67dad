/*
 * Configuration screen for a new widget. A preview drawn over the wallpaper shows the chosen light
 * or dark theme at the chosen background opacity. Confirming saves a new WidgetConfig row keyed by
 * the widget id with an empty tag. It then broadcasts widget.Action.CONFIG.DONE so the provider
 * draws the widget, and returns RESULT_OK with the widget id. whiteTheme and the seek bar position
 * are the only state read at confirm time.
 */
package layout;

import android.Manifest;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.statusbar.util.StatusBarUtils;
import com.kf5.sdk.system.permission.EasyPermissions;
import com.nortator.base.activity.BaseActivity;
import com.nortator.base.util.AppPreferences;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.database.index.WidgetConfig;

/**
 * @see CustomAppWidgetProvider
 */

public class CustomWidgetSettingActivity extends BaseActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private AppCompatImageView previewImage;

    private TextView leftLabel;

    private TextView rightLabel;

    private TextView tipText;

    private SeekBar alphaSeekBar;

    /**
     * Starts true to match the white preview set in initViews; changed only by applyTheme.
     */
    private boolean whiteTheme=true;

    /**
     * Stays 0 when the launching intent has no extras.
     */
    private int widgetId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here on create and again on every resume.
        AppPreferences.getInstance().markLockFromWidgetShow();
        setContentView(R.layout.activity_widget_setting);
        StatusBarUtils.setColor(this, Color.TRANSPARENT);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            widgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        }
        initViews();
    }


    @Override
    protected void onResume() {
        AppPreferences.getInstance().markLockFromWidgetShow();
        super.onResume();
    }

    private void initViews() {
        FrameLayout topContainer = findViewById(R.id.base_top);
        tipText = findViewById(R.id.base_tip);
        previewImage = findViewById(R.id.base_image);
        leftLabel = findViewById(R.id.base_left);
        rightLabel = findViewById(R.id.base_right);
        (findViewById(R.id.base_ensure)).setOnClickListener(this);

        (findViewById(R.id.base_right)).setOnClickListener(this);
        // The wallpaper sits behind the preview so the user can judge the opacity.
        topContainer.setBackground(createBackground());
        previewImage.setImageResource(R.drawable.ic_widget_display_white);
        previewImage.setBackgroundColor(Color.WHITE);
        alphaSeekBar = findViewById(R.id.base_bottom);
        alphaSeekBar.setOnSeekBarChangeListener(this);
        // The 0–100 range is the percentage later saved as the config alpha; starting at 100 gives
        // an opaque preview, matching the "100%" label.
        alphaSeekBar.setMax(100);
        alphaSeekBar.setProgress(100);
        leftLabel.setOnClickListener(this);
        tipText.setText("100%");
    }

    public Drawable createBackground() {
        // The wallpaper is read only if both storage permissions are already held; otherwise a
        // transparent background is used, and no permission is requested.
        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        if (EasyPermissions.hasPermissions(this, perms)) {
            return WallpaperManager.getInstance(this).getDrawable();
        }
        return new ColorDrawable(Color.TRANSPARENT);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        tipText.setText(progress + "%");
        // Same percent-to-byte scaling as the provider: 40 gives 102, 100 gives 255.
        previewImage.getBackground().setAlpha((int) (255 * progress / 100f));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onClick(View v) {
        // base_left selects white, base_right selects black, base_ensure saves.
        if(v.getId()==R.id.base_left){
            applyTheme(true);
        }else if(v.getId()==R.id.base_right){
            applyTheme(false);
        }else if(v.getId()==R.id.base_ensure){
            WidgetConfig widgetConfig=new WidgetConfig();
            // The slider percentage is stored unchanged; the provider converts it to a hex alpha.
            widgetConfig.setAlpa(alphaSeekBar.getProgress());
            widgetConfig.setKey("shuidi_widget_config"+widgetId);
            if(whiteTheme){
                widgetConfig.setTheme("white");
            }else{
                widgetConfig.setTheme("black");
            }
            widgetConfig.setType("customWidget");
            // A freshly configured widget always starts showing all tags.
            widgetConfig.setSelectTag("");
            widgetConfig.save();

            Intent intent = new Intent();
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            Intent configIntent = new Intent(CustomWidgetSettingActivity.this, CustomAppWidgetProvider.class);
            configIntent.setAction("widget.Action.CONFIG.DONE").putExtra("config_widgetID", widgetId);
            // The broadcast goes out after the row is saved, so the provider's lookup by key finds
            // it.
            sendBroadcast(configIntent);
            // The result carries the widget id; RESULT_OK tells the host to keep the new widget.
            setResult(RESULT_OK, intent);

            finish();
        }
    }

    /**
     * Updates the field, the preview colour and image, and which label shows the check mark.
     * setBackgroundColor replaces the colour along with its alpha, so the current slider value is
     * applied again.
     */
    private void applyTheme(boolean whiteTheme) {
        if (whiteTheme) {
            this.whiteTheme=true;
            previewImage.setBackgroundColor(Color.WHITE);
            previewImage.getBackground().setAlpha((int) (255 * alphaSeekBar.getProgress() / 100f));
            previewImage.setImageResource(R.drawable.ic_widget_display_white);

            Drawable bluePotDrawable = getResources().getDrawable(R.drawable.ic_widget_setting_check);
            Drawable grayPotDrawable = getResources().getDrawable(R.drawable.ic_widget_setting_uncheck);
            // Bounds are required because setCompoundDrawables, unlike the intrinsic-bounds
            // variant, draws nothing without them.
            grayPotDrawable.setBounds(0, 0, grayPotDrawable.getMinimumWidth(), grayPotDrawable.getMinimumHeight());
            bluePotDrawable.setBounds(0, 0, bluePotDrawable.getMinimumWidth(), bluePotDrawable.getMinimumHeight());
            leftLabel.setCompoundDrawables(bluePotDrawable, null, null, null);
            rightLabel.setCompoundDrawables(grayPotDrawable, null, null, null);
        } else {
            this.whiteTheme=false;
            previewImage.setBackgroundColor(Color.BLACK);
            previewImage.getBackground().setAlpha((int) (255 * alphaSeekBar.getProgress() / 100f));
            previewImage.setImageResource(R.drawable.ic_widget_display_black);

            Drawable grayPotDrawable = getResources().getDrawable(R.drawable.ic_widget_setting_uncheck);
            Drawable bluePotDrawable = getResources().getDrawable(R.drawable.ic_widget_setting_check);
            grayPotDrawable.setBounds(0, 0, grayPotDrawable.getMinimumWidth(), grayPotDrawable.getMinimumHeight());
            bluePotDrawable.setBounds(0, 0, bluePotDrawable.getMinimumWidth(), grayPotDrawable.getMinimumHeight());
            leftLabel.setCompoundDrawables(grayPotDrawable, null, null, null);
            rightLabel.setCompoundDrawables(bluePotDrawable, null, null, null);
        }
    }
}
