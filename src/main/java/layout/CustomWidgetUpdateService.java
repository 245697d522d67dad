/*
 * Feeds the rows of a home-screen list widget through a RemoteViewsService whose factory is built
 * for one widget, taken from the intent's widget id. The factory loads that widget's saved config
 * to pick a tag filter and a theme. It prepends optional tip rows and appends the matching
 * unfinished tasks to the one list that getCount and getViewAt read. onDataSetChanged clears and
 * rebuilds that list, and each row carries its task as JSON in a fill-in intent for clicks on its
 * image.
 */
package layout;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.alibaba.fastjson.JSON;
import com.nortator.base.util.AppPreferences;
import com.nortator.base.util.DbUtils;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.database.UserSession;
import com.nortator.shuidilist.database.index.MainTask;
import com.nortator.shuidilist.database.index.TaskRepository;
import com.nortator.shuidilist.database.index.WidgetConfig;

import java.util.ArrayList;
import java.util.List;

public class CustomWidgetUpdateService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetViewsFactory(getApplicationContext(), intent);
    }

    /**
     * Holds per-widget state: tasks is the only row source, and theme stays null until a config
     * row is found.
     */
    private static class WidgetViewsFactory implements RemoteViewsService.RemoteViewsFactory {

        private Context context;
        private int widgetId;

        private List<MainTask> tasks;

        private String theme;

        WidgetViewsFactory(Context context, Intent intent) {
            tasks = new ArrayList<>();
            this.context = context;
            // Without the extra, widgetId is INVALID_APPWIDGET_ID, and the config key is built
            // from that value.
            widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        @Override
        public void onCreate() {
            // Tips are added first, so they always sit above real tasks.
            addTips(context);
            List<WidgetConfig> configs =
                    DbUtils.findAllWhere(WidgetConfig.class, "Type=? AND Key=?",
                            new String[]{"customWidget", "shuidi_widget_config" + widgetId});
            String selectTag = "";
            // Only the first matching config row is used; with none, selectTag stays empty and the
            // list comes from getTasksWithoutEvernote.
            if (configs != null && configs.size() != 0) {
                selectTag = configs.get(0).getSelectTag();
                theme = configs.get(0).getTheme();
            }

            List<MainTask> addedTasks;
            if (TextUtils.isEmpty(selectTag)) {
                addedTasks = TaskRepository.getInstance().getTasksWithoutEvernote();
            } else {
                // With a tag, only tasks in that tag that are not expunged, removed or finished
                // are listed, and their EverNoteID must be null or differ from the fixed marker
                // value.
                addedTasks = DbUtils.findAllWhere(MainTask.class,
                        "TagName=? AND Expunged=? AND Removed=? AND Finished=? AND (EverNoteID IS NULL OR EverNoteID!=?)",
                        new Object[]{selectTag, false, false, false, "empty"});
            }
            // A null or empty query result leaves only the tips.
            if (null != addedTasks && addedTasks.size() > 0) {
                tasks.addAll(addedTasks);
            }
        }

        @Override
        public void onDataSetChanged() {
            // Clearing first matters because onCreate appends; without it, tips and tasks would be
            // duplicated on every refresh.
            tasks.clear();
            onCreate();
        }

        @Override
        public void onDestroy() {
            tasks.clear();
        }

        @Override
        public int getCount() {
            return tasks.size();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_index_list_item);
            // The global hide-content setting applies to every row; INVISIBLE keeps the content's
            // space in the layout.
            if (UserSession.getInstance().isContentHidden()) {
                rv.setViewVisibility(R.id.adapter_content, View.INVISIBLE);
            } else {
                rv.setViewVisibility(R.id.adapter_content, View.VISIBLE);
            }

            MainTask task = tasks.get(position);
            int calendarUnit = task.getCalendarUnit();
            Bundle extras = new Bundle();
            // The whole task is serialised to JSON so the widget's click template receives it as
            // the TASK extra; only the image view carries the fill-in intent.
            extras.putString("shuidi.Extra.TASK", JSON.toJSONString(task));
            Intent fillInIntent = new Intent();
            fillInIntent.putExtras(extras);
            rv.setOnClickFillInIntent(R.id.adapter_image, fillInIntent);

            // Only the "white" theme uses the default icon and leaves the title colour alone; any
            // other value, including null, uses the white icon and a white title.
            if (theme != null && theme.equals("white")) {
                rv.setImageViewResource(R.id.adapter_image, R.drawable.selector_home_task_finish_enable);
            } else {
                rv.setImageViewResource(R.id.adapter_image, R.drawable.selector_home_task_finish_enable_white);
                rv.setTextColor(R.id.adapter_title, Color.WHITE);
            }
            rv.setTextViewText(R.id.adapter_title, task.getTitle());

            // Rows without a tag hide the tip view instead of showing empty text.
            if (!TextUtils.isEmpty(task.getTagName())) {
                rv.setTextViewText(R.id.adapter_tip, task.getTagName());
            } else {
                rv.setViewVisibility(R.id.adapter_tip, View.GONE);
            }

            // Expire is in seconds and is scaled to millis before the comparison. A nonzero expire
            // earlier than now marks the row overdue, a positive future one shows the normal icon,
            // and zero shows no icon and no due text. In each case the icon also depends on
            // whether the task repeats.
            if (task.getExpire() != 0 && System.currentTimeMillis() > (task.getExpire()) * 1000L) {
                rv.setImageViewResource(R.id.adapter_left,
                        calendarUnit == 0 ? R.drawable.selector_home_create_task_once_over : R.drawable.selector_home_create_task_circle_over
                );
                rv.setTextViewText(R.id.adapter_right, TaskRepository.getInstance().formatDueDate(context, task.getExpire() * 1000L));
                rv.setTextColor(R.id.adapter_right, Color.parseColor("#FFBB0000"));
                rv.setTextColor(R.id.adapter_tip, Color.parseColor("#FF9B9B9B"));
            } else if (task.getExpire() > 0) {
                rv.setImageViewResource(R.id.adapter_left,
                        calendarUnit == 0 ? R.drawable.selector_home_create_task_once : R.drawable.selector_home_create_task_circle
                );
                rv.setTextViewText(R.id.adapter_right, TaskRepository.getInstance().formatDueDate(context, task.getExpire() * 1000L));
                rv.setTextColor(R.id.adapter_right, Color.parseColor("#FF9B9B9B"));
                rv.setTextColor(R.id.adapter_tip, Color.parseColor("#FF9B9B9B"));
            } else {
                rv.setImageViewResource(R.id.adapter_left, 0);
                rv.setTextViewText(R.id.adapter_right, "");
                rv.setTextColor(R.id.adapter_tip, Color.parseColor("#FF9B9B9B"));
            }

            // Repeating tasks show a label: unit 8192 uses the weekday name of the expire time,
            // and any other unit indexes the repeat-name list through calendarUnitToIndex.
            if (calendarUnit != 0) {
                rv.setViewVisibility(R.id.swipe_item_circle_tip, View.VISIBLE);
                if (task.getCalendarUnit() == 8192) {
                    rv.setTextViewText(R.id.swipe_item_circle_tip,
                            context.getResources().getString(
                                    TaskRepository.getInstance().getWeekdayResId(task.getExpire())
                            )
                    );
                } else {
                    rv.setTextViewText(R.id.swipe_item_circle_tip,
                            TaskRepository.getInstance().getCircleNames(context.getResources())
                                    .get(TaskRepository.getInstance().calendarUnitToIndex(calendarUnit)));
                }
                rv.setTextColor(R.id.swipe_item_circle_tip, Color.parseColor("#FF9B9B9B"));
            } else {
                rv.setViewVisibility(R.id.swipe_item_circle_tip, View.GONE);
                rv.setTextViewText(R.id.swipe_item_circle_tip, "");
            }
            return rv;
        }

        /**
         * Each enabled tip preference adds one placeholder task with a fixed uuid, a title and the
         * work tag, in the order editor, record, finish; these placeholders are built in memory
         * and not read from the database.
         */
        private void addTips(Context context) {
            if (AppPreferences.getInstance().isWidgetTipsText()) {
                MainTask task = new MainTask();
                task.setUuid("custom_uuid_tip_editor");
                task.setTitle(context.getString(R.string.widget_tip_editor));
                task.setTagName(context.getString(R.string.home_tag_work));
                this.tasks.add(task);
            }

            if (AppPreferences.getInstance().isWidgetTipsVoice()) {
                MainTask task = new MainTask();
                task.setUuid("custom_uuid_tip_record");
                task.setTitle(context.getString(R.string.widget_tip_record));
                task.setTagName(context.getString(R.string.home_tag_work));
                this.tasks.add(task);
            }

            if (AppPreferences.getInstance().isWidgetTipsFinish()) {
                MainTask task = new MainTask();
                task.setUuid("custom_uuid_tip_finish");
                task.setTitle(context.getString(R.string.widget_task_text3));
                task.setTagName(context.getString(R.string.home_tag_work));
                this.tasks.add(task);
            }
        }

        @Override
        public RemoteViews getLoadingView() {
            // Returning null lets the widget host use its default loading view.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // Ids are row positions and are declared unstable, matching a list that is rebuilt on
            // every data change.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }
    }
}
