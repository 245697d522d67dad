/*
 * Runs the punch-in screen: a two-page pager holding the sign-in card and the honour card,
 * statistics loaded from the server, and a button that screenshots the card and shares it to
 * WeChat Moments through the Umeng share SDK. loadUserStats fetches the statistics, and bindStats
 * fills the bottom text and both fragments. The ensure button hides the screen controls, captures
 * the window, and shares the image. sharePending then lets onResume credit the day's drops locally
 * when the user comes back. The honour page's download button goes through a permission check to
 * continuePunchin, which saves the capture instead of sharing it.
 */
package com.nortator.shuidilist.activity.punchin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.finalteam.okhttpfinal.HttpRequest;
import cn.finalteam.okhttpfinal.RequestParams;

import com.alibaba.fastjson.JSONObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nortator.base.activity.BaseActivity;
import com.nortator.base.callback.IntListener;
import com.nortator.base.callback.JsonRequestCallback;
import com.nortator.base.dialog.BaseFragment;
import com.nortator.base.util.AppPreferences;
import com.nortator.base.util.LogUtils;
import com.nortator.base.util.SoundPlayer;
import com.nortator.base.util.DisplayUtils;
import com.nortator.shuidilist.ApiConfig;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.database.UserSession;
import com.nortator.shuidilist.dialog.InformationDialog;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class PunchinInActivity extends BaseActivity implements View.OnClickListener {

    private PunchinFragment signInFragment;
    private PunchinHornorFragment hornorFragment;

    private ViewPager pager;
    CheckBox qrcodeSelector;
    private Button ensureButton;
    private View firstIndicator;
    private View secondIndicator;
    private List<BaseFragment> fragments = new ArrayList<>();
    /**
     * Set once a share has been launched, and cleared on share error or cancel. While it is set,
     * onResume credits today's punch-in once and clears it.
     */
    private boolean sharePending = false;

    /**
     * Last punch-in time in seconds since the epoch. It stays 0 until statistics arrive, and 0
     * formats to a 1970 date, so until then the same-day check lets the ensure button through.
     */
    private int lastPunchin;
    /**
     * Server active_punchins plus one, so the count includes today's punch-in; 4 earlier punch-ins
     * give 5. When the last punch-in is already today, bindStats may replace it with the locally
     * stored day count.
     */
    private int punchinCount;
    private DisplayImageOptions imageOptions = new DisplayImageOptions.Builder().build();
    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA share_media) {

        }

        @Override
        public void onResult(final SHARE_MEDIA share_media) {
            showToast(R.string.punchin_success);
            SoundPlayer.getInstance().load(PunchinInActivity.this, "sound_earn_coin.mp3");

            InformationDialog dialog = new InformationDialog();
            dialog.setImageRes(R.drawable.ic_login_success_reward);
            dialog.setContent(String.format(getString(R.string.dialog_punchin_result_subtitle), ApiConfig.pointsForDuration(punchinCount)));
            dialog.setTitle(getString(R.string.dialog_punchin_result_title));
            dialog.setTip(getString(R.string.dialog_punchin_result_sub_tip));
            dialog.setBottomText(getString(R.string.dialog_punchin_result_tip));
            dialog.setTopText(getString(R.string.dialog_punchin_result_btn));
            dialog.setListener(new IntListener() {
                @Override
                public void onItemSelected(int position) {
                    dismissDialog();
                }
            });
            showDialog(dialog);
        }

        @Override
        public void onError(SHARE_MEDIA share_media, Throwable throwable) {
            // Restores the controls and clears sharePending, so onResume credits nothing after a
            // failed share.
            setChromeVisible(true);
            showToast(R.string.punchin_failed);
            sharePending = false;
            if (throwable != null) {
                LogUtils.log("throw:"+throwable.getMessage());
            }
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media) {
            setChromeVisible(true);
            sharePending = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The enter animation is set before super.onCreate, and the no-title feature is requested
        // before setContentView, as Android requires window features to be set before the content.
        overridePendingTransition(R.anim.activity_bottom_in, 0);
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_sign_in);

        initViews();
        loadUserStats();

        // Opens on a random page, 0 or 1, without animation, overriding the setCurrentItem(0) made
        // in setupPager.
        pager.setCurrentItem(new Random().nextInt(2), false);
    }

    @SuppressLint("StaticFieldLeak")
    private void loadUserStats() {
        RequestParams params = ApiConfig.createParams(this);
        // The request is asynchronous. Only a response that ApiConfig accepts as a success reaches
        // bindStats; otherwise lastPunchin and punchinCount keep their defaults.
        HttpRequest.get(ApiConfig.statsUrl, params, new JsonRequestCallback("获取用户统计信息") {
            @Override
            public void onJsonParsed(JSONObject object) {
                if (ApiConfig.isSuccess(object)) {
                    JSONObject data = object.getJSONObject("data");
                    bindStats(data);
                }
            }

            @Override
            public void onFinish() {

            }
        });
    }

    private void bindStats(JSONObject data) {
        // Both keys must be present, since getInteger's Integer result is unboxed to int.
        punchinCount = data.getInteger("active_punchins") + 1;
        lastPunchin = data.getInteger("last_punchin");

        TextView bottom = findViewById(R.id.base_bottom);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String newDay = simpleDateFormat.format(new Date(System.currentTimeMillis()));
        String latestDay = simpleDateFormat.format(new Date((long) lastPunchin * 1000L));

        // Both dates are formatted in the device's default time zone. The last punch-in counts as
        // today only when its yyyy-MM-dd string equals the string for the current time.
        if (newDay.equals(latestDay)) {
            //优先使用本地天数
            if(AppPreferences.getInstance().getActivePunchinDay() != 0) {
                // A nonzero day count saved by onResume after a share takes precedence over the
                // server count plus one.
                punchinCount = AppPreferences.getInstance().getActivePunchinDay();
            }
            bottom.setText(String.format(bottom.getResources().getString(R.string.sign_in_today_already_earn), punchinCount, ApiConfig.pointsForDuration(punchinCount)));
        } else {
            bottom.setText(String.format(bottom.getResources().getString(R.string.sign_in_days), punchinCount, ApiConfig.pointsForDuration(punchinCount)));
        }

        // Both fragments look up views through their root view, so their views must exist by the
        // time the response arrives.
        signInFragment.bindSignInInfo(data);
        hornorFragment.bindHornorStats(data);
    }

    private void initViews() {
        pager = findViewById(R.id.base_pager);
        ensureButton = findViewById(R.id.base_ensure);
        qrcodeSelector = findViewById(R.id.iv_qrcode_selector);
        firstIndicator = findViewById(R.id.base_tip);
        secondIndicator = findViewById(R.id.base_time);

        qrcodeSelector.setOnClickListener(this);
        ensureButton.setOnClickListener(this);
        findViewById(R.id.base_cancel).setOnClickListener(this);

        setupPager(pager);
    }

    private void setupPager(ViewPager pager) {
        signInFragment = new PunchinFragment();
        hornorFragment = new PunchinHornorFragment();

        PunchinPagerAdapter adapter = new PunchinPagerAdapter(getSupportFragmentManager());
        fragments.add(signInFragment);
        fragments.add(hornorFragment);
        adapter.setFragments(fragments);

        pager.setAdapter(adapter);

        pager.setCurrentItem(0);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Position 0 is the sign-in card and position 1 the honour card, matching the
                // order in which setupPager adds them to the list.
                if (position == 0) {
                    firstIndicator.setBackgroundResource(R.drawable.shape_circle_black_indicator);
                    secondIndicator.setBackgroundResource(R.drawable.shape_circle_gray_indicator);

                    ensureButton.setText(R.string.sign_in_ri_tie);
                }
                if (position == 1) {
                    secondIndicator.setBackgroundResource(R.drawable.shape_circle_black_indicator);
                    firstIndicator.setBackgroundResource(R.drawable.shape_circle_gray_indicator);
                    ensureButton.setText(R.string.sign_in_hornor);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onClick(View view) {
        if (R.id.base_cancel == view.getId()) {
            finish();
            overridePendingTransition(0, R.anim.activity_bottom_out);
            return;
        }

        if (R.id.base_ensure == view.getId()) {
            signInFragment.clearNicknameFocus();

            //如果是今天已经签到，则不重复签到
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            String newDay = simpleDateFormat.format(new Date(System.currentTimeMillis()));
            String latestDay = simpleDateFormat.format(new Date((long) lastPunchin * 1000L));
            // The ensure button refuses a second share on a day already counted, whether that day
            // came from the server or from onResume.
            if (newDay.equals(latestDay)) {
                showToast(R.string.punchined_tip);
                return;
            }

            // The checkbox decides only whether the QR code image appears in the captured picture.
            if (qrcodeSelector.isChecked()) {
                submitPunchin(false, true);
            } else {
                submitPunchin(false, false);
            }
        }
    }

    private void submitPunchin(boolean savePic, boolean qrVisible) {
        // The controls are hidden before the capture so the image leaves them out.
        setChromeVisible(false);

        if (qrVisible) {
            findViewById(R.id.iv_qrcode).setVisibility(View.VISIBLE);
        }
        captureAndShare(savePic);
    }

    private void captureAndShare(boolean savePic) {
        View view = this.getWindow().getDecorView();

        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache(true);
        // The drawing cache is turned into a bitmap before the cache is destroyed a few lines
        // below.
        Bitmap screenshot = Bitmap.createBitmap(view.getDrawingCache());

        // When a virtual navigation bar is assumed, its height is cut from the bottom of the
        // capture. For example, a 1920-pixel-high window with a 126-pixel bar keeps 1794 rows.
        int bottom = PunchinInActivity.hasNavigationBar(this) ? view.getHeight() - PunchinInActivity.getNavigationBarHeight(this) : view.getHeight();
        Bitmap finalBitmap = Bitmap.createBitmap(screenshot, 0, 0, view.getWidth(), bottom);

        view.setDrawingCacheEnabled(false);
        view.destroyDrawingCache();

        // Restores the controls right after the capture; the visible branch also hides the QR code
        // again.
        setChromeVisible(true);

        if (savePic) {
            signInFragment.saveBitmap(finalBitmap);
        } else {
            UMImage finalImage = new UMImage(this, finalBitmap);
            // The thumbnail is built from the same bitmap as the shared image.
            UMImage thumbImage = new UMImage(this, finalBitmap);
            finalImage.setThumb(thumbImage);

            // Set before share() starts, as a share that fails at once clears it; on returning to
            // this activity, onResume credits the reward.
            sharePending = true;
            new ShareAction(this)
                    .withMedia(finalImage)
                    .setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                    .withText("")
                    .setCallback(shareListener)
                    .share();
        }
    }

    public static int getNavigationBarHeight(Activity activity) {
        try {
            Resources resources = activity.getResources();
            // getIdentifier returns 0 when the system dimension is missing.
            // getDimensionPixelSize(0) then throws, and the catch falls back to 20dp converted to
            // pixels.
            int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            return resources.getDimensionPixelSize(resourceId);
        } catch (Exception e) {
            e.printStackTrace();
            return DisplayUtils.dpToPx(activity, 20f);
        }
    }

    public static boolean hasNavigationBar(Context context) {
        //判断是否存在实体Menu键
        boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();

        //获得返回键是否存在
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

        //如果不存在Menu键和返回键，那么就可以说明存在虚拟导航键。
        return !hasMenuKey && !hasBackKey;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (sharePending) {
            // Cleared first so that the credit below runs once per share, however many later
            // resumes follow.
            sharePending = false;
            // Today counts as punched in, so the ensure button refuses a second share.
            lastPunchin = (int) (System.currentTimeMillis() / 1000L);
            //以当天日期加punchin作为key
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            String newDay = simpleDateFormat.format(new Date(System.currentTimeMillis()));
            // The key joins today's date and "punchin", giving one key per day.
            UserSession.getInstance().addDrops(newDay + "punchin", "punchin", ApiConfig.pointsForDuration(punchinCount));
            AppPreferences.getInstance().setPunchinLastDay(newDay);

            TextView bottom = findViewById(R.id.base_bottom);
            bottom.setText(String.format(bottom.getResources().getString(R.string.sign_in_today_already_earn), punchinCount, ApiConfig.pointsForDuration(punchinCount)));

            UserSession.getInstance().fetchUserInfo(null);
            // Saving the day count lets a later bindStats, on a day whose last punch-in is today,
            // show this count instead of the server's.
            AppPreferences.getInstance().setActivePunchinDay(punchinCount);
        }
    }

    private void setChromeVisible(boolean visible) {
        signInFragment.setControlsVisible(visible);
        hornorFragment.setDownloadVisible(visible);

        if (!visible) {
            // INVISIBLE rather than GONE keeps the layout unchanged, so the capture matches the
            // on-screen arrangement.
            findViewById(R.id.base_menu_item).setVisibility(View.INVISIBLE);
            findViewById(R.id.iv_qrcode_selector).setVisibility(View.INVISIBLE);
            firstIndicator.setVisibility(View.INVISIBLE);
            secondIndicator.setVisibility(View.INVISIBLE);
            findViewById(R.id.base_cancel).setVisibility(View.INVISIBLE);
            findViewById(R.id.base_bottom).setVisibility(View.INVISIBLE);
            findViewById(R.id.base_ensure).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.iv_qrcode).setVisibility(View.INVISIBLE);
            findViewById(R.id.iv_qrcode_selector).setVisibility(View.VISIBLE);
            findViewById(R.id.base_menu_item).setVisibility(View.VISIBLE);
            firstIndicator.setVisibility(View.VISIBLE);
            secondIndicator.setVisibility(View.VISIBLE);
            findViewById(R.id.base_cancel).setVisibility(View.VISIBLE);
            findViewById(R.id.base_bottom).setVisibility(View.VISIBLE);
            findViewById(R.id.base_ensure).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 136 is the request code PunchinHornorFragment uses. Only the first result is checked,
        // which is READ_EXTERNAL_STORAGE because the fragment lists it first.
        if (requestCode == 136) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                continuePunchin();
            } else {
                showToast(R.string.store_permission_deny);
            }
        }
    }

    public void continuePunchin() {
        // Same as the ensure path except that savePic is true, so the capture is saved by the
        // sign-in fragment rather than shared.
        if (qrcodeSelector.isChecked()) {
            submitPunchin(true, true);
        } else {
            submitPunchin(true, false);
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the Umeng share API held for this activity before the activity itself is torn
        // down.
        UMShareAPI.get(this).release();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Leaves through finish and the slide-out animation, as the cancel button does, without
        // calling super.
        finish();
        overridePendingTransition(0, R.anim.activity_bottom_out);
    }
}
