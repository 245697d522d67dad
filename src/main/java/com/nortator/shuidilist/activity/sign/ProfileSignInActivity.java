/*
 * Runs a two-page daily sign-in screen. A pager shows a daily card (a poem and a sign-in image)
 * and an honor page (a poster and the user's statistics). loadData fills the image and poem lists
 * from the local database on a background task, and at the same time fetches statistics from the
 * server; showStats then sets lastPunchinTime. The confirm button hides the on-screen controls,
 * captures the window and either shares it to WeChat Moments or saves it. The sharing flag is set
 * before the share starts, cleared by onError and onCancel, and checked in onResume, which is
 * where a successful sign-in is actually recorded.
 */
package com.nortator.shuidilist.activity.sign;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.finalteam.okhttpfinal.HttpRequest;
import cn.finalteam.okhttpfinal.RequestParams;

import com.alibaba.fastjson.JSONObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nortator.base.activity.BaseActivity;
import com.nortator.base.callback.JsonRequestCallback;
import com.nortator.base.util.DbUtils;
import com.nortator.base.util.LogUtils;
import com.nortator.base.util.PermissionUtils;
import com.nortator.base.util.PreferenceUtils;
import com.nortator.base.util.SpanUtils;
import com.nortator.shuidilist.ApiConfig;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.database.DatabaseManager;
import com.nortator.shuidilist.database.person.PunchinResource;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * 签到主页面
 */
public class ProfileSignInActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Confirm button; onPageSelected switches its label between the daily and honor texts, and a
     * click on it starts the capture-and-share flow in onClick.
     */
    private Button            ensureButton;

    private ViewPager         pager;
    /**
     * Kept as a field because captureAndDeliver calls its saveImage when a capture is in direct
     * (save) mode.
     */
    private DailyPage         dailyAdapter;
    private HonorPage         honorAdapter;

    private View              indicatorFirst;
    private View              indicatorSecond;
    /**
     * Replaced wholesale by background tasks; the first load takes at most 16 rows, and the reload
     * in onClick fetches every poetry row.
     */
    private List<PunchinResource> poetryList = new ArrayList<>(); // 古诗词列表
    private TextView          poetryView;
    private View              dailyView;
    private View              honorView;
    private AppCompatImageView punchinImage;
    private AppCompatImageView achievePoster;
    /**
     * Index of the poem on screen; tapping the poem advances it and wraps to 0 after the last
     * entry.
     */
    private int                 poetryIndex;
    private int               punchinImageIndex;
    private int               achieveImageIndex;
    /**
     * The order pages are added in fixes the pager positions: 0 is the daily page and 1 is the
     * honor page, matching the checks in onPageSelected.
     */
    private List<Page>       pages            = new ArrayList<>();
    /**
     * True from just before share() until onResume, onError or onCancel clears it; onResume
     * records the sign-in only while it is still true.
     */
    private boolean          sharing          = false;
    private List<PunchinResource> punchinImages    = new ArrayList<>();
    private List<PunchinResource> achieveImages    = new ArrayList<>();
    private DisplayImageOptions displayOptions;
    /**
     * Server count of active_punchins plus one, i.e. the day number this sign-in would make;
     * showStats may replace it with the stored count.
     */
    private int               punchinDays;

    /**
     * Read at confirm time and after the permission grant to choose whether the capture includes
     * the QR code view.
     */
    CheckBox qrCodeCheckBox;

    /**
     * Seconds since the epoch; it is only ever compared as a local yyyy-MM-dd date string against
     * today.
     */
    private int               lastPunchinTime;  // 上次打卡时间

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so the screen enters with the slide-in-from-bottom
        // animation.
        overridePendingTransition(R.anim.activity_bottom_in, 0);
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which the next line calls.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_sign_in);
        // 初始化展示配置
        displayOptions = new DisplayImageOptions.Builder().build();
        // Views must exist before loadData, because its callbacks write into poetryView, the image
        // views and the statistics text views.
        initViews();
        loadData();
    }

    private void loadData() {
        new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... params) {
                // 从数据库查询出古诗词内容
                poetryList = DbUtils.findWithLimit(PunchinResource.class, "Type=?", new Object[]{"poetry"}, null, 16);
                punchinImages = DbUtils.find(PunchinResource.class, "Type=?", new Object[]{"punchin_img"});
                achieveImages = DbUtils.find(PunchinResource.class, "Type=?", new Object[]{"achieve_img"});
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // One random fraction in [0,1) picks the index for all three lists; floor(size ×
                // r) always lies in 0..size-1, e.g. size 16 and r 0.5 give index 8.
                double ranFloat = Math.random();
                if (poetryList.size() > 0){
                    poetryIndex = (int) (poetryList.size() * ranFloat);
                    StringBuilder poetryBuilder = new StringBuilder(poetryList.get(poetryIndex).getChinese());
                    poetryBuilder.append("\n");
                    poetryBuilder.append(poetryList.get(poetryIndex).getEnglish());
                    // The length of the Chinese text is passed so formatPoetry can style the
                    // Chinese part apart from the English line after the newline.
                    CharSequence content = SpanUtils.formatPoetry(poetryBuilder.toString(), poetryList.get(poetryIndex).getChinese().length());
                    poetryView.setText(content);
                }

                // 打卡图片
                if (punchinImages.size() > 0){
                    punchinImageIndex = (int) (punchinImages.size() * ranFloat);
                    // A cached copy under external storage is used only if the file exists and
                    // storage permission is held; otherwise the image is loaded from the server
                    // through ImageLoader.
                    File file = new File(Environment.getExternalStorageDirectory()
                            + "/shuidi_daily_punchin", punchinImages.get(punchinImageIndex).getImageUrl());
                    if (file.exists()
                            && PermissionUtils.hasPermission(ProfileSignInActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        Uri uri = Uri.fromFile(file);
                        punchinImage.setImageURI(uri);
                    } else {
                        ImageLoader.getInstance().displayImage(ApiConfig.getPunchinImageUrl(punchinImages.get(punchinImageIndex).getImageUrl()),
                                punchinImage, displayOptions);
                    }
                }

                // 成就海报
                if (achieveImages.size() > 0){
                    achieveImageIndex = (int) (achieveImages.size() * ranFloat);
                    File file = new File(Environment.getExternalStorageDirectory()
                            + "/shuidi_achieve_punchin", achieveImages.get(achieveImageIndex).getImageUrl());
                    if (file.exists()
                            && PermissionUtils.hasPermission(ProfileSignInActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        Uri uri = Uri.fromFile(file);
                        achievePoster.setImageURI(uri);
                    } else {
                        // The poster URL is a fixed base path plus the resource's file name.
                        StringBuilder url = new StringBuilder("https://img.example/tmp/Archivement/");
                        url.append(achieveImages.get(achieveImageIndex).getImageUrl());
                        ImageLoader.getInstance().displayImage(url.toString(), achievePoster, displayOptions);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // This request runs while the database task may still be running; showStats does not read
        // the resource lists, so the order they finish in does not matter.
        RequestParams params =  ApiConfig.getRequestParams(this);
        HttpRequest.get(ApiConfig.URL_USER_STATS, params, new JsonRequestCallback("获取用户统计信息") {
            @Override
            public void onJsonResponse(JSONObject jsonObject) {
                // Only a successful response updates the screen; on failure the statistics views
                // keep their layout defaults and onFinish does nothing.
                if (ApiConfig.isSuccess(jsonObject)){
                    JSONObject jsonData = jsonObject.getJSONObject("data");

                    showStats(jsonData);
                }
            }

            @Override
            public void onFinish() {

            }
        });
    }

    /**
     * 展示用户统计数据
     * @param jsonData  用户信息
     */
    private void showStats(JSONObject jsonData){
        // Each key read here must be present, because getInteger returns an Integer that is
        // unboxed into an int. For example, active_punchins 4 gives punchinDays 5.
        punchinDays = jsonData.getInteger("active_punchins") + 1;
        int scoreRank = jsonData.getInteger("score_rank");
        int incomes = jsonData.getInteger("incomes");
        int todos = jsonData.getInteger("todos");
        int finished = jsonData.getInteger("finished");
        int daily = jsonData.getInteger("active_days");
        lastPunchinTime = jsonData.getInteger("last_punchin");

        TextView tipView = (TextView) findViewById(R.id.base_bottom);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String today = formatter.format(new Date(System.currentTimeMillis()));
        // The 1000L factor makes the multiplication long; about 1.7 billion seconds times 1000
        // would overflow an int.
        String punchinString = formatter.format(new Date(lastPunchinTime * 1000L));
        // Equal date strings in the default time zone mean the user has already signed in today,
        // so the "already earned" text is shown instead of the offer.
        if (today.equals(punchinString)){
            // onResume stores punchinDays after a share, so a nonzero stored value keeps the day
            // count shown here the same as the one that was rewarded.
            if (PreferenceUtils.getInstance().getPunchinDays() != 0){
                punchinDays = PreferenceUtils.getInstance().getPunchinDays();
            }
            tipView.setText(String.format(tipView.getResources().getString(R.string.sign_in_today_already_earn),
                    punchinDays, ApiConfig.getPunchinReward(punchinDays)));
        } else {
            tipView.setText(String.format(tipView.getResources().getString(R.string.sign_in_days),
                    punchinDays, ApiConfig.getPunchinReward(punchinDays)));
        }

        // 流程日报展示
        TextView punchinTimes = (TextView) dailyView.findViewById(R.id.base_end);
        punchinTimes.setText(String.format(punchinTimes.getResources()
                .getString(R.string.sign_in_day), daily));

        // 荣誉页展示
        TextView rankView = (TextView) findViewById(R.id.dialog_delete_this);
        rankView.setText(String.format(getResources().getString(R.string.sign_in_rank), scoreRank));

        TextView finishTask = (TextView) findViewById(R.id.dialog_top);
        String finishedFormat = getResources().getString(R.string.sign_in_hornor_complete);
        // The position of the newline tells formatTwoLine where the first line ends; it is -1 if
        // the string has no newline.
        int finishedIndex = finishedFormat.indexOf("\n");
        finishTask.setText(SpanUtils.formatTwoLine(String.format(finishedFormat, finished), finishedIndex));

        TextView planTask = (TextView) findViewById(R.id.dialog_left);
        String planFormat = getResources().getString(R.string.sign_in_hornor_plan);
        int planIndex = planFormat.indexOf("\n");
        planTask.setText(SpanUtils.formatTwoLine(String.format(planFormat, todos), planIndex));

        TextView store = (TextView) findViewById(R.id.dialog_right);
        String storeFormat = getResources().getString(R.string.sign_in_hornor_get_drops);
        int storeIndex = storeFormat.indexOf("\n");
        store.setText(SpanUtils.formatTwoLine(String.format(storeFormat, incomes), storeIndex));

        TextView insist = (TextView) findViewById(R.id.dialog_delete_fromthis);
        String fromTiemString = String.format(getResources().getString(R.string.sign_in_hornor_day), daily);
        // end is the index just after the first "天"; if there is none, indexOf returns -1 and end
        // becomes 0.
        int end = fromTiemString.indexOf("天") + 1;
        insist.setText(SpanUtils.formatDayCount(fromTiemString, end));
    }

    private void initViews() {
        pager = (ViewPager) findViewById(R.id.base_pager);
        // The pages are inflated with the pager as parent so its layout params apply, but they are
        // not attached; the page adapter adds them to the pager itself.
        dailyView = LayoutInflater.from(this).inflate(R.layout.item_sign_in_daily, pager, false);
        honorView = LayoutInflater.from(this).inflate(R.layout.item_sign_in_hornor, pager, false);
        ensureButton = (Button) findViewById(R.id.base_ensure);
        qrCodeCheckBox = (CheckBox) findViewById(R.id.iv_qrcode_selector);
        indicatorFirst = findViewById(R.id.base_tip);
        indicatorSecond = findViewById(R.id.base_time);

        // This view uses the id base_tip, the same id as indicatorFirst; only poetryView gets a
        // click listener, so the base_tip branch in onClick is reached from the poem.
        poetryView = (TextView) dailyView.findViewById(R.id.base_tip);
        punchinImage = (AppCompatImageView) dailyView.findViewById(R.id.adapter_image);
        achievePoster = (AppCompatImageView) honorView.findViewById(R.id.base_poster);
        qrCodeCheckBox.setOnClickListener(this);
        ensureButton.setOnClickListener(this);
        findViewById(R.id.base_cancel).setOnClickListener(this);
        dailyView.findViewById(R.id.base_refresh).setOnClickListener(this);
        poetryView.setOnClickListener(this);
        findViewById(R.id.base_cancel).setOnClickListener(this);
        // Runs last because the pages wrap dailyView and honorView, which must already be
        // inflated.
        setupPager(pager);
    }

    private void setupPager(ViewPager pager) {
        dailyAdapter = new DailyPage(this, dailyView);
        honorAdapter = new HonorPage(this, honorView);
        PageAdapter adapter = new PageAdapter(this);
        pages.add(dailyAdapter);
        pages.add(honorAdapter);
        adapter.setPages(pages);
        pager.setAdapter(adapter);
        pager.setCurrentItem(0);
        // Only onPageSelected does any work; it swaps the black and gray indicator dots and the
        // confirm button label.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    indicatorFirst.setBackgroundResource(R.drawable.shape_circle_black_indicator);
                    indicatorSecond.setBackgroundResource(R.drawable.shape_circle_gray_indicator);
                    ensureButton.setText(R.string.sign_in_ri_tie);
                }
                if (position == 1) {
                    indicatorSecond.setBackgroundResource(R.drawable.shape_circle_black_indicator);
                    indicatorFirst.setBackgroundResource(R.drawable.shape_circle_gray_indicator);
                    ensureButton.setText(R.string.sign_in_hornor);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        // Cycles forward through the sign-in images and wraps around, e.g. with 3 images index 2
        // goes to 0; the cached-file-or-server choice is the same as in loadData.
        if (R.id.base_refresh == v.getId()){
            // 切换打卡图片
            if (punchinImages.size() != 0){
                if (punchinImageIndex == (punchinImages.size() - 1)){
                    punchinImageIndex = 0;
                } else {
                    punchinImageIndex ++;
                }

                File file = new File(Environment.getExternalStorageDirectory()
                        + "/shuidi_daily_punchin", punchinImages.get(punchinImageIndex).getImageUrl());
                if (file.exists()
                        && PermissionUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Uri uri = Uri.fromFile(file);
                    punchinImage.setImageURI(uri);
                } else {
                    ImageLoader.getInstance().displayImage(ApiConfig.getPunchinImageUrl(punchinImages.get(punchinImageIndex).getImageUrl()),
                            punchinImage, displayOptions);
                }
            }

        } else if (R.id.base_cancel == v.getId()){
            // The exit animation is set right after finish so the screen slides out to the bottom;
            // return skips the confirm check below.
            finish();
            overridePendingTransition(0, R.anim.activity_bottom_out);
            return;
        } else if (R.id.base_tip == v.getId()){
            // 加载古诗词内容
            if (poetryIndex == (poetryList.size() - 1)){
                poetryIndex = 0;
            } else {
                poetryIndex ++;
            }
            if (poetryList.size() > 0){
                StringBuilder poetryBuilder = new StringBuilder(poetryList.get(poetryIndex).getChinese());
                poetryBuilder.append("\n");
                poetryBuilder.append(poetryList.get(poetryIndex).getEnglish());
                CharSequence content = SpanUtils.formatPoetry(poetryBuilder.toString(),
                        poetryList.get(poetryIndex).getChinese().length());
                poetryView.setText(content);
            }

            // 检查是否需要获取新的古诗词数据
            if (poetryList.size() <= 30){
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... voids) {
                        poetryList = DbUtils.find(PunchinResource.class, "Type=?", new Object[]{"poetry"});
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        if (poetryList.size() > 0) {
                            Random ranRandom = new Random();
                            poetryIndex = ranRandom.nextInt(poetryList.size());
                        }
                    }
                }.execute();
            }
        }

        if (R.id.base_ensure == v.getId()) {
            dailyView.findViewById(R.id.base_text).setSelected(false);
            dailyView.findViewById(R.id.base_shadow).requestFocus();

            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            String today = formatter.format(new Date(System.currentTimeMillis()));
            String punchinString = formatter.format(new Date(lastPunchinTime * 1000L));
            // A sign-in already made today only shows a toast; no capture or share happens.
            if (today.equals(punchinString)){
                showToast(R.string.punchined_tip);
            } else {
                if (qrCodeCheckBox.isChecked()) {
                    // false means share rather than save; the save path goes through
                    // captureAfterPermission.
                    captureScreenWithQrCode(false);
                } else {
                    captureScreen(false);
                }
            }
        }
    }

    /**
     * Both capture variants hide the controls first so they are left out of the bitmap, then share
     * captureAndDeliver.
     */
    private void captureScreen(boolean direct) {
        setChromeVisible(false);
        captureAndDeliver(direct);
    }

    private void captureScreenWithQrCode(boolean direct) {
        setChromeVisible(false);
        // Only this variant shows the QR code; setChromeVisible(true) hides it again after the
        // capture.
        findViewById(R.id.iv_qrcode).setVisibility(View.VISIBLE);
        captureAndDeliver(direct);
    }

    private void captureAndDeliver(boolean direct) {
        // The decor view covers the whole window, including the status bar area that is cropped
        // off below.
        View view = getWindow().getDecorView();
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache(true);

        // 截取当前窗口画面，去掉状态栏部分
        Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int top = frame.top;
        // The crop starts at the top of the visible frame, i.e. below the status bar, and keeps
        // the display width; e.g. a 1920-pixel display with top 72 keeps 1848 rows.
        Bitmap b = Bitmap.createBitmap(bitmap, 0, top, getWindowManager().getDefaultDisplay().getWidth(),
                getWindowManager().getDefaultDisplay().getHeight() - top);
        // The drawing cache is released once the cropped copy exists.
        view.setDrawingCacheEnabled(false);
        view.destroyDrawingCache();

        // Controls come back as soon as the bitmap is taken, before the share screen opens.
        setChromeVisible(true);
        // direct true saves the bitmap through the daily page; otherwise the same bitmap is shared
        // as both the image and its thumbnail.
        if (direct) {
            dailyAdapter.saveImage(b);
        } else {
            UMImage image = new UMImage(this, b);
            UMImage thumb = new UMImage(this, b);
            image.setThumb(thumb);
            // Set before share() starts, as a share that fails at once clears it.
            sharing = true;
            // Shares to WeChat Moments with empty text; shareListener handles the outcome.
            new ShareAction(this).withMedia(image)
                              .setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                              .withText("")
                              .setCallback(shareListener).share();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, but does its work only when returning from a share that has not
        // failed or been cancelled.
        if (sharing) {
            sharing = false;
            // 记录今日已打卡，确定按钮不再重复分享
            lastPunchinTime = (int) (System.currentTimeMillis() / 1000L);
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            String stringDate = formatter.format(new Date(System.currentTimeMillis()));
            // sharing is set as the share starts. Returning here with it still true records
            // today's reward, the punch-in date and the day count once. onError and onCancel clear
            // it so a failed or cancelled share records nothing.
            DatabaseManager.getInstance().addRecord(stringDate + "punchin", "punchin",
                    ApiConfig.getPunchinReward(punchinDays));

            // 记录今日已打卡
            PreferenceUtils.getInstance().setPunchinDate(stringDate);
            // The tip switches to the "already earned" text with the same day count and reward
            // that were recorded.
            TextView tipView = (TextView) findViewById(R.id.base_bottom);
            tipView.setText(String.format(tipView.getResources().getString(R.string.sign_in_today_already_earn),
                        punchinDays, ApiConfig.getPunchinReward(punchinDays)));

            // 保存打卡天数
            PreferenceUtils.getInstance().setPunchinDays(punchinDays);
        }
    }

    /**
     * onResult only shows a toast; the reward is recorded in onResume, and onError and onCancel
     * prevent that by clearing the flag.
     */
    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA platform) {}

        @Override
        public void onResult(SHARE_MEDIA platform) {
            showToast(R.string.punchin_success);
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            // Restores the controls and reports the failure; the throwable's message is logged
            // only when one is supplied.
            setChromeVisible(true);
            showToast(R.string.punchin_failed);
            sharing = false;
            if (t != null) {
                LogUtils.log("throw:" + t.getMessage());
            }
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            setChromeVisible(true);
            sharing = false;
        }
    };

    /**
     * true shows the controls and hides the QR code view; false hides the controls but leaves the
     * QR view as it is, so only captureScreenWithQrCode ever makes it visible.
     */
    private void setChromeVisible(boolean b) {
        if (!b) {
            honorView.findViewById(R.id.achive_download).setVisibility(View.INVISIBLE);
            dailyView.findViewById(R.id.base_center).setVisibility(View.INVISIBLE);
            dailyView.findViewById(R.id.base_refresh).setVisibility(View.INVISIBLE);
            dailyView.findViewById(R.id.base_bar).setVisibility(View.INVISIBLE);
            findViewById(R.id.base_menu_item).setVisibility(View.INVISIBLE);
            findViewById(R.id.iv_qrcode_selector).setVisibility(View.INVISIBLE);
            indicatorFirst.setVisibility(View.INVISIBLE);
            indicatorSecond.setVisibility(View.INVISIBLE);
            findViewById(R.id.base_cancel).setVisibility(View.INVISIBLE);
            findViewById(R.id.base_bottom).setVisibility(View.INVISIBLE);
            findViewById(R.id.base_ensure).setVisibility(View.INVISIBLE);
        } else {
            honorView.findViewById(R.id.achive_download).setVisibility(View.VISIBLE);
            findViewById(R.id.iv_qrcode).setVisibility(View.INVISIBLE);
            dailyView.findViewById(R.id.base_center).setVisibility(View.VISIBLE);
            dailyView.findViewById(R.id.base_refresh).setVisibility(View.VISIBLE);
            dailyView.findViewById(R.id.base_bar).setVisibility(View.VISIBLE);
            findViewById(R.id.iv_qrcode_selector).setVisibility(View.VISIBLE);
            findViewById(R.id.base_menu_item).setVisibility(View.VISIBLE);
            indicatorFirst.setVisibility(View.VISIBLE);
            indicatorSecond.setVisibility(View.VISIBLE);
            findViewById(R.id.base_cancel).setVisibility(View.VISIBLE);
            findViewById(R.id.base_bottom).setVisibility(View.VISIBLE);
            findViewById(R.id.base_ensure).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // For request code 136, a grant runs the capture-and-save path; a denial or an empty
        // result shows a toast.
        switch (requestCode){
            case 136:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    captureAfterPermission();
                } else {
                    showToast(R.string.store_permission_deny);
                }
                break;
        }
    }

    /**
     * 打卡图片下载
     * 授权后图片下载逻辑
     */
    public void captureAfterPermission(){
        // Same QR choice as the confirm button, but with direct set to true, so the capture is
        // saved instead of shared.
        if (qrCodeCheckBox.isChecked()) {
            captureScreenWithQrCode(true);
        } else {
            captureScreen(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request code 0x9b, the returned URI is shown center-cropped in the sign-in image
        // view; null data returns early, which also skips the super call.
        if (requestCode == 0x9b){
            if (data == null) {
                return;
            }
            // Any exception from the URI or the image load is caught and printed, so a bad result
            // leaves the current image in place.
            try {
                Uri uri = data.getData();
                punchinImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                ImageLoader.getInstance().displayImage(uri.toString(), punchinImage, displayOptions);
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // The share API instance is released before the activity is torn down.
        UMShareAPI.get(this).release();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back behaves like the cancel button, with the same slide-out-to-bottom animation.
        finish();
        overridePendingTransition(0, R.anim.activity_bottom_out);
    }
}
