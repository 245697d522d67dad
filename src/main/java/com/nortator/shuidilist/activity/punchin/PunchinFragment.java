/*
 * Shows a daily check-in card with a poem in Chinese and English, a background picture, the user's
 * nickname, an active-day count and today's date. onCreateView inflates the layout and wires the
 * click handlers; onActivityCreated then starts a background task that loads up to 16 random poems
 * and all check-in images from the database and picks one of each at random. Taps on the refresh
 * control and on the poem text step through these lists in a cycle, and a poem tap can also reload
 * every poem in the background. The package-private methods read views from rootView, so
 * onCreateView must have run before any of them is called.
 */
package com.nortator.shuidilist.activity.punchin;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nortator.base.dialog.BaseFragment;
import com.nortator.base.util.AppInfoUtils;
import com.nortator.base.util.DbUtils;
import com.nortator.base.util.SpanUtils;
import com.nortator.shuidilist.ApiConfig;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.database.UserSession;
import com.nortator.shuidilist.database.person.PunchinResource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class PunchinFragment extends BaseFragment implements View.OnClickListener {

    private View rootView;
    private TextView poemView;
    private AppCompatImageView imageView;

    private AsyncTask<Object, Void, Void> imageTask;
    private AsyncTask<Object, Void, Void> poemTask;

    /**
     * Both lists start empty so the click handlers see size 0 before loading ends; background
     * tasks replace them whole rather than adding to them.
     */
    private List<PunchinResource> poems = new ArrayList<>();
    private List<PunchinResource> imageResources = new ArrayList<>();
    /**
     * One options object is shared by every ImageLoader call in this fragment.
     */
    private DisplayImageOptions displayOptions =
            new DisplayImageOptions.Builder().build();
    /**
     * Positions of the poem and image now on screen; onClick advances them and wraps them back to
     * zero.
     */
    private int poemIndex;
    private int imageIndex;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.item_sign_in_daily, container, false);
        initViews();
        return rootView;
    }

    @SuppressLint("StaticFieldLeak")
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A task runs only once, so a new one is built unless the field holds one not yet run.
        // This method runs again when the view is recreated, without onDestroy in between.
        if (null == imageTask || AsyncTask.Status.PENDING != imageTask.getStatus()) {
            imageTask = new AsyncTask<Object, Void, Void>() {

                @Override
                protected Void doInBackground(Object... params) {
                    // RANDOM() ordering with a limit of 16 gives a different sample of poetry rows
                    // on each load, while every punchin_img row is loaded. Both assignments run
                    // off the main thread.
                    poems = DbUtils.findAllWhereOrderedLimit(PunchinResource.class, "Type=?",
                            new Object[]{"poetry"}, "RANDOM()", 16);
                    imageResources = DbUtils.findAllWhere(PunchinResource.class, "Type=?",
                            new Object[]{"punchin_img"});
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // One random value picks from both lists, so the two positions are
                    // proportional: 0.5 with 16 poems and 10 images gives poemIndex 8 and
                    // imageIndex 5. Math.random is below 1, so the truncated index stays below the
                    // size.
                    double random = Math.random();
                    if (poems.size() > 0) {
                        poemIndex = (int) (poems.size() * random);
                        // The second argument is the length of the Chinese part, so the style
                        // split falls at the end of the Chinese line, just before the newline.
                        CharSequence signInWords = SpanUtils.styleSplitText(
                                poems.get(poemIndex).getChinese() + "\n"
                                        + poems.get(poemIndex).getEnglish(),
                                poems.get(poemIndex).getChinese().length());
                        poemView.setText(signInWords);
                    }
                    if (imageResources.size() > 0) {
                        imageIndex = (int) (random * imageResources.size());
                        try {
                            // A local copy in shuidi_daily_punchin on external storage, named by
                            // the resource's image url, is used when it exists and storage
                            // permission is held. Otherwise the image is loaded from the address
                            // that ApiConfig.punchinImageUrl builds.
                            File sdFile = new File(Environment.getExternalStorageDirectory() + "/shuidi_daily_punchin",
                                    imageResources.get(imageIndex).getImageUrl());
                            if (sdFile.exists() && AppInfoUtils.hasPermission(getActivity(),
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                imageView.setImageURI(Uri.fromFile(sdFile));
                            } else {
                                ImageLoader.getInstance().displayImage(
                                        ApiConfig.punchinImageUrl(imageResources.get(imageIndex).getImageUrl()),
                                        imageView, displayOptions);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
        }
        // The thread-pool executor lets this task run alongside other AsyncTasks instead of
        // waiting in the default serial queue.
        imageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void initViews() {
        poemView = rootView.findViewById(R.id.base_tip);
        imageView = rootView.findViewById(R.id.adapter_image);
        rootView.findViewById(R.id.base_refresh).setOnClickListener(this);
        poemView.setOnClickListener(this);
        rootView.findViewById(R.id.base_center).setOnClickListener(this);
        rootView.findViewById(R.id.base_bar).setOnClickListener(this);
    }

    void bindSignInInfo(JSONObject jsonObject) {
        // An active_days value of 0 is shown as 1, so the first day reads as day one.
        int activeDays = jsonObject.getInteger("active_days");
        if (activeDays == 0) {
            activeDays = 1;
        }
        TextView signInInfoView = rootView.findViewById(R.id.base_end);
        signInInfoView.setText(String.format(signInInfoView.getResources().getString(R.string.sign_in_day), activeDays));
        EditText nicknameView = rootView.findViewById(R.id.base_text);
        nicknameView.setText(UserSession.getInstance().getNickname());
        AppCompatTextView calendarDate = rootView.findViewById(R.id.dialog_calendar_date);
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        calendar.setTimeInMillis(System.currentTimeMillis());
        String year = calendar.get(Calendar.YEAR) + "";
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        String month = PunchinDateFormatter.formatMonth(calendar.get(Calendar.MONTH));
        String week = PunchinDateFormatter.formatDay(day);
        // The date takes three lines: year, then month, then the day number, two spaces and the
        // text from formatDay.
        String splitDate = year + "\n" + month + "\n" + day + "  " + week;
        // styleMultiSize receives the lengths of the first three parts. A four-digit year gives 4,
        // and day 7 gives 1 while day 23 gives 2.
        CharSequence styleDate = SpanUtils.styleMultiSize(splitDate, year.length(), month.length(), (day + "").length());
        calendarDate.setText(styleDate);
    }

    @SuppressLint("StaticFieldLeak")
    @Override
    public void onClick(View v) {
        if (R.id.base_refresh == v.getId()) {
            // With no images loaded there is nothing to step to, and get would throw, so the tap
            // is ignored.
            if (imageResources.size() == 0) {
                return;
            }
            // Cycles through the images: with 3 images, index 2 goes back to 0.
            if (imageIndex == imageResources.size() - 1) {
                imageIndex = 0;
            } else {
                imageIndex = imageIndex + 1;
            }
            // The image is chosen the same way as in onPostExecute: a local copy when present and
            // permitted, otherwise the server address.
            File file = new File(Environment.getExternalStorageDirectory() + "/shuidi_daily_punchin",
                    imageResources.get(imageIndex).getImageUrl());
            try {
                if (file.exists() && AppInfoUtils.hasPermission(getActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    imageView.setImageURI(Uri.fromFile(file));
                } else {
                    ImageLoader.getInstance().displayImage(
                            ApiConfig.punchinImageUrl(imageResources.get(imageIndex).getImageUrl()),
                            imageView, displayOptions);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (R.id.base_tip == v.getId()) {
            // The same wrap-around step for poems; the display below is guarded separately by the
            // size check.
            if (poemIndex == poems.size() - 1) {
                poemIndex = 0;
            } else {
                poemIndex = poemIndex + 1;
            }
            if (poems.size() > 0) {
                CharSequence signInWords = SpanUtils.styleSplitText(
                        poems.get(poemIndex).getChinese() + "\n"
                                + poems.get(poemIndex).getEnglish(),
                        poems.get(poemIndex).getChinese().length());
                poemView.setText(signInWords);
            }
            // While at most 30 poems are held (the first load brings at most 16), a poem tap also
            // loads every poetry row. The task's onPostExecute picks a random start in the full
            // list, and once more than 30 are held the reload stops.
            if (poems.size() <= 30) {
                // A finished task cannot run again, so the next tap builds a new one.
                if (null == poemTask || AsyncTask.Status.FINISHED == poemTask.getStatus()) {
                    poemTask = new AsyncTask<Object, Void, Void>() {

                        @Override
                        protected Void doInBackground(Object... params) {
                            poems = DbUtils.findAllWhere(PunchinResource.class, "Type=?",
                                    new Object[]{"poetry"});
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            // nextInt needs a positive bound
                            if (poems.size() > 0) {
                                poemIndex = new Random().nextInt(poems.size());
                            }
                        }
                    };
                }
                // AsyncTask.execute throws on a task that is already running, so a tap during a
                // reload leaves it alone.
                if (null != poemTask && AsyncTask.Status.RUNNING == poemTask.getStatus()) {
                    return;
                }
                poemTask.execute(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else if (R.id.base_center == v.getId()) {
            // Opens the system picker for any image type; request code 155 is matched in
            // onActivityResult.
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, 155);
        } else if (R.id.base_bar == v.getId()) {
            // Continuing needs write-storage permission. If the user has already refused once,
            // only a toast is shown; otherwise read and write permission are requested with
            // request code 136.
            if (!AppInfoUtils.hasPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    showToast(R.string.store_permission_deny);
                } else {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            136);
                }
            } else {
                // With permission held, the work is handed to the host only when it is a
                // PunchinInActivity.
                if (null != getActivity() && getActivity() instanceof PunchinInActivity) {
                    ((PunchinInActivity) getActivity()).continuePunchin();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the picker result; a null intent returns early, and otherwise the picked URI
        // replaces the background picture.
        if (requestCode == 155) {
            if (null == data) {
                return;
            }
            try {
                Uri uri = data.getData();
                // CENTER_CROP is set only for user-picked pictures, so they fill the view whatever
                // their shape.
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                ImageLoader.getInstance().displayImage(uri.toString(), imageView, displayOptions);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    void saveBitmap(Bitmap bitmap) {
        // Each save writes a new file in the external storage root, named by the current
        // milliseconds followed by Punchin.png. The PNG format is lossless, so the quality value
        // of 100 has no effect.
        File file = new File(Environment.getExternalStorageDirectory(), System.currentTimeMillis() + "Punchin.png");
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            // On a write error the method returns before the scan broadcast and the success toast.
            return;
        }
        if (null != getActivity()) {
            // The media-scanner broadcast makes the new file show in the gallery. It is skipped
            // when the fragment is no longer attached.
            getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(file.getAbsolutePath()))));
            showToast(R.string.saveto_album_success);
        }
    }

    @Override
    public void onDestroy() {
        // Cancelled tasks get onCancelled instead of onPostExecute, so no view is touched after
        // destroy. The fields are cleared so that a later call builds new tasks.
        if (null != poemTask && !poemTask.isCancelled()) {
            poemTask.cancel(true);
            poemTask = null;
        }
        if (null != imageTask && !imageTask.isCancelled()) {
            imageTask.cancel(true);
            imageTask = null;
        }
        super.onDestroy();
    }

    void clearNicknameFocus() {
        // Deselects the nickname field and moves focus to another view, so the edit field loses
        // focus.
        rootView.findViewById(R.id.base_text).setSelected(false);
        rootView.findViewById(R.id.base_shadow).requestFocus();
    }

    void setControlsVisible(boolean visible) {
        // INVISIBLE hides the three controls but keeps their layout space, so nothing else moves
        // when they are hidden or shown again.
        if (!visible) {
            rootView.findViewById(R.id.base_center).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.base_refresh).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.base_bar).setVisibility(View.INVISIBLE);
        } else {
            rootView.findViewById(R.id.base_center).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.base_refresh).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.base_bar).setVisibility(View.VISIBLE);
        }
    }
}
