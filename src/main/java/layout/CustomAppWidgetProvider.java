/*
 * Drives a home-screen task list widget. The provider handles its own broadcasts: a lock change
 * rebuilds every widget, update and finish reload only the list data (finish first completes the
 * tapped task), and config or tag changes rebuild one widget. updateWidget assembles the whole
 * RemoteViews from the WidgetConfig row keyed "shuidi_widget_config" plus the widget id.
 * CustomWidgetSettingActivity creates that row and CustomWidgetSelectTagActivity edits it; without
 * the row, no layout is pushed. bindRemoteList attaches CustomWidgetUpdateService as the list
 * adapter, and setBroadcastTemplate routes row taps back here as the finish action.
 */
package layout;

import android.Manifest;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.nortator.base.util.AppInfoUtils;
import com.nortator.base.util.AppPreferences;
import com.nortator.base.util.DbUtils;
import com.nortator.base.util.SoundPlayer;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.calendar.CalendarSync;
import com.nortator.shuidilist.database.UserSession;
import com.nortator.shuidilist.database.index.MainTask;
import com.nortator.shuidilist.database.index.TaskRepository;
import com.nortator.shuidilist.database.index.WidgetConfig;

import java.util.List;

/**
 * 一个 AppWidgetProvider 是适应 BroadcastReceiver ，该 broadcast receiver 能够通过 onUpdate()
 */

public class CustomAppWidgetProvider extends AppWidgetProvider {

    /**
     * Dispatches on the intent action. Actions not matched here, such as the system widget
     * broadcasts, reach super.onReceive, which routes them to onUpdate and onDisabled. The config
     * and tag branches do not return, so they also reach that call.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        //锁屏广播
        final String ACTION_LOCK_CHANGED = "widget.Action.LOCK.CHANGED";
        final String ACTION_UPDATE = "widget.Action.UPDATE";
        final String ACTION_FINISH = "widget.Action.FINISH";
        final String ACTION_CONFIG = "widget.Action.CONFIG.DONE";
        final String ACTION_TAG ="widget.Action.TAG.CHANGED";
        context.getSharedPreferences("preference_widget_config_shuidi_list", Context.MODE_MULTI_PROCESS);
        //  数据刷新
        if (ACTION_LOCK_CHANGED.equals(intent.getAction())) {
            // Full rebuild of every instance of this provider, including click handlers, title and
            // theme.
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] widgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, CustomAppWidgetProvider.class));
            onUpdate(context, appWidgetManager, widgetIds);
            return;
        } else if (ACTION_UPDATE.equals(intent.getAction())) {
            // Only the list data reloads here; the layout, title and colours stay as they were
            // last pushed.
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] widgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, CustomAppWidgetProvider.class));
            appWidgetManager.notifyAppWidgetViewDataChanged(widgetIds, R.id.base_recycler);
            return;
        } else if (ACTION_FINISH.equals(intent.getAction())) {
            //勾选任务
            String json = intent.getStringExtra("shuidi.Extra.TASK");
            // The tapped row's task arrives as JSON in this extra; completeTask parses and applies
            // it before the lists reload.
            completeTask(context, json);
            Toast.makeText(context, R.string.widget_task_done, Toast.LENGTH_SHORT).show();
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] widgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, CustomAppWidgetProvider.class));
            appWidgetManager.notifyAppWidgetViewDataChanged(widgetIds, R.id.base_recycler);
            return;
        } else if (ACTION_CONFIG.equals(intent.getAction())) {
            //设置插件显示
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // Sent by CustomWidgetSettingActivity after it saves the config; the id defaults to 0
            // when the extra is missing.
            int widgetId = intent.getIntExtra("config_widgetID", 0);
            updateWidget(context, appWidgetManager, widgetId);
        }
        //修改widget标签变化
        if(ACTION_TAG.equals(intent.getAction())){
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // The id comes from the "id" extra sent by CustomWidgetSelectTagActivity; with no
            // saved config row for it, there is nothing to rebuild.
            int id=intent.getIntExtra("id",0);
            List<WidgetConfig> configs = DbUtils.findAllWhere(WidgetConfig.class, "Type=? AND Key=?", "customWidget", "shuidi_widget_config" + id);
            if(configs==null||configs.size()==0)
                return;
            // 整体更新带上列表、点击和主题，标题取新标签
            updateWidget(context, appWidgetManager, id);
            // The explicit notify makes the list data reload, so rows follow the newly saved tag.
            appWidgetManager.notifyAppWidgetViewDataChanged(id, R.id.base_recycler);
        }
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each id is rebuilt on its own; an empty array does nothing.
        for (int id : appWidgetIds) {
            updateWidget(context, appWidgetManager, id);
        }
    }

    // 配置插件视图
    static void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetId) {
        // A fresh RemoteViews each time, so anything not set below falls back to the layout
        // defaults; that is why only the dark theme sets icons and text colours.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_index_layout);
        bindRemoteList(context, remoteViews, widgetId, R.id.base_recycler);
        setBroadcastTemplate(context, remoteViews, widgetId, R.id.base_recycler, "widget.Action.FINISH", 606);
        // When the tip should show, the list is hidden and the tip takes its place; INVISIBLE
        // keeps the list's space reserved.
        if (UserSession.getInstance().shouldShowWidgetTip()) {
            remoteViews.setViewVisibility(R.id.base_recycler, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.base_tip, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.base_recycler, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.base_tip, View.INVISIBLE);
        }
        List<WidgetConfig> configs = DbUtils.findAllWhere(WidgetConfig.class, "Type=? AND Key=?", "customWidget", "shuidi_widget_config" + widgetId);
        // Without a config row the method returns before updateAppWidget, so nothing built above
        // reaches the host.
        if(configs==null||configs.size()==0)
            return;
        // An empty selectTag means all tags, displayed via "#所有". Stored tags keep their leading
        // '#', which substring(1) strips, so "#work" shows as "work".
        String title=configs.get(0).getSelectTag();
        if(title.equals("")){
            title="#所有";
        }else{
            title=configs.get(0).getSelectTag();
        }
        remoteViews.setTextViewText(R.id.base_title,title.substring(1,title.length()));
        int alpha = configs.get(0).getAlpa();
        // The config alpha is a percentage (0–100), scaled to a byte and written as two hex digits
        // in front of the RGB. For example, 50 gives 127.5, truncated to 127, "7f", colour
        // "#7fffffff"; 2 gives 5, padded to "05"; 100 gives "ff".
        String alphaHex = Integer.toHexString((int) (255 * alpha / 100f));
        if (alphaHex.length() == 1)
            alphaHex = "0" + alphaHex;
        // Any theme other than "white" gets the dark background plus white icons and text.
        if(configs.get(0).getTheme().equals("white")){
            remoteViews.setInt(R.id.base_container, "setBackgroundColor", Color.parseColor("#" + alphaHex + "ffffff"));
        }else{
            remoteViews.setInt(R.id.base_container, "setBackgroundColor", Color.parseColor("#" + alphaHex + "000000"));
            remoteViews.setImageViewResource(R.id.base_left,R.drawable.ic_widget_add_voice_white);
            remoteViews.setImageViewResource(R.id.base_right,R.drawable.ic_widget_add_text_white);
            remoteViews.setImageViewResource(R.id.base_bar,R.drawable.ic_widget_down_arrow_white);
            remoteViews.setTextColor(R.id.base_tip, Color.WHITE);
            remoteViews.setTextColor(R.id.base_title, Color.WHITE);
        }

        Intent editorIntent = new Intent(context, CustomWidgetActivity.class);
        editorIntent.putExtra("widget.Custom.ACTION", "widget.Action.EDITOR");
        editorIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,widgetId);
        editorIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // 附加数据写进 data，每个插件各得一个 PendingIntent
        editorIntent.setData(Uri.parse(editorIntent.toUri(Intent.URI_INTENT_SCHEME)));
        // Intent.filterEquals compares data, so the per-widget data URI keeps these PendingIntents
        // apart despite the shared request code 605 and FLAG_UPDATE_CURRENT.
        PendingIntent editorPendingIntent = PendingIntent.getActivity(context, 605, editorIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.base_right, editorPendingIntent);

        Intent recordIntent = new Intent(context, CustomWidgetActivity.class);
        recordIntent.putExtra("widget.Custom.ACTION", "widget.Action.RECORD");
        recordIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,widgetId);
        recordIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Same scheme for the voice button, with request code 618.
        recordIntent.setData(Uri.parse(recordIntent.toUri(Intent.URI_INTENT_SCHEME)));
        PendingIntent recordPendingIntent = PendingIntent.getActivity(context, 618, recordIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.base_left, recordPendingIntent);

        Intent titleSelectIntent =new Intent(context,CustomWidgetSelectTagActivity.class);
        titleSelectIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        titleSelectIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,widgetId);
        // This intent carries no data, so widgets are told apart by the request code, 615 plus the
        // widget id.
        PendingIntent titlePendingIntent=PendingIntent.getActivity(context,615+widgetId, titleSelectIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.base_title, titlePendingIntent);
        // Title and arrow open the same tag picker.
        remoteViews.setOnClickPendingIntent(R.id.base_bar,titlePendingIntent);
        appWidgetManager.updateAppWidget(widgetId, remoteViews);
    }

    /**
     * All list rows share one broadcast template; the system merges a row's fill-in intent into it
     * on tap, and onReceive gets the action. Component, action and request code are equal for
     * every widget, so FLAG_UPDATE_CURRENT leaves one PendingIntent holding the latest widget id
     * extra.
     */
    static void setBroadcastTemplate(Context context, RemoteViews remoteViews, int widgetId, int id, String action, int requestCode) {
        Intent checkIntent = new Intent(context, CustomAppWidgetProvider.class);
        checkIntent.setAction(action);
        checkIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        PendingIntent checkPendingIntent = PendingIntent.getBroadcast(context, requestCode, checkIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setPendingIntentTemplate(id, checkPendingIntent);
    }

    /**
     * The data URI built from the intent makes the adapter intent distinct per widget, so each
     * widget gets its own list factory. base_empty shows when the adapter reports no rows.
     */
    static void bindRemoteList(Context context, RemoteViews remoteViews, int widgetId, int id) {
        Intent intent = new Intent(context, CustomWidgetUpdateService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        remoteViews.setRemoteAdapter(id, intent);
        remoteViews.setEmptyView(id, R.id.base_empty);
    }

    static void completeTask(Context context, String json) {
        // Parses the tapped task, then either turns off a tip or completes the task, keeping its
        // alarm and calendar entry in step.
        MainTask task = JSON.parseObject(json, MainTask.class);
        AppPreferences appPreferences = AppPreferences.getInstanceWithContext(context);
        // 如果引导浮层
        if ("custom_uuid_tip_editor".equals(task.getUuid())) {
            appPreferences.disableWidgetTipsText();
            return;
        } else if ("custom_uuid_tip_record".equals(task.getUuid())) {
            appPreferences.disableWidgetTipsVoice();
            return;
        } else if ("custom_uuid_tip_finish".equals(task.getUuid())) {
            appPreferences.disableWidgetTipsFinish();
            return;
        }

        // Tasks and calendar are flagged as changed for every real task, before either branch
        // below runs.
        appPreferences.markTaskChanged();
        appPreferences.markCalendarChanged();

        // A task that is already finished, or has no repeat type, is closed for good. It is
        // finished, its alarm is cancelled, and its calendar event is removed when write
        // permission is held and an event id is set.
        if (task.isFinished() || TextUtils.isEmpty(task.getRepeatType())) {
            TaskRepository.getInstance().finishTask(task);
            TaskRepository.getInstance().cancelTaskAlarm(context, task);

            boolean hasAccess = AppInfoUtils.hasPermission(context, Manifest.permission.WRITE_CALENDAR);
            if (hasAccess && task.getEventId() > 0 ) {
                CalendarSync.removeTaskFromCalendar(context, task);
            }
            return;
        }

        // 重复任务
        boolean isSoon = TaskRepository.getInstance().isNextOccurrenceSoon(task, context);
        if (!isSoon) {
            TaskRepository.getInstance().finishTask(task);
        }

        // The completion sound loads only when the click-voice setting is on.
        if (AppPreferences.getInstance().isClickVoiceShow()) {
            SoundPlayer.getInstance().load(context, AppPreferences.getInstance().getTaskDoneVoice());
        }
        // The alarm is cancelled before advanceRepeatTask and scheduled after it, so the new alarm
        // follows the advanced task.
        TaskRepository.getInstance().cancelTaskAlarm(context, task);
        TaskRepository.getInstance().advanceRepeatTask(task);
        TaskRepository.getInstance().scheduleTaskAlarm(context, task);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        // Runs when the last instance of this widget is removed; all WidgetConfig rows of every
        // type are deleted.
        DbUtils.deleteAllFrom(WidgetConfig.class);
    }
}
