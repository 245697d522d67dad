/*
 * Shows the tasks carrying one tag, named by a string extra that getLayoutId stores in tagName
 * before the title, loading and paging read it. An empty tag name falls back to the parent's task
 * list for the first load. Task edits mark ChangeTracker before deferring to HomeRecycleActivity,
 * new tasks open with this tag preset, and saves whose tag differs from tagName are refused with a
 * toast or dropped from the list.
 */
package com.nortator.shuidilist.browse;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.nortator.base.utils.ChangeTracker;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.create.HomeCreateActivity;
import com.nortator.shuidilist.home.HomeRecycleActivity;
import com.nortator.shuidilist.home.MainTag;
import com.nortator.shuidilist.home.MainTask;
import com.nortator.shuidilist.home.RecordingResult;
import com.nortator.shuidilist.home.TaskAdapter;
import com.nortator.shuidilist.home.TaskRepository;
import com.nortator.shuidilist.launch.LaunchSettings;

import java.util.List;

/**
 * 首页全局 Tag 浏览
 */
public class BrowseTagActivity extends HomeRecycleActivity {

    /**
     * Tag taken from the intent; null until getLayoutId runs, and still null if the extra is
     * absent.
     */
    private String tagName = null;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        findViewById( R.id.base_cancel ).setOnClickListener( this );
        findViewById( R.id.base_ensure ).setOnClickListener( this );

        TextView TextView;
        TextView = (TextView) findViewById( R.id.base_title );
        if ( !TextUtils.isEmpty( tagName ) ) {
            // Every "#" is stripped for the title; with an empty or missing tag the title is left
            // as the layout has it.
            TextView.setText( tagName.replace( "#" , "" ) );
        }
    }

    @Override
    protected void initUnderstander() {
    }

    @Override
    protected int getLayoutId() {
        tagName = getIntent().getStringExtra( "shuidi.Extra.TAG" );
        return R.layout.activity_browse_view;
    }

    @Override
    protected void openCreate() {
        final Intent intent = new Intent( this , HomeCreateActivity.class );
        // HomeCreateActivity hands this to its editor through setCurrentTag, so the new task
        // starts with this tag.
        intent.putExtra( "shuidi.Extra.TAG" , tagName );
        startActivityForResult( intent , 600 );
    }

    @Override
    protected void startCreateForResult( final int requestCode , final String task ) {
        final Intent intent = new Intent( this , HomeCreateActivity.class );
        // Same 60dp editor offset as BrowseDateActivity uses.
        intent.putExtra( "shuidi.Extra.POSITION" , 60 );
        intent.putExtra( "shuidi.Extra.TASK" , task );
        intent.putExtra( "shuidi.Extra.TAG" , tagName );
        startActivityForResult( intent , requestCode );
    }

    @Override
    protected void handleResult( final RecordingResult recordingResult ) {
        ChangeTracker.getInstance().markChanged();
        super.handleResult( recordingResult );
    }

    @Override
    public void onClick( final View v ) {
        final int id = v.getId();
        if ( R.id.base_cancel == id ) {
            finish();
        } else if ( R.id.base_ensure != id ) {
            super.onClick( v );
        }
    }

    @Override
    public void onTaskChanged( final MainTask task ) {
        ChangeTracker.getInstance().markChanged();
        super.onTaskChanged( task );
    }

    @Override
    public void refreshTask( MainTask task ) {
        ChangeTracker.getInstance().markChanged();
        super.refreshTask( task );
    }

    @Override
    public void insertTask( MainTask task ) {
        ChangeTracker.getInstance().markChanged();
        super.insertTask( task );
    }

    @Override
    public void onTaskOption( final MainTask task , final int i ) {
        ChangeTracker.getInstance().markChanged();
        super.onTaskOption( task , i );
    }

    @Override
    public void openDateBrowse( final MainTask task ) {
        super.openDateBrowse( task );
        // Opens the date browse through the parent, then finishes this screen; openTagBrowse below
        // is empty.
        finish();
    }

    @Override
    public void openTagBrowse( final MainTask task ) {
    }

    @Override
    protected List<MainTask> loadTasks( final int currentMillis ) {
        // Without a tag the parent's own loader supplies the first page.
        if ( TextUtils.isEmpty( tagName ) ) {
            return super.loadTasks( currentMillis );
        }
        return TaskRepository.getInstance().getTagTasks( tagName , currentMillis );
    }

    @Override
    public RecyclerView.OnScrollListener createLoadMoreListener( LinearLayoutManager manager ) {
        // Captures tagName as it is now; a listener built before getLayoutId would page with null.
        return new TagScrollListener( manager , getAdapter() , tagName );
    }

    @Override
    protected MainTag getDefaultTag() {
        // The default tag for new tasks is whatever findTag returns for this name.
        return TaskRepository.getInstance().findTag( tagName );
    }

    /**
     * Same paging rules as the date listener: local pages by position first, where exactly 30
     * means more may remain locally, and otherwise the server unless local-only mode is on.
     */
    private static class TagScrollListener extends RecyclerView.OnScrollListener {

        private LinearLayoutManager layoutManager;
        private TaskAdapter adapter;
        private String tagName;

        TagScrollListener( final LinearLayoutManager layoutManager , final TaskAdapter adapter , final String tagName ) {

            this.layoutManager = layoutManager;
            this.adapter = adapter;
            this.tagName = tagName;
        }

        @Override
        public void onScrollStateChanged( final RecyclerView recyclerView , final int newState ) {

            // Example: with 20 items, a last visible position of 18 or 19 after the scroll settles
            // starts a load, unless the adapter is already marked all loaded.
            if ( newState == RecyclerView.SCROLL_STATE_IDLE &&
                    !adapter.isAllLoaded() &&
                    layoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - 2 ) {

                final TaskRepository repository = TaskRepository.getInstance();

                final int currentCount = adapter.getTaskCount();
                MainTask lastTask = null;
                if ( currentCount > 0 ) {
                    lastTask = (MainTask) adapter.getTasks().get( currentCount - 1 );
                }
                List<MainTask> tasks;

                // 按位置加载
                if ( lastTask != null ) {
                    tasks = repository.getTagTasksAfter( tagName , lastTask.getPosition() );
                } else {
                    // With no tasks shown yet, the first local page for the tag is requested
                    // instead of paging after a position.
                    tasks = repository.getFirstTagTasks( tagName );
                }
                if ( tasks != null ) {
                    adapter.insertTasks( currentCount , tasks );
                    if ( tasks.size() == 30 ) {
                        return;
                    }
                }

                // 本地数据不足一页时
                if ( LaunchSettings.getInstance().isLocalOnly() ) {
                    adapter.setAllLoaded( true );
                } else {
                    // The server page is keyed by the tag and the adapter's next cursor; under 30
                    // results or null ends paging.
                    tasks = TaskRepository.getInstance().fetchTagTasks( tagName , adapter.getNextCursor() );
                    if ( tasks != null ) {
                        adapter.appendTasks( tasks );
                        adapter.setAllLoaded( tasks.size() < 30 );
                    } else {
                        adapter.setAllLoaded( true );
                    }
                }

            }
        }
    }

    @Override
    protected void onTaskSaveRequested( final MainTask task , final boolean b , final int i ) {
        // TextUtils.equals treats two nulls as equal, so with no tag set a task without one
        // passes. When b is true and the tags differ, only a toast is shown.
        if ( b && !TextUtils.equals( tagName , task.getTagName() ) ) {
            showToast( R.string.browse_tag_create_other );
        } else if ( !b && !TextUtils.equals( tagName , task.getTagName() ) ) {
            // When b is false and the tag no longer matches, the task is dropped from the list 500
            // ms later and the parent handler is not called.
            new Handler().postDelayed( new Runnable() {
                @Override
                public void run() {
                    getAdapter().removeTask( task );
                }
            } , 500 );
            showToast( R.string.browse_tag_update_other );
        } else {
            super.onTaskSaveRequested( task , b , i );
        }
    }

    @Override
    protected void onActivityResult( final int requestCode , final int resultCode , final Intent data ) {
        if ( resultCode == RESULT_OK ) {
            // The create screen sets RESULT_OK after each save, so every save is marked as a
            // change here.
            ChangeTracker.getInstance().markChanged();
        }
        super.onActivityResult( requestCode , resultCode , data );
    }

}
