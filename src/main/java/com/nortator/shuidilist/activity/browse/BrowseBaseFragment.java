/*
 * Shared logic for browsing a set of tasks outside the home list. It reuses HomeTaskFragment's
 * list handling but leaves loadHomeTasks empty. Before each change made from here (finish toggle,
 * delete, delay, task action, recording result, successful child activity), it calls
 * markTaskChanged, and for most of them markCalendarChanged, on AppPreferences, then delegates to
 * the parent. The ensure button opens an options dialog that subclasses fill in, and the cancel
 * button closes the activity. Sharing runs in three steps: pickShareTarget checks storage
 * permission and asks for a target, shareToPlatform checks that the app is installed and opens an
 * image dialog built from up to six tasks, and shareMedia sends the resulting file path on.
 */
package com.nortator.shuidilist.activity.browse;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.view.View;

import com.nortator.base.callback.IntListener;
import com.nortator.base.callback.ValueListener;
import com.nortator.base.util.AppInfoUtils;
import com.nortator.base.util.AppPreferences;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.activity.home.HomeTaskFragment;
import com.nortator.shuidilist.activity.home.RecordingResult;
import com.nortator.shuidilist.dialog.CustomOptionDialog;
import com.nortator.shuidilist.dialog.DeleteListDialog;
import com.nortator.shuidilist.dialog.ImageSaveDialog;
import com.nortator.shuidilist.database.index.MainTask;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 功能说明：数据浏览基类
 */
public class BrowseBaseFragment extends HomeTaskFragment implements IntListener {

    /**
     * Created on the first shareToPlatform call and reused after that for the install checks.
     */
    private UMShareAPI shareApi;

    @Override
    public void onFinishClick(MainTask task) {
        toggleFinished(task);
    }

    @Override
    public void onDeleteClick(MainTask task) {
        deleteTask(task);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.base_cancel).setOnClickListener(this);
        view.findViewById(R.id.base_ensure).setOnClickListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_browse_view;
    }

    /**
     * Clicks on any view other than the two buttons fall through to the parent's handler.
     */
    @Override
    public void onClick(View view) {
        int viewId=view.getId();
        if (R.id.base_ensure == viewId) {
            showOptionsDialog(new CustomOptionDialog());
        } else if (R.id.base_cancel == viewId) {
            getActivity().finish();
            // Uses no enter animation and a fast right-out exit, the reverse of the right-in
            // animation BrowseMainTaskActivity applies when it opens.
            getActivity().overridePendingTransition(0, R.anim.activity_fast_right_out);
        } else {
            super.onClick(view);
        }
    }

    /**
     * Left empty so the parent does not fill this list with home tasks; subclasses such as
     * BrowseDateFragment supply their data through loadTasks.
     */
    @Override
    protected void loadHomeTasks() {
        /* Do Nothing */
    }

    @Override
    protected void onRecordingResult(RecordingResult result) {
        // Only the task flag is set here, while the edit paths below also set the calendar flag.
        AppPreferences.getInstance().markTaskChanged();
        super.onRecordingResult(result);
    }

    @Override
    public void handleTaskAction(MainTask one, int action) {
        // Both flags are set before delegating, so they are raised even when the parent ends up
        // changing nothing.
        AppPreferences.getInstance().markTaskChanged();
        AppPreferences.getInstance().markCalendarChanged();
        super.handleTaskAction(one, action);
    }

    @Override
    public void deleteTask(MainTask one) {
        AppPreferences.getInstance().markTaskChanged();
        AppPreferences.getInstance().markCalendarChanged();
        super.deleteTask(one);
    }

    @Override
    public void delayTask(MainTask one) {
        AppPreferences.getInstance().markTaskChanged();
        AppPreferences.getInstance().markCalendarChanged();
        super.delayTask(one);
    }

    @Override
    public void toggleFinished(MainTask one) {
        AppPreferences.getInstance().markTaskChanged();
        AppPreferences.getInstance().markCalendarChanged();
        super.toggleFinished(one);
    }

    /**
     * The path comes from the share dialog, and null or empty means the image could not be built.
     * Position 5 broadcasts a media-scanner request for the file, and 6 opens the system send
     * chooser with the file as a PNG stream. Positions 1 to 4 choose WeChat moments, WeChat, QQ or
     * Sina Weibo for ShareAction, with share_description as the text.
     */
    public void shareMedia(String path, int position) {
        if (path == null || path.length() == 0) {
            showToast(R.string.browse_share_build_failure);
            return;
        }
        if (5 == position) {
            Intent intent=new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path));
            getActivity().sendBroadcast(intent);
            showToast(R.string.browse_share_image_success);
            return;
        }
        // 多系统分享
        if (6 == position) {
            Uri uri = Uri.fromFile(new File(path));
            if (uri != null) {
                Intent intent=new Intent(Intent.ACTION_SEND);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.setType("image/png");
                startActivity(Intent.createChooser(intent, getString(R.string.app_name)));
                return;
            }
            return;
        }
        // A position that matches none of the branches below still reaches share(), with no
        // platform set.
        ShareAction shareAction = new ShareAction(getActivity()).withMedia(new UMImage(getActivity(), new File(path)))
                .withText(getString(R.string.share_description));
        if (1 == position) {
            shareAction.setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE);
        } else if (2 == position) {
            shareAction.setPlatform(SHARE_MEDIA.WEIXIN);
        } else if (3 == position) {
            shareAction.setPlatform(SHARE_MEDIA.QQ);
        } else if (4 == position) {
            shareAction.setPlatform(SHARE_MEDIA.SINA);
        }
        shareAction.share();
    }

    /**
     * The position comes from ImageSaveDialog and is carried unchanged to shareMedia through the
     * dialog callback. Positions 1 and 2 both need WeChat installed, and 5, 6 or any other value
     * skip the install check.
     */
    public void shareToPlatform(final String title, final int position) {
        if (shareApi == null) {
            shareApi = UMShareAPI.get(getActivity());
        }
        if (1 == position || 2 == position) {
            if (!shareApi.isInstall(getActivity(), SHARE_MEDIA.WEIXIN)) {
                showToast(R.string.share_uninstall_wechat);
                return;
            }
        } else if (3 == position) {
            if (!shareApi.isInstall(getActivity(), SHARE_MEDIA.QQ)) {
                showToast(R.string.share_uninstall_tencent);
                return;
            }
        } else if (4 == position) {
            if (!shareApi.isInstall(getActivity(), SHARE_MEDIA.SINA)) {
                showToast(R.string.share_uninstall_weibo);
                return;
            }
        }
        List<MainTask> tasks = new ArrayList<>();
        // At most 6 tasks, counted without the header and footer rows. For example, 10 tasks give
        // 6, and 3 tasks give 3.
        for (int i = 0, size = Math.min(6, getAdapter().getTaskCount()); i < size; i++) {
            tasks.add(getAdapter().getTask(i));
        }
        ShareDialog imageDialog = new ShareDialog();
        // The index argument is ignored; only the string value is used, and it goes to shareMedia
        // as the image path.
        imageDialog.setCallback(new ValueListener<String>() {
            @Override
            public void update(int index, String value) {
                shareMedia(value, position);
            }
        });
        imageDialog.setTitle(title);
        imageDialog.setTasks(tasks);
        showDialog(imageDialog);
    }

    public void pickShareTarget(final String title) {
        // With write permission, shows the target picker, where -10000 is ignored and any other
        // value goes to shareToPlatform. Without it, a toast is shown if the rationale check is
        // true. Otherwise read and write are requested with code 10, which BrowseDateFragment's
        // onRequestPermissionsResult checks in order to reopen this picker.
        if (AppInfoUtils.hasPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ImageSaveDialog targetDialog = new ImageSaveDialog();
            targetDialog.setListener(new IntListener() {
                @Override
                public void onItemSelected(int type) {
                    if (-10000 != type) {
                        shareToPlatform(title, type);
                    }
                }
            });
            showDialog(targetDialog);
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showToast(R.string.store_permission_deny);
            } else {
                String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                requestPermissions(permissions, 10);
            }
        }
    }

    /**
     * Subclasses override this to set the dialog's items and listener before calling it.
     */
    public void showOptionsDialog(CustomOptionDialog dialog) {
        showDialog(dialog);
    }

    /**
     * The callback receives the dialog's choice; BrowseDateFragment treats -20000 as confirmation.
     */
    public void showDeleteListDialog(IntListener callback) {
        DeleteListDialog deleteListDialog = new DeleteListDialog();
        deleteListDialog.setListener(callback);
        showDialog(deleteListDialog);
    }

    /**
     * Subclasses that register themselves as a dialog listener override this.
     */
    @Override
    public void onItemSelected(int position) {
        // Do Nothing
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful result from a started activity, such as the create or edit screen, sets the
        // task flag before the parent handles the result.
        if (resultCode == Activity.RESULT_OK) {
            AppPreferences.getInstance().markTaskChanged();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
