/*
 * Shows one tag's tasks on the browse screen. It loads a first page of 30 through loadTasks, and
 * LoadMoreListener fetches more as the user scrolls. The options menu offers share, rename and
 * delete. Rename opens ModifyTagNameActivity, whose result comes back through onActivityResult
 * into changeTagName. Delete removes the tag's tasks and closes the activity, and share passes the
 * name without "#" to pickShareTarget. Creating and editing open CreateMainTaskActivity with the
 * current tag, and insertTask keeps tasks whose tag no longer matches out of the list.
 */
package com.nortator.shuidilist.activity.browse;

import android.Manifest;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nortator.base.callback.IntListener;
import com.nortator.base.util.AppInfoUtils;
import com.nortator.base.util.AppPreferences;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.activity.create.CreateMainTaskActivity;
import com.nortator.shuidilist.activity.home.HomeTaskAdapter;
import com.nortator.shuidilist.database.UserSession;
import com.nortator.shuidilist.database.index.MainTag;
import com.nortator.shuidilist.database.index.MainTask;
import com.nortator.shuidilist.database.index.TaskRepository;
import com.nortator.shuidilist.dialog.CustomOptionDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Browses the tasks of one tag. tagName holds the tag as stored, with a leading "#" (a rename stores
 * "#work" for "work"), while the title and share text show it with every "#" removed.
 */
public class TagBrowseFragment extends BrowseBaseFragment  {
    private String tagName = null;

    private TextView titleView;

    private LoadMoreListener loadMoreListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tag is read once at creation, and afterwards only a completed rename changes it.
        tagName = getArguments().getString("shuidi.Extra.TAG");
    }

    @Override
    public void onViewCreated(View rootView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        getAdapter().setMoveMode(1);

        titleView = rootView.findViewById(R.id.base_title);
        // An empty or null tag leaves the title as the layout sets it.
        if(!TextUtils.isEmpty(tagName)) {
            titleView.setText(tagName.replace("#", ""));
        }
    }


    @Override
    @NonNull
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        disableSyncViews();
        return super.onCreateView(inflater, container, savedInstanceState);
    }


    @Override
    protected void onLazyLoad() {
        super.onLazyLoad();

        if(getArguments() == null) {
            return;
        }
        // A fragment opened with show_menu set to true pops up its options menu on lazy load,
        // without a tap.
        if(getArguments().getBoolean("show_menu", false)) {
            showOptionsDialog(new CustomOptionDialog());
        }
    }

    @Override
    protected void startEditTask(int requestCode, String text) {
        Intent intent = new Intent(getActivity(), CreateMainTaskActivity.class);
        // Editing and creating both pass position 45 and the current tag, so
        // CreateMainTaskActivity starts within this tag.
        intent.putExtra("shuidi.Extra.POSITION", 45);
        intent.putExtra("shuidi.Extra.TASK", text);
        intent.putExtra("shuidi.Extra.TAG", tagName);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void startCreateActivity() {
        Intent intent = new Intent(getActivity(), CreateMainTaskActivity.class);
        intent.putExtra("shuidi.Extra.TAG", tagName);

        intent.putExtra("shuidi.Extra.POSITION", 45);

        intent.putExtra("new_task_create_from", "browse");
        // Request code 600 is not intercepted here, so its result goes to the base class's
        // onActivityResult.
        startActivityForResult(intent, 600);
    }

    @Override
    protected MainTag getSelectedTag() {
        return TaskRepository.getInstance().getOrCreateTag(tagName);
    }

    private void changeTagName(String name) {
        // The rename runs on a background thread, and the UI is updated only in onPostExecute. For
        // example, stored "#work" plus entered "home" calls renameTag("#work", "#home") and
        // returns "#home".
        new AsyncTask<String, Integer, String>() {

            @Override
            protected String doInBackground(String... params) {
                TaskRepository.getInstance().renameTag(params[0], params[1]);
                return params[1];
            }

            @Override
            protected void onPostExecute(String name) {
                // tagName and the paging listener are updated before reloading, so the reload, later
                // pages and create, share and delete calls use the new name.
                tagName = name;
                loadMoreListener.tagName = name;
                titleView.setText(name.replace("#", ""));

                AppPreferences.getInstance().markTaskChanged();
                // This reloads the first 30 tasks under the new name and replaces the adapter's
                // contents.
                getAdapter().setData(loadTasks(30));
                showToast(R.string.change_tag_complete);
            }

        }.execute(tagName, String.format("#%s", name));
    }

    @Override
    public void showOptionsDialog(CustomOptionDialog dialog) {
        List<Integer> menus = new ArrayList<>();
        menus.add(R.string.browse_list_share);
        menus.add(R.string.browse_tag_modify);
        menus.add(R.string.browse_list_delete);
        dialog.setItems(menus);
        // With the fragment as the dismiss listener, the chosen item's string resource id arrives
        // in onItemSelected.
        dialog.setDismissListener(this);

        super.showOptionsDialog(dialog);
    }

    @Override
    public void onItemSelected(int which) {
        // which is the string resource id of the chosen menu entry, so each branch compares
        // against the ids added in showOptionsDialog.
        if(R.string.browse_list_delete == which) {
            showDeleteListDialog(new IntListener() {

                @Override
                public void onItemSelected(int position) {
                    // Only the value -20000 from the delete dialog goes ahead, and any other value
                    // leaves the tag and its tasks in place.
                    if(-20000 == position) {
                        // The tasks are removed and both preference flags are marked before the
                        // activity finishes.
                        TaskRepository.getInstance().removeTasksByTag(getActivity(), tagName);

                        AppPreferences.getInstance().markTaskChanged();
                        AppPreferences.getInstance().markTagsDeleted();

                        showToast(R.string.delete_list_success);
                        getActivity().finish();
                    }
                }
            });
        } else if(R.string.browse_tag_modify == which) {
            Intent intent = new Intent(getActivity(), ModifyTagNameActivity.class);
            // substring(1) drops the leading "#", so "#work" is sent as "work". This needs a
            // non-null tagName.
            intent.putExtra("shuidi.Extra.TAG", tagName.substring(1, tagName.length()));
            startActivityForResult(intent, 60);

            // The center button stays hidden while the rename screen is open, and onActivityResult
            // shows it again 500 ms after returning.
            AppPreferences.getInstance().markTagsDeleted();
            centerButton.setVisibility(View.GONE);
        } else if(R.string.browse_list_share == which) {
            // Share uses the name with every "#" removed, just like the title.
            pickShareTarget(tagName.replace("#", ""));
        }
    }

    @Override
    protected List<MainTask> loadTasks(int pageSize) {
        // The rename reload also calls this, so after a rename it pages with the new tagName.
        return TaskRepository.getInstance().getTagTasks(tagName, pageSize);
    }

    @Override
    public void browseByExpire(MainTask task) {
        super.browseByExpire(task);
        // After the base class handles browsing by due date, this activity is closed.
        getActivity().finish();
    }

    @Override
    protected void insertTask(final MainTask task, boolean created, int position) {
        // A newly created task with a different tag is not added to this list, and the user only
        // sees a toast.
        if(created && !TextUtils.equals(tagName, task.getTagName())) {
            showToast(R.string.browse_tag_create_other);
            return;
        }

        // An edited task that moved to another tag is removed after 500 ms, and the toast follows
        // at 800 ms, after the removal.
        if(!created && !TextUtils.equals(tagName, task.getTagName())) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getAdapter().removeTask(task);
                }
            }, 500);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showToast(R.string.browse_tag_update_other);
                }
            }, 800);
            return;
        }

        super.insertTask(task, created, position);
    }

    /**
     * Left empty so that browsing by tag from within this tag's own screen does nothing.
     */
    @Override
    public void browseByTag(MainTask task) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Request code 10 goes back to the share picker for the current tag, once write access
        // is granted; a refusal ends here.
        if(requestCode == 10 && AppInfoUtils.hasPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            pickShareTarget(tagName.replace("#", ""));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 60 is the rename screen. The button is restored even when data is null, but
        // then no rename happens.
        if(requestCode == 60) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    centerButton.setVisibility(View.VISIBLE);
                }
            }, 500);

            // No rename runs when the rename screen returns without data.
            if(data != null) {
                changeTagName(data.getStringExtra("shuidi.Extra.TAG"));
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Loads more tasks when scrolling stops within two rows of the end. Unfinished tasks are paged
     * first and inserted ahead of the finished ones. Finished tasks are appended after that. The
     * adapter's all-loaded flag stops it: this listener does nothing while it is set.
     */
    private static class LoadMoreListener extends RecyclerView.OnScrollListener {

        private String tagName;
        private HomeTaskAdapter adapter;
        private LinearLayoutManager layoutManager;

        LoadMoreListener(LinearLayoutManager layoutManager, HomeTaskAdapter adapter, String tagName) {
            this.layoutManager = layoutManager;
            this.adapter = adapter;
            this.tagName = tagName;
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE && !adapter.isAllLoaded()) {
                //判断是否滚动到底部
                if (layoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - 2) {
                    //加载更多功能的代码
                    TaskRepository repository = TaskRepository.getInstance();

                    // The anchor is the last unfinished row, just before the first finished one.
                    // For example, with unfinished rows 0 to 29, sourcePosition is 30. The page
                    // after row 29's tag position is then inserted at 30, ahead of the finished
                    // rows. With 0 or less there is no anchor, and the tag's tasks load without
                    // one.
                    int sourcePosition = adapter.findFirstFinishedIndex();
                    MainTask task = sourcePosition > 0 ? adapter.getData().get(sourcePosition - 1) : null;
                    List<MainTask> result = null;
                    if(task != null) {
                        result = repository.getPagedTagTasks(tagName, task.getTagPosition());
                    } else {
                        result = repository.getTagTasks(tagName);
                    }

                    if(result != null) {
                        adapter.insertTasks(sourcePosition, result);
                        // A full page of 30 means more unfinished tasks may remain, so finished
                        // tasks wait for a later scroll.
                        if(result.size() == 30) {
                            return;
                        }
                    }

                    // When hasFeature101() is true, paging ends without appending finished tasks.
                    if(UserSession.getInstance().hasFeature101()) {
                        adapter.setAllLoaded(true);
                        return;
                    }

                    // Finished tasks are paged after the adapter's last tag position. A page
                    // shorter than 30 marks everything as loaded.
                    List<MainTask> remain = TaskRepository.getInstance().getFinishedTagTasks(tagName, adapter.getLastTagPosition());
                    if(remain != null) {
                        adapter.appendTasks(remain);
                        adapter.setAllLoaded(remain.size() < 30);
                        return;
                    }

                    // A null result ends paging.
                    adapter.setAllLoaded(true);
                }
            }
        }

    }

    @Override
    public RecyclerView.OnScrollListener createScrollListener(LinearLayoutManager layoutManager) {
        // The listener keeps the tag name it was created with until a rename updates it.
        loadMoreListener = new LoadMoreListener(layoutManager, getAdapter(), tagName);
        return loadMoreListener;
    }

}
