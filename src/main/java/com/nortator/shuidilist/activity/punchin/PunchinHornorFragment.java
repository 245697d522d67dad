/*
 * Shows the achievement page of the punch-in pager: the user's avatar and nickname, a poster
 * picked at random from stored achievement images, and honour statistics. The hosting activity
 * pushes those statistics in through bindHornorStats and hides the download button through
 * setDownloadVisible. The poster comes from an AsyncTask that reads the database off the main
 * thread and then displays one image on the main thread. The download button either asks for
 * storage permission or hands control back to PunchinInActivity.continuePunchin.
 */
package com.nortator.shuidilist.activity.punchin;

import android.Manifest;
import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nortator.base.dialog.BaseFragment;
import com.nortator.base.util.AppInfoUtils;
import com.nortator.base.util.DbUtils;
import com.nortator.base.util.SpanUtils;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.database.UserSession;
import com.nortator.shuidilist.database.person.PunchinResource;
import com.nortator.shuidilist.widget.CircleImage;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PunchinHornorFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Kept from onCreateView because bindHornorStats and setDownloadVisible look their views up
     * through it. They must not be called before the view has been created.
     */
    private View rootView;

    private AppCompatImageView posterView;

    private List<PunchinResource> resources = new ArrayList<>();
    /**
     * Index into resources of the poster currently shown. It is set only in showPoster.
     */
    private int randomIndex;
    private AsyncTask<Object, Void, Void> loadTask;

    private DisplayImageOptions imageOptions = new DisplayImageOptions.Builder().build();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.item_sign_in_hornor, container, false);

        posterView = rootView.findViewById(R.id.base_poster);
        CircleImage avatarView = rootView.findViewById(R.id.base_start);

        String url = UserSession.getInstance().getAvatar();
        ImageLoader.getInstance().displayImage(url, avatarView);

        TextView userName = rootView.findViewById(R.id.nick_name);
        userName.setText(UserSession.getInstance().getNickname());

        rootView.findViewById(R.id.achive_download).setOnClickListener(this);

        return rootView;
    }

    @Override
    @SuppressLint("StaticFieldLeak")
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A task runs only once: a new one is built unless the field holds one not yet run, as
        // this method runs again when the view is recreated without onDestroy in between.
        if (loadTask == null || loadTask.getStatus() != AsyncTask.Status.PENDING) {
            loadTask = new AsyncTask<Object, Void, Void>() {
                @Override
                protected Void doInBackground(Object[] params) {
                    loadResources(params);
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    showPoster(aVoid);
                }

                protected void loadResources(Object[] params) {
                    //从数据库中加载成就图片资源
                    resources = DbUtils.findAllWhere(PunchinResource.class, "Type=?", new Object[]{"achieve_img"});
                }

                protected void showPoster(Void aVoid) {
                    double ran = Math.random();
                    // With no stored rows, the poster view is left as it was.
                    if (resources.size() > 0) {
                        // Math.random is in [0, 1), so the index runs from 0 to size - 1. For
                        // example, 3 rows and a random value of 0.7 give index 2.
                        randomIndex = (int) ((ran) * resources.size());

                        //本地有图片且有存储权限时从本地加载，否则从网络加载
                        File file = new File(Environment.getExternalStorageDirectory() + "/shuidi_achieve_punchin", resources.get(randomIndex).getImageUrl());
                        // The local copy is used only when the file exists and write-storage
                        // permission is held. In every other case the same image name is fetched
                        // over the network.
                        if (file.exists() && AppInfoUtils.hasPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            posterView.setImageURI(Uri.fromFile(file));
                        } else {
                            String baseUrl = "https://images.example/droplist/tmp/Archivement/";
                            ImageLoader.getInstance().displayImage(baseUrl + resources.get(randomIndex).getImageUrl(), posterView, imageOptions);
                        }
                    }
                }
            };
        }
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    void bindHornorStats(JSONObject data) {
        // Each key is read as an Integer and unboxed to int, so every key, last_punchin included,
        // must be present in the data.
        int rank = data.getInteger("score_rank");
        int incomes = data.getInteger("incomes");
        int todos = data.getInteger("todos");
        int finished = data.getInteger("finished");
        int activeDays = data.getInteger("active_days");
        // A count of zero active days is shown as one day.
        if (activeDays == 0) {
            activeDays = 1;
        }
        int lastPunchin = data.getInteger("last_punchin");

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String newDay = simpleDateFormat.format(new Date(System.currentTimeMillis()));
        String latestDay = simpleDateFormat.format(new Date((long) lastPunchin * 1000L));

        TextView tip = rootView.findViewById(R.id.dialog_delete_this);
        tip.setText(String.format(getResources().getString(R.string.sign_in_rank), rank));

        TextView topText = rootView.findViewById(R.id.dialog_top);
        String completeText = getResources().getString(R.string.sign_in_hornor_complete);
        // The split index is the first newline in the unformatted template. It lines up with the
        // formatted text only while no placeholder comes before that newline. If there is no
        // newline, indexOf returns -1.
        int key = completeText.indexOf("\n");
        topText.setText(SpanUtils.smallBigSplit(String.format(completeText, finished), key));

        TextView leftText = rootView.findViewById(R.id.dialog_left);
        String planText = getResources().getString(R.string.sign_in_hornor_plan);
        int leftKey = planText.indexOf("\n");
        leftText.setText(SpanUtils.smallBigSplit(String.format(planText, todos), leftKey));

        TextView rightText = rootView.findViewById(R.id.dialog_right);
        String priceText = getResources().getString(R.string.sign_in_hornor_get_drops);
        int rightKey = priceText.indexOf("\n");
        rightText.setText(SpanUtils.smallBigSplit(String.format(priceText, incomes), rightKey));

        TextView dayText = rootView.findViewById(R.id.dialog_delete_fromthis);
        String daysText = String.format(getResources().getString(R.string.sign_in_hornor_day), activeDays);
        // Here the index is taken after formatting, and one is added so the split falls just past
        // the 天 character. If that character is missing, -1 + 1 gives 0.
        int dayKey = daysText.indexOf("天");
        dayText.setText(SpanUtils.bigSmallSplit(daysText, dayKey + 1));
    }

    @Override
    public void onClick(View view) {
        if (R.id.achive_download == view.getId()) {
            // Without write permission, a user who has already declined gets a toast, while the
            // first request asks for both read and write. The result for request code 136 is
            // handled by PunchinInActivity.onRequestPermissionsResult.
            if (!AppInfoUtils.hasPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    showToast(R.string.store_permission_deny);
                } else {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 136);
                }
            } else {
                // With permission held, the activity's continuePunchin captures the screen and
                // saves it instead of sharing it.
                if (getActivity() != null && getActivity() instanceof PunchinInActivity) {
                    ((PunchinInActivity) getActivity()).continuePunchin();
                }
            }
        }
    }

    void setDownloadVisible(boolean visible) {
        // INVISIBLE keeps the button's space in the layout, so hiding it for a screenshot does not
        // move the rest of the page.
        if (!visible) {
            rootView.findViewById(R.id.achive_download).setVisibility(View.INVISIBLE);
        } else {
            rootView.findViewById(R.id.achive_download).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (loadTask != null && !loadTask.isCancelled()) {
            // cancel(true) interrupts the background database read if it is still running.
            // Clearing the field makes the next onActivityCreated build a fresh task.
            loadTask.cancel(true);
            loadTask = null;
        }
    }
}
