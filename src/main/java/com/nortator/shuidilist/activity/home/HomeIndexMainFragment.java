/*
 * Keeps the home task list in step with the task repository. On creation it refreshes finished
 * repeating tasks on a background thread and reloads the list when anything changed. After lazy
 * loading it listens for the "com.search_task_changed" broadcast to rebind the adapter and update
 * widgets. While resumed, a shake either re-sorts the list or offers a dialog that can do so.
 * Completing a task takes one of several paths chosen by feature flags and by whether the task
 * repeats. The receiver is registered in onLazyLoad and unregistered in onDestroyView.
 */
package com.nortator.shuidilist.activity.home;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.nortator.base.dialog.BackInterceptor;
import com.nortator.base.callback.IntListener;
import com.nortator.base.util.AppInfoUtils;
import com.nortator.base.util.AppPreferences;
import com.nortator.base.util.ShakeDetector;
import com.nortator.base.util.SoundPlayer;
import com.nortator.shuidilist.ApiConfig;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.calendar.CalendarSync;
import com.nortator.shuidilist.database.UserSession;
import com.nortator.shuidilist.database.index.MainTask;
import com.nortator.shuidilist.database.index.TaskRepository;
import com.nortator.shuidilist.dialog.InformationDialog;
import com.nortator.shuidilist.widget.WidgetUpdater;

import java.util.Calendar;
import java.util.List;

public class HomeIndexMainFragment extends HomeIndexFragment implements BackInterceptor, ShakeDetector.ShakeListener {

    /**
     * Rebinds the adapter from the repository whenever a task change is broadcast, so the list
     * matches stored data, and asks widgets to update both before and after the reload.
     */
    public class TaskChangeBroadcast extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            WidgetUpdater.sendUpdateBroadcast(getActivity());
            int itemCount = getAdapter().getItemCount();
//          重新绑定任务数据
            List<MainTask> list = loadTasks(itemCount < 30 ? 30 : itemCount);
            getAdapter().setTasks(list);
            // Resets the adapter's all-loaded flag, because the freshly loaded list may be only a
            // partial page.
            getAdapter().setAllLoaded(false);
            getAdapter().notifyDataSetChanged();
            // Flags the calendar as changed so calendar views know to refresh later.
            AppPreferences.getInstance().markCalendarChanged();
            WidgetUpdater.sendUpdateBroadcast(getActivity());
        }
    }

    private TaskChangeBroadcast taskChangeReceiver;

    private View placeholderView = null;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Runs refreshFinishedRepeats on the shared thread-pool executor, then applies its Boolean
        // result in onPostExecute on the main thread.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                return refreshRepeats(objects);
            }

            @Override
            protected void onPostExecute(Object o) {
                applyRefresh((Boolean) o);
            }

            protected Boolean refreshRepeats(Object[] objects) {
                return TaskRepository.getInstance().refreshFinishedRepeats();
            }

            protected void applyRefresh(Boolean refreshed) {
                // Nothing happens unless the repository reports that it refreshed something. In
                // that case it marks tasks changed, refreshes the calendar pager, and reloads the
                // home tasks.
                if (refreshed) {
                    AppPreferences.getInstance().markTaskChanged();

                    // The background work can finish after the fragment is detached, so the
                    // activity is checked before it is used.
                    if (getActivity() != null && getActivity() instanceof HomeIndexActivity) {
                        // The flag is consumed here because the calendar pager is refreshed right
                        // away on the next line.
                        AppPreferences.getInstance().consumeCalendarChanged();
                        ((HomeIndexActivity) getActivity()).getCalendarFragment().getPagerAdapter().notifyDataSetChanged();
                    }

                    loadHomeTasks();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onLazyLoad() {
        taskChangeReceiver = new TaskChangeBroadcast();
        // The receiver exists only once lazy loading has run; onDestroyView unregisters it.
        getActivity().registerReceiver(taskChangeReceiver, new IntentFilter("com.search_task_changed"));
    }

    @Override
    public void onResume() {
        super.onResume();
//      注册摇一摇事件监听
        if (UserSession.getInstance().hasFeature105()) {
            ShakeDetector.start(getActivity(), this);
        }
    }

    @Override
    public void onPause() {
        // Releases the detector before pausing, so no shake callbacks arrive while the fragment is
        // paused.
        ShakeDetector.release();
        super.onPause();
    }

    @Override
    public void onShake() {
        // When shaking sort is enabled, a shake vibrates, resets positions in the repository, and
        // reloads as many tasks as are shown. Otherwise a dialog is offered, unless one is already
        // showing.
        if (AppPreferences.getInstance().isShakingSort()) {
//          摇一摇开关已经打开，则使用摇一摇功能变更排序
            getVibrator().vibrate(100);
            TaskRepository.getInstance().resetPositions();
            getAdapter().setTasks(loadTasks(getAdapter().getItemCount()));
        } else if (!isDialogShowing()) {
//          开关未打开
            InformationDialog dialog = new InformationDialog();
            dialog.setListener(new IntListener() {
                @Override
                public void onItemSelected(int item) {
                    // A result of -10000 returns without changes. Any other item re-sorts the
                    // list, and -30000 also turns on shaking sort so later shakes skip the dialog.
                    if (-10000 == item) {
                        return;
                    }

//                  按摇一摇进行排序
                    TaskRepository.getInstance().resetPositions();
                    getAdapter().setTasks(loadTasks(getAdapter().getItemCount()));
                    getVibrator().vibrate(100);

                    if (-30000 == item) {
//                      下次默认按摇一摇进行排序
                        AppPreferences.getInstance().enableShakingSort();
                    }
                }
            });
            dialog.setTopText(getString(R.string.laboratory_function_shake_positive));
            dialog.setBottomText(getString(R.string.laboratory_function_shake_negative));
            dialog.setTitle(getString(R.string.laboratory_function_shake_sorting));
            dialog.setContent(getString(R.string.laboratory_function_shake_information));
            dialog.setImageRes(R.drawable.ic_laboratory_shake_sorting);
            showDialog(dialog);
        }
    }

    @Override
    public void completeTask(MainTask mainTask) {
        AppPreferences.getInstance().markCalendarChanged();

        if (!mainTask.isFinished()) {
//          未完成的重复事务，将完成它，重新生成一个新的重复任务
            if (UserSession.getInstance().hasFeature101() && !TextUtils.isEmpty(mainTask.getRepeatType())) {
                TaskRepository repository = TaskRepository.getInstance();

                int expire = mainTask.getExpire();
                String title = mainTask.getTitle();

//              将其标记为完成状态
                repository.finishTask(repository.createRepeatingTask(title, expire, repository.getOrCreateTag(mainTask.getTagName()), null));
//              并生成下一个重复任务
                repository.advanceRepeatTask(mainTask);

//              按截止时间移动到对应分组
                Calendar today = ApiConfig.getNextHourToday();
                // The cutoff is the getNextHourToday day with its hour set to 0, in epoch
                // seconds, to match the seconds-based expire value.
                today.set(Calendar.HOUR_OF_DAY, 0);

                if (mainTask.getExpire() < (int) (today.getTimeInMillis() / 1000)) {
                    getAdapter().refreshTask(mainTask);
                } else {
                    getAdapter().refreshTask(mainTask);
                }

                // Refreshes the displayed counters from the session's drop count after completion.
                showCounterValues(UserSession.getInstance().getDrops());

                if (AppPreferences.getInstance().isClickVoiceShow()) {
                    SoundPlayer.getInstance().load(getActivity(), AppPreferences.getInstance().getTaskDoneVoice());
                }
            } else if (UserSession.getInstance().hasFeature101()) {
//          同步删除日历事件
                TaskRepository.getInstance().finishTask(mainTask);
                // The calendar event is removed only with WRITE_CALENDAR permission and a positive
                // event id. Without them, only the stored task and its alarm are updated.
                if (getActivity() != null && AppInfoUtils.hasPermission(getActivity(), Manifest.permission.WRITE_CALENDAR)) {
                    if (mainTask.getEventId() > 0) {
                        CalendarSync.removeTaskFromCalendar(getActivity(), mainTask);
                    }
                }
                TaskRepository.getInstance().cancelTaskAlarm(getActivity(), mainTask);
                AppPreferences.getInstance().markCalendarChanged();

                showCounterValues(UserSession.getInstance().getDrops());
                WidgetUpdater.sendUpdateBroadcast(getActivity());

                // Removed from the adapter after the repository and alarm updates, so the list
                // drops the completed task last.
                getAdapter().removeTask(mainTask);
                if (AppPreferences.getInstance().isClickVoiceShow()) {
                    SoundPlayer.getInstance().load(getActivity(), AppPreferences.getInstance().getTaskDoneVoice());
                }
            } else {
//              直接完成事务
                super.completeTask(mainTask);
            }
        } else {
            super.completeTask(mainTask);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with request code 30508 are handled here and not passed on; every other code
        // goes to the superclass.
        switch (requestCode) {
            case 30508:
                if (data != null) {
                    data.getIntExtra("shuidi.Extra.POSITION", 0);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Unregisters only while an activity is still attached, since the receiver was registered
        // on that activity.
        if (getActivity() != null) {
            getActivity().unregisterReceiver(taskChangeReceiver);
        }
    }
}
