/*
 * Adds shake-to-sort on top of the task list screen. While the activity is resumed and the app
 * state enables shaking, a shake sorts the tasks in the repository and reloads the adapter with as
 * many tasks as it showed before. Until the user confirms through a dialog, each shake opens that
 * dialog instead of sorting at once. It also changes what happens when an unfinished task is
 * ticked while finished tasks are hidden.
 */
package com.nortator.shuidilist.home;

import com.nortator.base.listener.OnPerformListener;
import com.nortator.base.util.AppPreferences;
import com.nortator.base.util.ReminderHelper;
import com.nortator.base.util.ShakeDetector;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.launch.AppState;
import com.nortator.shuidilist.setting.ConfirmDialog;

/**
 * 描述：实验功能Activity
 */
public class HomeLabActivity extends HomeRecycleActivity implements
        ShakeDetector.ShakeListener {


    @Override
    protected void onResume() {
        super.onResume();
        // Registration depends on the setting at each resume, so switching shaking off takes
        // effect the next time the screen comes back.
        if (AppState.getInstance().isShakeEnabled()) {
            ShakeDetector.register(this, this);
        }
    }

    @Override
    protected void onPause() {
        // Unregistering happens on every pause, whether or not registration happened, so no shakes
        // arrive while the screen is hidden.
        ShakeDetector.unregister();
        super.onPause();
    }

    @Override
    public void onShake() {
        if (AppPreferences.getInstance().isShakeSortingConfirmed()) {
            getVibrator().vibrate(100);
            TaskRepository.getInstance().sortTasks();
            // Reloading with the current item count keeps the list the same length after sorting,
            // so the load-more paging does not jump back to one page.
            getAdapter().setTasks(loadTasks(getAdapter().getItemCount()));
        } else {
            // The check stops repeated shakes from stacking several confirmation dialogs.
            if (!isDialogShowing()) {
                ConfirmDialog dialog = new ConfirmDialog();
                dialog.setOnPerformListener(new OnPerformListener() {
                    @Override
                    public void onPerform(int action) {
                        // Any action except -10000 sorts and reloads; -30000 also stores the
                        // confirmation, so later shakes take the direct branch above.
                        if (-10000 != action) {
                            TaskRepository.getInstance().sortTasks();
                            getAdapter().setTasks(loadTasks(getAdapter().getItemCount()));
                            getVibrator().vibrate(100);
                            if (-30000 == action) {
                                AppPreferences.getInstance().confirmShakeSorting();
                            }
                        }
                    }
                });
                dialog.setPositiveText(getString(R.string.laboratory_function_shake_positive));
                dialog.setNegativeText(getString(R.string.laboratory_function_shake_negative));
                dialog.setTitle(getString(R.string.laboratory_function_shake_sorting));
                dialog.setMessage(getString(R.string.laboratory_function_shake_information));
                dialog.setImageResource(R.drawable.ic_laboratory_shake_sorting);
                showDialog(dialog);
            }
        }
    }

    @Override
    public void onTaskChanged(MainTask task) {
        // An unfinished task ticked while finished tasks are hidden is finished and dropped from
        // the list at once, with the remaining reminders rescheduled; every other case uses the
        // parent's handling.
        if (!task.isFinished() && AppState.getInstance().isFinishedHidden()) {
            TaskRepository.getInstance().finishTask(task);
            setPointsText(AppState.getInstance().getPoints());
            getAdapter().removeTask(task);
            // 为剩余的任务的设置提醒
            ReminderHelper.getInstance().schedule(this, AppPreferences.getInstance().getReminderTime());
        } else {
            super.onTaskChanged(task);
        }
    }
}
