/*
 * Records a spoken task and turns the speech service's understanding result into a saved task. A
 * SpeechUnderstander is built in onCreate with JSON output. Listening starts on the base
 * fragment's lazy-load hook once RECORD_AUDIO is granted, and the volume callback swaps the
 * microphone icon. onResult parses the content, clock, date and repeat, creates a plain or timed
 * task, then updates calendar, widgets and alarm and closes the activity; the two buttons stop or
 * cancel the session.
 */
package layout;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechUnderstander;
import com.iflytek.cloud.SpeechUnderstanderListener;
import com.iflytek.cloud.UnderstanderResult;
import com.nortator.base.dialog.BaseFragment;
import com.nortator.base.util.AppInfoUtils;
import com.nortator.base.util.AppPreferences;
import com.nortator.base.util.LogUtils;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.activity.home.RecordingResult;
import com.nortator.shuidilist.calendar.CalendarSync;
import com.nortator.shuidilist.database.index.MainTask;
import com.nortator.shuidilist.database.index.TaskRepository;
import com.nortator.shuidilist.widget.WidgetUpdater;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class VoiceRecordFragment extends BaseFragment implements View.OnClickListener, SpeechUnderstanderListener {

    /**
     * Set in onCreateView and read by onVolumeChanged, so volume callbacks rely on the view
     * existing.
     */
    private ImageView voiceIcon;
    /**
     * Created in onCreate, re-created in startListening if missing, and cancelled in onDestroy.
     */
    private SpeechUnderstander understander;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initUnderstander();
    }

    @NonNull
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.widget_custom_layout_recorder, container, false);
        view.findViewById(R.id.base_right).setOnClickListener(this);
        view.findViewById(R.id.base_left).setOnClickListener(this);
        voiceIcon = view.findViewById(R.id.base_image);
        return view;
    }

    @Override
    public void onClick(View view) {
        if (R.id.base_right == view.getId()) {
            // Stopping only ends recording and leaves the activity open, so closing is left to
            // onResult; the other button cancels and closes without saving a task.
            understander.stopUnderstanding();
        } else {
            understander.cancel();
            getActivity().finish();
        }
    }

    @Override
    public void onDestroy() {
        // Leaving by the back key ends the recording too, so no result comes after the screen.
        understander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onLazyLoad() {
        startListening();
    }

    private void initUnderstander() {
        understander = SpeechUnderstander.createUnderstander(getActivity(), new InitListener() {
            @Override
            public void onInit(int code) {
                if (LogUtils.isDebug()) {
                    LogUtils.log("understander init status : " + code);
                }
            }
        });
        // Language comes from the user's analysis preference; the json result type is what the
        // fastjson parse in onResult expects.
        understander.setParameter("language", AppPreferences.getInstance().getAnalysisType());
        understander.setParameter("result_type", "json");
        understander.setParameter("nlp_version", "2.0");
        understander.setParameter("domain", "iat");
        understander.setParameter("asr_ptt", "0");
    }

    @Override
    public void onEvent(int eventType, int arg1, int arg2, Bundle bundle) {
        if (LogUtils.isDebug()) {
            LogUtils.log("speech event : " + eventType + " " + arg1 + " " + arg2);
        }
    }

    @Override
    public void onResult(UnderstanderResult result) {
        String cloudResult = result.getResultString();
        if (LogUtils.isDebug()) {
            LogUtils.log("widget understand result : " + cloudResult);
        }

        // A null parse or empty content returns here without saving, and the screen stays open.
        RecordingResult recordingResult = JSON.parseObject(cloudResult, RecordingResult.class);
        if (null == recordingResult) {
            return;
        }
        String content = recordingResult.getContent();
        if (TextUtils.isEmpty(content)) {
            return;
        }
        String time = recordingResult.getClock();
        // With no clock, a simple task with time 0 is created at once.
        if (TextUtils.isEmpty(time)) {
            MainTask addedTask = TaskRepository.getInstance().createSimpleTask(content, 0, null);
            if (getActivity() != null && AppInfoUtils.hasPermission(getActivity(), Manifest.permission.WRITE_CALENDAR)) {
                CalendarSync.pushTaskToCalendar(getActivity(), addedTask);
            }
            TaskRepository.getInstance().scheduleTaskAlarm(getActivity(), addedTask);
            WidgetUpdater.sendUpdateBroadcast(getActivity());
            AppPreferences.getInstanceWithContext(getActivity()).markTaskChanged();
            AppPreferences.getInstanceWithContext(getActivity()).markCalendarChanged();
            getActivity().finish();
            return;
        }

        String date = recordingResult.getDate();
        // A clock with no date, or with CURRENT_DAY, sets today's date to that time: clock
        // 08:30:00 gives today at 08:30:00, stored as seconds cast to int. The clock needs three
        // colon-separated numbers; a shorter or non-numeric one throws, is caught, and nothing is
        // saved.
        if (TextUtils.isEmpty(date) || "CURRENT_DAY".equals(date)) {
            try {
                String[] clock = time.split(":");
                Calendar calendar = Calendar.getInstance(Locale.getDefault());
                calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(clock[0]));
                calendar.set(Calendar.MINUTE, Integer.parseInt(clock[1]));
                calendar.set(Calendar.SECOND, Integer.parseInt(clock[2]));

                TaskRepository repository = TaskRepository.getInstance();
                MainTask addedTask = repository.createRepeatingTask(content,
                        (int) (calendar.getTimeInMillis() / 1000L), null, recordingResult.getRepeat());
                if (getActivity() != null && AppInfoUtils.hasPermission(getActivity(), Manifest.permission.WRITE_CALENDAR)) {
                    CalendarSync.pushTaskToCalendar(getActivity(), addedTask);
                }
                repository.scheduleTaskAlarm(getActivity(), addedTask);
                WidgetUpdater.sendUpdateBroadcast(getActivity());
                AppPreferences.getInstanceWithContext(getActivity()).markTaskChanged();
                AppPreferences.getInstanceWithContext(getActivity()).markCalendarChanged();
                getActivity().finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Any other date is joined to the clock and must match yyyy-MM-dd HH:mm:ss; a parse
            // failure is caught and nothing is saved.
            date += " " + time;
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            try {
                Date taskTime = format.parse(date);
                int expire = (int) (taskTime.getTime() / 1000L);

                TaskRepository repository = TaskRepository.getInstance();
                MainTask addedTask = repository.createRepeatingTask(content, expire, null, recordingResult.getRepeat());
                if (getActivity() != null && AppInfoUtils.hasPermission(getActivity(), Manifest.permission.WRITE_CALENDAR)) {
                    CalendarSync.pushTaskToCalendar(getActivity(), addedTask);
                }
                repository.scheduleTaskAlarm(getActivity(), addedTask);
                WidgetUpdater.sendUpdateBroadcast(getActivity());
                AppPreferences.getInstanceWithContext(getActivity()).markTaskChanged();
                AppPreferences.getInstanceWithContext(getActivity()).markCalendarChanged();
                getActivity().finish();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onError(SpeechError error) {
        if (LogUtils.isDebug()) {
            LogUtils.log("speech error : " + error.getErrorDescription());
        }
        onEndOfSpeech();
    }

    @Override
    public void onVolumeChanged(int volume, byte[] bytes) {
        // Volume bands pick the icon: 0–4, 5–9, 10–14, and 15 and up; volume 12, for example,
        // shows the third image.
        if (volume < 5) {
            voiceIcon.setImageResource(R.drawable.ic_widget_voice_1);
        } else if (volume < 10) {
            voiceIcon.setImageResource(R.drawable.ic_widget_voice_2);
        } else if (volume < 15) {
            voiceIcon.setImageResource(R.drawable.ic_widget_voice_3);
        } else {
            voiceIcon.setImageResource(R.drawable.ic_widget_voice_4);
        }
    }

    @Override
    public void onBeginOfSpeech() {
        //Not need to be implemented.
    }

    @Override
    public void onEndOfSpeech() {
        //Not need to be implemented.
    }

    private void startListening() {
        if (!AppInfoUtils.hasPermission(getActivity(), Manifest.permission.RECORD_AUDIO)) {
            // Request code 10 ties this request to onRequestPermissionsResult, which calls back
            // here once the permission is granted.
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 10);
        } else {
            if (null == understander) {
                initUnderstander();
            }
            understander.startUnderstanding(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // A denial or an empty result does nothing, so the screen stays open without listening.
        if (requestCode == 10 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startListening();
        }
    }
}
