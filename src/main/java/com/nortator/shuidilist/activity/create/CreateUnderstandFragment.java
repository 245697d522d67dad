/*
 * Adds voice input to the task editor using the iFlytek SpeechUnderstander, with this fragment as
 * its listener. onVoiceStart hides the editor and shows a cover overlay whose volume icon tracks
 * input level. Results arrive as JSON and are parsed into RecordingResult. Depending on
 * AppPreferences.isAfterAnalysisAction, the parsed content and time either fill the editor for the
 * user to confirm, or become a task directly and close the activity. onEndOfSpeech restores the
 * editor, and onError and onVoiceCancel also finish the activity in direct mode. When the
 * will_view_translate_when_edit argument is set, editor line-count changes are posted on EventBus
 * as IdName events tagged with sourceView.
 */
package com.nortator.shuidilist.activity.create;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechUnderstander;
import com.iflytek.cloud.SpeechUnderstanderListener;
import com.iflytek.cloud.UnderstanderResult;
import com.nortator.base.util.AppInfoUtils;
import com.nortator.base.util.AppPreferences;
import com.nortator.base.util.KeyboardUtils;
import com.nortator.base.util.LogUtils;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.activity.home.RecordingResult;
import com.nortator.shuidilist.calendar.CalendarSync;
import com.nortator.shuidilist.d.IdName;
import com.nortator.shuidilist.database.index.MainTask;
import com.nortator.shuidilist.database.index.TaskRepository;
import com.nortator.shuidilist.widget.WidgetUpdater;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class CreateUnderstandFragment extends CreateTaskFragment implements SpeechUnderstanderListener {
    private ImageView volumeIcon;
    /**
     * Created in onCreate and created again in onVoiceStart if it is null.
     */
    private SpeechUnderstander speechUnderstander;

    /**
     * Voice overlay; its visibility doubles as state, since GONE means no recognition is showing
     * and only then does the base_enable click submit the editor.
     */
    private View coverView;

    /**
     * Replaced in onCreate by the witch_view_to_translate argument and sent with each IdName
     * line-count event.
     */
    private String sourceView = "home";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The understander is created in onCreate, before any view exists, so it is ready when the
        // first voice tap arrives.
        initUnderstander();

        sourceView = getArguments().getString("witch_view_to_translate");
    }

    @NonNull
    @Override
    public View inflateView(LayoutInflater inflater, ViewGroup parent) {
        // The parent's root must be a RelativeLayout for this cast and for adding the overlay.
        RelativeLayout root = (RelativeLayout) super.inflateView(inflater, parent);

        root.findViewById(R.id.base_enable).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 语音识别界面未显示时才提交
                if (coverView.getVisibility() == View.GONE) {
                    editorLayout.submit();
                }
            }
        });

        // 加载语音识别的 View
        View understandLayout = inflater.inflate(R.layout.fragment_create_task_understand, root, false);
        coverView = understandLayout.findViewById(R.id.base_cover);
        volumeIcon = coverView.findViewById(R.id.home_create_volume);
        root.addView(understandLayout);

        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 需要时监听编辑行数的变化，并通过 EventBus 通知
        if (getArguments().getBoolean("will_view_translate_when_edit", false)) {
            editorLayout.setOnEditLineChange(new CreateViewEditorLayout.LineChangeListener() {
                @Override
                public void onLineChanged(int lineCount) {
                    EventBus.getDefault().post(new IdName(lineCount, sourceView));
                }
            });
        }
    }

    @Override
    public void onPause() {
        // An active session is stopped when the fragment pauses, so capture does not continue off
        // screen.
        if (speechUnderstander != null) {
            if (speechUnderstander.isUnderstanding()) {
                speechUnderstander.stopUnderstanding();
            }
        }

        super.onPause();
    }

    private void initUnderstander() {
        speechUnderstander = SpeechUnderstander.createUnderstander(getActivity(), new InitListener() {
            @Override
            public void onInit(int code) {
                if (LogUtils.isDebug()) {
                    LogUtils.log("understander init status : " + code);
                }
            }
        });

        // 语言类型
        speechUnderstander.setParameter("language", AppPreferences.getInstance().getAnalysisType());

        // 结果类型
        speechUnderstander.setParameter("result_type", "json");

        speechUnderstander.setParameter("nlp_version", "2.0");

        speechUnderstander.setParameter("domain", "iat");
        speechUnderstander.setParameter("asr_ptt", "0");
    }

    @Override
    public void onEvent(int eventType, int arg1, int arg2, Bundle bundle) {
        if (LogUtils.isDebug()) {
            LogUtils.log("speech event : " + eventType + " " + arg1 + " " + arg2);
        }
    }

    @Override
    public void onResult(UnderstanderResult understanderResult) {
        // In the default mode the result only fills the editor; otherwise handleWidgetResult saves
        // a task and closes the activity.
        if (AppPreferences.getInstance().isAfterAnalysisAction()) {
            // 结束语音界面，恢复编辑状态
            onEndOfSpeech();

            final String result = understanderResult.getResultString();
            if (LogUtils.isDebug()) {
                LogUtils.log("understand result : " + result);
            }

            // An unparseable result, empty content or missing clock returns early, leaving the
            // editor as far as it was filled.
            final RecordingResult recording = JSON.parseObject(result, RecordingResult.class);
            if (recording == null) {
                return;
            }

            // 获取解析的正文内容
            final String content = recording.getContent();
            if (TextUtils.isEmpty(content)) {
                return;
            }
            editorLayout.setEditorText(content);

            // 设置时间和日期的显示
            final String time = recording.getClock();
            if(TextUtils.isEmpty(time)){
                return;
            }
            final String date = recording.getDate();
            // A missing date or CURRENT_DAY means today: "08:30:00" sets today's hour 8, minute 30
            // and second 0, with milliseconds left from the current time. A clock with fewer than
            // three parts throws and is caught, so no time is set.
            if (TextUtils.isEmpty(date) || "CURRENT_DAY".equals(date)) {
                try {
                    Calendar cal = Calendar.getInstance(Locale.getDefault());

                    String[] times = time.split(":");
                    cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(times[0]));
                    cal.set(Calendar.MINUTE, Integer.parseInt(times[1]));
                    cal.set(Calendar.SECOND, Integer.parseInt(times[2]));

                    // The repeat flag is shown whenever the recognizer returned any repeat text.
                    setDateTime(cal.getTimeInMillis(), !TextUtils.isEmpty(recording.getRepeat()));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                // An explicit date is joined with the clock and parsed as yyyy-MM-dd HH:mm:ss; on
                // ParseException the editor keeps the text without a time.
                final String times = date + " " + time;
                final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

                try {
                    final Date dateTime = format.parse(times);
                    setDateTime(dateTime.getTime(), !TextUtils.isEmpty(recording.getRepeat()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

        } else {
            // 直接根据语音分析的结果创建任务
            handleWidgetResult(understanderResult);
        }
    }

    @Override
    public void onError(SpeechError speechError) {
        if (LogUtils.isDebug()) {
            LogUtils.log("speech error : " + speechError.getErrorDescription());
        }

        // In direct mode no result follows, so the activity finishes here.
        onEndOfSpeech();
        // In direct mode no result will follow the error, so the activity finishes here.
        if (!AppPreferences.getInstance().isAfterAnalysisAction()) {
            getActivity().finish();
        }
    }

    @Override
    public void onBeginOfSpeech() {
    }

    /**
     * Hides the cover and restores the editor and keyboard. In direct mode the result that follows
     * the end of speech saves the task and closes the screen.
     */
    @Override
    public void onEndOfSpeech() {
        coverView.setVisibility(View.GONE);
        optionLayout.setEditMode(false);

        editorLayout.setVisibility(View.VISIBLE);

        // 恢复输入框的焦点和键盘
        final EditText editText = editorLayout.getEditorFocus();
        if (editText != null) {
            KeyboardUtils.showSoftInput(getActivity(), editText);
            editText.requestFocus();
            editText.setSelection(editText.getText().length());
        }
    }

    @Override
    public void onVolumeChanged(int volume, byte[] bytes) {
        // Volume maps to four icons: below 5, 5–9, 10–14 and 15 or more; e.g. volume 12 shows
        // voice3.
        if (volume < 5) {
            volumeIcon.setBackgroundResource(R.drawable.ic_create_understand_voice1);
        } else if (volume < 10) {
            volumeIcon.setBackgroundResource(R.drawable.ic_create_understand_voice2);
        } else if (volume < 15) {
            volumeIcon.setBackgroundResource(R.drawable.ic_create_understand_voice3);
        } else {
            volumeIcon.setBackgroundResource(R.drawable.ic_create_understand_voice4);
        }
    }

    @Override
    public void onVoiceStart() {
        // Request code 10 is matched in onRequestPermissionsResult, which calls onVoiceStart again
        // once the permission is granted.
        if (!AppInfoUtils.hasPermission(getActivity(), Manifest.permission.RECORD_AUDIO)) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 10);
            return;
        }

        // The understander can be null if creation failed in onCreate, so it is created again
        // before use.
        if (speechUnderstander == null) {
            initUnderstander();
        }

        EditText editText = editorLayout.getEditorFocus();
        if (editText != null) {
            KeyboardUtils.hideSoftInput(getActivity(), editText);
        }

        // 收起键盘后显示语音识别界面
        if (coverView != null && coverView.getVisibility() != View.VISIBLE) {
            coverView.setVisibility(View.VISIBLE);
        }

        // 识别期间隐藏输入框
        editorLayout.setVisibility(View.GONE);
        // Edit mode on the option bar lasts while recognition runs; onEndOfSpeech turns it off.
        optionLayout.setEditMode(true);

        speechUnderstander.startUnderstanding(this);
    }

    @Override
    public void onVoiceCancel() {
        // Cancel does not lead to onResult, so the UI is restored here explicitly, and in direct
        // mode the activity finishes.
        speechUnderstander.cancel();

        onEndOfSpeech();
        if (!AppPreferences.getInstance().isAfterAnalysisAction()) {
            getActivity().finish();
        }
    }

    @Override
    public void onVoiceStop() {
        // Stop ends recording but keeps the session, so the result still arrives through onResult;
        // cancel, by contrast, drops it.
        speechUnderstander.stopUnderstanding();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first grant entry is checked because a single permission is requested.
        if (requestCode == 10 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            onVoiceStart();
        }
    }

    /**
     * Direct mode: a null parse or empty content finishes the activity without saving; if a clock
     * is present but parsing it fails, the error is logged and the activity stays open.
     */
    private void handleWidgetResult(UnderstanderResult understanderResult) {
        final String result = understanderResult.getResultString();
        if (LogUtils.isDebug()) {
            LogUtils.log("widget understand result : " + result);
        }

        final RecordingResult recording = JSON.parseObject(result, RecordingResult.class);
        if (recording == null) {
            getActivity().finish();
            return;
        }

        // 获取解析的正文内容
        final String content = recording.getContent();
        if (TextUtils.isEmpty(content)) {
            getActivity().finish();
            return;
        }

        // 设置时间和日期的显示
        final String time = recording.getClock();
        if (TextUtils.isEmpty(time)) {
            // Without a clock the task is saved with time 0 and no tag, its alarm is scheduled,
            // and nothing is pushed to the calendar.
            final MainTask task = TaskRepository.getInstance().createSimpleTask(content, 0, null);
            TaskRepository.getInstance().scheduleTaskAlarm(getActivity(), task);
            WidgetUpdater.sendUpdateBroadcast(getActivity());

            AppPreferences.getInstance().markTaskChanged();

            getActivity().finish();
            return;
        }

        final String date = recording.getDate();
        if (TextUtils.isEmpty(date) || "CURRENT_DAY".equals(date)) {
            try {
                Calendar cal = Calendar.getInstance(Locale.getDefault());

                String[] times = time.split(":");
                cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(times[0]));
                cal.set(Calendar.MINUTE, Integer.parseInt(times[1]));
                cal.set(Calendar.SECOND, Integer.parseInt(times[2]));

                final TaskRepository repository = TaskRepository.getInstance();
                // Millisecond time is divided by 1000 and cast to int seconds, the unit the
                // repository stores; the recognizer's repeat text is passed through unchanged.
                final MainTask task = repository.createRepeatingTask(content, (int) (cal.getTimeInMillis() / 1000L),
                        null, recording.getRepeat());

                if (getActivity() != null && AppInfoUtils.hasPermission(getActivity(), Manifest.permission.WRITE_CALENDAR)) {
                    CalendarSync.pushTaskToCalendar(getActivity(), task);
                }

                // 设置提醒
                repository.scheduleTaskAlarm(getActivity(), task);

                // 更新 Widget
                WidgetUpdater.sendUpdateBroadcast(getActivity());
                AppPreferences.getInstance().markTaskChanged();

                getActivity().finish();
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            final String times = date + " " + time;
            final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

            try {
                final Date dateTime = format.parse(times);
                long timestamp = dateTime.getTime();

                final TaskRepository repository = TaskRepository.getInstance();
                // Same save sequence as the today branch, but with the time parsed from the
                // explicit date and clock.
                final MainTask task = repository.createRepeatingTask(content, (int) (timestamp / 1000L), null,
                        recording.getRepeat());

                if (getActivity() != null && AppInfoUtils.hasPermission(getActivity(), Manifest.permission.WRITE_CALENDAR)) {
                    CalendarSync.pushTaskToCalendar(getActivity(), task);
                }

                // 设置提醒
                repository.scheduleTaskAlarm(getActivity(), task);

                // 更新 Widget
                WidgetUpdater.sendUpdateBroadcast(getActivity());
                AppPreferences.getInstance().markTaskChanged();

                getActivity().finish();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }
}
