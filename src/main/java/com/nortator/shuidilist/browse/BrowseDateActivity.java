/*
 * Shows the tasks due on one calendar day. The day arrives as a seconds timestamp extra, is cut to
 * local midnight in getLayoutId and kept in dayStart, which then drives the title, the first load
 * through loadTasks, the paged scroll loader and the default expire time handed to
 * HomeCreateActivity. Task edits mark ChangeTracker before deferring to HomeRecycleActivity, and
 * saves whose expire falls outside the day are refused with a toast or removed from the list.
 */
package com.nortator.shuidilist.browse;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.nortator.base.utils.ChangeTracker;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.create.HomeCreateActivity;
import com.nortator.shuidilist.home.HomeRecycleActivity;
import com.nortator.shuidilist.home.MainTask;
import com.nortator.shuidilist.home.RecordingResult;
import com.nortator.shuidilist.home.TaskAdapter;
import com.nortator.shuidilist.home.TaskRepository;
import com.nortator.shuidilist.launch.LaunchSettings;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 首页日期浏览
 */
public class BrowseDateActivity extends HomeRecycleActivity {

    /**
     * Local midnight of the browsed day, in seconds since the epoch; stays 0 until getLayoutId
     * runs.
     */
    private int dayStart = 0;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        findViewById( R.id.base_cancel ).setOnClickListener( this );
        findViewById( R.id.base_ensure ).setOnClickListener( this );
        ( (TextView) findViewById( R.id.base_title ) ).setText( buildTitle() );
    }

    @Override
    protected void initUnderstander() {
    }

    @Override
    protected int getLayoutId() {
        // The day arrives in seconds under the same key BrowseTagActivity uses for a tag name; a
        // missing extra gives 0.
        final int extra = getIntent().getIntExtra( "shuidi.Extra.TAG" , 0 );
        // 取该日期当天的零点
        final Calendar calendar = Calendar.getInstance( Locale.getDefault() );
        // Multiplying by 1000L keeps large second counts from overflowing int; the millisecond
        // field is already zero because the input is whole seconds.
        calendar.setTimeInMillis( extra * 1000L );
        calendar.set( Calendar.SECOND , 0 );
        calendar.set( Calendar.MINUTE , 0 );
        calendar.set( Calendar.HOUR_OF_DAY , 0 );
        // Example: an extra falling at 14:35:20 local time gives the seconds of 00:00:00 that same
        // day.
        dayStart = (int) ( calendar.getTimeInMillis() / 1000 );
        return R.layout.activity_browse_view;
    }

    @Override
    protected void openCreate() {
        final Intent intent = new Intent( this , HomeCreateActivity.class );
        // Passes 08:00 of the browsed day, so HomeCreateActivity's loadInitialTask presets that
        // time with no repeat.
        intent.putExtra( "shuidi.Extra.DATE" , getDefaultExpire() );
        // No "shuidi.Extra.POSITION" is sent, so HomeCreateActivity falls back to its default top
        // offset of 10dp.
        startActivityForResult( intent , 600 );
    }

    @Override
    protected void startCreateForResult( final int i , final String s ) {
        final Intent intent = new Intent( this , HomeCreateActivity.class );
        // HomeCreateActivity multiplies this by screen density: the editor starts 60dp from the
        // top and the tap area above it is 120dp tall.
        intent.putExtra( "shuidi.Extra.POSITION" , 60 );
        intent.putExtra( "shuidi.Extra.TASK" , s );
        startActivityForResult( intent , i );
    }

    @Override
    protected void handleResult( final RecordingResult recordingResult ) {
        ChangeTracker.getInstance().markChanged();
        super.handleResult( recordingResult );
    }

    @Override
    public void onClick( final View v ) {
        final int id = v.getId();
        // Cancel closes the screen, ensure is swallowed, and every other view id goes to the
        // parent handler.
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
    }

    @Override
    public void openTagBrowse( final MainTask task ) {
        // Opens the tag browse through the parent, then finishes this screen; openDateBrowse above
        // does nothing here.
        super.openTagBrowse( task );
        finish();
    }

    @Override
    protected List<MainTask> loadTasks( final int currentMillis ) {
        return TaskRepository.getInstance().getDateTasks( dayStart , currentMillis );
    }

    @Override
    public RecyclerView.OnScrollListener createLoadMoreListener( LinearLayoutManager manager ) {
        // The listener copies dayStart when it is built, so this must run after getLayoutId has
        // set it.
        return new DateScrollListener( manager , getAdapter() , dayStart );
    }

    /**
     * Loads further pages when scrolling stops near the end: first from the local repository by
     * position, then, unless the app is local-only, from the server by cursor.
     */
    private static class DateScrollListener extends RecyclerView.OnScrollListener {

        private LinearLayoutManager layoutManager;
        private TaskAdapter adapter;
        private int dayStart;

        DateScrollListener( final LinearLayoutManager layoutManager , final TaskAdapter adapter , final int dayStart ) {

            this.layoutManager = layoutManager;
            this.adapter = adapter;
            this.dayStart = dayStart;
        }

        @Override
        public void onScrollStateChanged( final RecyclerView recyclerView , final int newState ) {

            // Fires only when scrolling has settled, more data may exist, and the last visible row
            // is one of the final two; e.g. with 32 items, a last visible position of 30 or 31
            // triggers it.
            if ( newState == RecyclerView.SCROLL_STATE_IDLE &&
                    !adapter.isAllLoaded() &&
                    layoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - 2 ) {

                final TaskRepository repository = TaskRepository.getInstance();

                // getTaskCount, not getItemCount, is the insertion point and the index of the last
                // task.
                final int currentCount = adapter.getTaskCount();
                MainTask lastTask = null;
                if ( currentCount > 0 ) {
                    lastTask = (MainTask) adapter.getTasks().get( currentCount - 1 );
                }
                List<MainTask> tasks;

                // 按位置加载
                if ( lastTask != null ) {
                    tasks = repository.getDateTasksAfter( lastTask.getPosition() , dayStart );
                } else {
                    // With no tasks shown yet, the local query starts from the repository's first
                    // position.
                    tasks = repository.getDateTasksAfter( repository.getFirstPosition() , dayStart );
                }
                if ( tasks != null ) {
                    adapter.insertTasks( currentCount , tasks );
                    // A full local page of 30 means more may remain locally, so the next scroll
                    // reads locally again without touching the server.
                    if ( tasks.size() == 30 ) {
                        return;
                    }
                }

                // 本地数据不足一页时
                if ( LaunchSettings.getInstance().isLocalOnly() ) {
                    // A short or null local page ends paging in local-only mode; otherwise the
                    // server is asked for the page after the adapter's cursor.
                    adapter.setAllLoaded( true );
                } else {
                    tasks = TaskRepository.getInstance().fetchDateTasks( adapter.getNextCursor() , dayStart );
                    if ( tasks != null ) {
                        adapter.appendTasks( tasks );
                        // Fewer than 30 from the server ends paging, exactly 30 keeps it open, and
                        // a null reply ends it.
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
        // The day window is inclusive at both ends, dayStart to dayStart + 86400. When b is true
        // and the expire lies outside, only a toast is shown and the parent handler is skipped.
        if ( b && ( task.getExpire() < dayStart || task.getExpire() > dayStart + 86400 ) ) {
            showToast( R.string.browse_date_create_other );
        } else if ( !b && ( task.getExpire() < dayStart || task.getExpire() > dayStart + 86400 ) ) {
            // When b is false and the expire lies outside the day, the task is removed from the
            // list 500 ms later and the parent handler is skipped too.
            new Handler().postDelayed( new Runnable() {
                @Override
                public void run() {
                    getAdapter().removeTask( task );
                }
            } , 500 );
            showToast( R.string.browse_date_update_other );
        } else {
            super.onTaskSaveRequested( task , b , i );
        }
    }

    @Override
    protected void onActivityResult( final int requestCode , final int resultCode , final Intent data ) {
        if ( resultCode == RESULT_OK ) {
            // Any OK result from the create screen counts as a change, marked before the parent
            // handles the returned task.
            ChangeTracker.getInstance().markChanged();
        }
        super.onActivityResult( requestCode , resultCode , data );
    }

    /**
     * @return 日期浏览的标题
     */
    private String buildTitle() {
        final String format;
        final Calendar current = Calendar.getInstance( Locale.getDefault() );
        final Calendar day = Calendar.getInstance();
        // dayStart is only assigned in getLayoutId, so the title shows the right day only once
        // that has run.
        day.setTimeInMillis( dayStart * 1000L );
        // The year comparison only picks between two format resources; both format the same
        // midnight in the default locale.
        if ( current.get( Calendar.YEAR ) == day.get( Calendar.YEAR ) ) {
            format = getString( R.string.browse_date_same_year );
            return new SimpleDateFormat( format , Locale.getDefault() ).format( new Date( day.getTimeInMillis() ) );
        } else {
            format = getString( R.string.browse_date_different_year );
            return new SimpleDateFormat( format , Locale.getDefault() ).format( new Date( day.getTimeInMillis() ) );
        }
    }

    @Override
    protected int getDefaultExpire() {
        // 3600 * 8 = 28800 seconds, so the default expire is 08:00 on the browsed day.
        return dayStart + ( 3600 * 8 );
    }

}
