/*
 * Creates or edits one task on an overlay screen made of an editor, an action menu and a date
 * picker, with optional voice input through the iFlytek SpeechUnderstander. Intent extras set the
 * editor's top offset, a preset tag, a preset date or a JSON task to edit, and loadInitialTask
 * picks among them. Picked dates and parsed voice results all pass through applyAlarmTime to set
 * the editor's time label, and saveTask creates or updates the task through TaskRepository and
 * returns it as JSON with RESULT_OK. The layouts call back in through CreateCallback; voice
 * results arrive through SpeechUnderstanderListener.
 */
package com.nortator.shuidilist.create;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechUnderstander;
import com.iflytek.cloud.SpeechUnderstanderListener;
import com.iflytek.cloud.UnderstanderResult;
import com.nortator.base.activity.BaseActivity;
import com.nortator.base.listener.SimpleAnimationListener;
import com.nortator.base.utils.AppInfo;
import com.nortator.base.utils.DebugConfig;
import com.nortator.base.utils.KeyboardUtils;
import com.nortator.shuidilist.ApiHelper;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.home.MainTask;
import com.nortator.shuidilist.home.RecordingResult;
import com.nortator.shuidilist.home.TaskRepository;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class HomeCreateActivity extends BaseActivity implements
        SpeechUnderstanderListener ,
        CreateCallback {

    private HomeCreateEditorLayout editorLayout;
    private HomeCreateMenuLayout menuLayout;
    private HomeCreateDateLayout dateLayout;
    private ImageView volumeIcon;
    private View coverView;

    /**
     * Created lazily on first voice input, so it stays null until startVoiceInput runs with the
     * record permission granted.
     */
    private SpeechUnderstander speechUnderstander;

    /**
     * Null for a new task; set only when the "shuidi.Extra.TASK" extra parses, which switches
     * saveTask to an update.
     */
    private MainTask editingTask;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_home_create );

        final float density = getResources().getDisplayMetrics().density;
        // Top offset in dp, 10 when the caller omits it. Example: 60 on a density of 3.0 gives a
        // 180 px top margin.
        final int top = getIntent().getIntExtra( "shuidi.Extra.POSITION" , 10 );

        editorLayout = (HomeCreateEditorLayout) findViewById( R.id.base_top );
        editorLayout.setCreateEditorCallback( this );
        editorLayout.setCurrentTag( getIntent().getStringExtra( "shuidi.Extra.TAG" ) );
        editorLayout.setTagSuggestions( this , TaskRepository.getInstance().getAllTags() );
        final RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams) editorLayout.getLayoutParams();
        layoutParams.setMargins( 0 , (int) ( top * density ) , 0 , 0 );

        menuLayout = (HomeCreateMenuLayout) findViewById( R.id.base_center );
        menuLayout.setCreateEditorCallback( this );
        // Menu buttons start disabled; onRepeatCountChanged enables them once the count is above
        // zero.
        menuLayout.setButtonsEnabled( false );

        dateLayout = (HomeCreateDateLayout) findViewById( R.id.base_bottom );
        dateLayout.setCreateEditorCallback( this );

        coverView = findViewById( R.id.base_cover );
        volumeIcon = (ImageView) coverView.findViewById( R.id.home_create_volume );

        final View transparentView = findViewById( R.id.base_enable );
        // The tap area covers the offset plus 60dp, e.g. (10 + 60) dp by default.
        transparentView.getLayoutParams().height = (int) ( density * ( top + 60 ) );
        transparentView.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // Ignored while the voice cover is showing, so a tap cannot submit
                // mid-recognition.
                if ( coverView.getVisibility() != View.GONE ) {
                    return;
                }
                editorLayout.submit();
            }
        } );

        // Runs after every layout is bound, since loadInitialTask writes into editorLayout and
        // dateLayout.
        loadInitialTask( getIntent().getStringExtra( "shuidi.Extra.TASK" ) , getIntent().getIntExtra( "shuidi.Extra.DATE" , 0 ) );
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The keyboard is shown after 600 ms, and only when the date picker is not on screen.
        if ( dateLayout.getVisibility() != View.VISIBLE ) {
            new Handler().postDelayed( new Runnable() {
                @Override
                public void run() {
                    KeyboardUtils.showKeyboard( HomeCreateActivity.this , editorLayout.getEditorFocus() );
                }
            } , 600 );
        }

        final View tempView = findViewById( R.id.base_empty );
        // 编辑模式
        if ( editingTask != null ) {
            // In edit mode the editor and menu appear at once and only the backdrop fades in.
            editorLayout.setVisibility( View.VISIBLE );
            menuLayout.setVisibility( View.VISIBLE );
            // The fades run only while the backdrop is still GONE, so later resumes do not replay
            // them.
            if ( tempView.getVisibility() == View.GONE ) {
                final AlphaAnimation animation = new AlphaAnimation( 0f , 1f );
                animation.setDuration( 300 );
                tempView.setVisibility( View.VISIBLE );
                tempView.startAnimation( animation );
            }
        } else {
            if ( tempView.getVisibility() == View.GONE ) {
                final AlphaAnimation animation = new AlphaAnimation( 0f , 1f );
                animation.setAnimationListener( new SimpleAnimationListener() {
                    @Override
                    public void onAnimationEnd( final Animation animation ) {
                        // For a new task the menu appears only after the 300 ms backdrop fade
                        // ends.
                        menuLayout.setVisibility( View.VISIBLE );
                    }
                } );
                animation.setDuration( 300 );
                tempView.setVisibility( View.VISIBLE );
                tempView.startAnimation( animation );

                final AlphaAnimation editorAnimation = new AlphaAnimation( 0f , 1f );
                // The editor fades in from 500 ms to 800 ms, after the backdrop fade has finished.
                editorAnimation.setStartOffset( 500 );
                editorAnimation.setDuration( 300 );
                editorLayout.setVisibility( View.VISIBLE );
                editorLayout.startAnimation( editorAnimation );
            }

        }
    }

    @Override
    protected void onPause() {

        // Stops recognition if voice mode is still showing when the screen leaves the foreground.
        if ( coverView.getVisibility() == View.VISIBLE ) {
            speechUnderstander.stopUnderstanding();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // 释放语音识别
        if ( speechUnderstander != null ) {
            // Null when voice input was never used on this screen.
            speechUnderstander.destroy();
        }
        super.onDestroy();
    }

    private void initSpeechUnderstander() {
        speechUnderstander = SpeechUnderstander.createUnderstander(
                this , new InitListener() {
                    @Override
                    public void onInit( final int i ) {
                        if ( DebugConfig.isDebug() ) {
                            DebugConfig.log( "understander init status : " + i );
                        }
                    }
                } );
        // Chinese recognition with JSON results; onResult relies on the JSON result type because
        // it parses the string into RecordingResult.
        speechUnderstander.setParameter( "language" , "zh_cn" );
        speechUnderstander.setParameter( "result_type" , "json" );
        speechUnderstander.setParameter( "nlp_version" , "2.0" );
        speechUnderstander.setParameter( "domain" , "iat" );
        speechUnderstander.setParameter( "asr_ptt" , "0" );
    }

    @Override
    public void onBeginOfSpeech() {
    }

    @Override
    public void onEndOfSpeech() {
        // Shared exit from voice mode, also called by onResult, onError and cancelVoiceInput:
        // hides the cover, leaves selection mode and restores the editor with the cursor at the
        // end.
        coverView.setVisibility( View.GONE );
        menuLayout.setSelectionMode( false );
        editorLayout.setVisibility( View.VISIBLE );

        // 弹出软键盘并把光标移到输入框末尾
        final EditText editText = editorLayout.getEditorFocus();
        if ( editText != null ) {
            KeyboardUtils.showKeyboard( this , editText );
            editText.requestFocus();
            editText.setSelection( editText.getText().length() );
        }
    }

    @Override
    public void onResult( final UnderstanderResult understanderResult ) {
        onEndOfSpeech();
        final String resultString = understanderResult.getResultString();
        if ( DebugConfig.isDebug() ) {
            DebugConfig.log( "understand result : " + resultString );
        }
        // Recognized text replaces the editor text only when non-empty; without content the clock
        // and date are ignored.
        final RecordingResult recordingResult = JSON.parseObject( resultString , RecordingResult.class );
        if ( recordingResult != null ) {
            final String content = recordingResult.getContent();
            if ( !TextUtils.isEmpty( content ) ) {
                editorLayout.setEditorText( content );
                final String clock = recordingResult.getClock();
                if ( !TextUtils.isEmpty( clock ) ) {
                    final String date = recordingResult.getDate();
                    // An empty date or "CURRENT_DAY" means today at the spoken clock; e.g.
                    // "08:30:00" sets hour 8, minute 30, second 0 on today's date.
                    if ( TextUtils.isEmpty( date ) || "CURRENT_DAY".equals( date ) ) {
                        try {
                            final String[] split = clock.split( ":" );
                            final Calendar calendar = Calendar.getInstance( Locale.getDefault() );
                            calendar.set( Calendar.HOUR_OF_DAY , Integer.parseInt( split[ 0 ] ) );
                            calendar.set( Calendar.MINUTE , Integer.parseInt( split[ 1 ] ) );
                            calendar.set( Calendar.SECOND , Integer.parseInt( split[ 2 ] ) );
                            applyAlarmTime( calendar.getTimeInMillis() , !TextUtils.isEmpty( recordingResult.getRepeat() ) );
                        } catch ( Exception e ) {
                            // A clock with fewer than three colon parts or a non-number lands
                            // here; it is only printed and the time label stays unchanged.
                            e.printStackTrace();
                        }
                    } else {
                        // Any other date is joined with the clock and read as "yyyy-MM-dd
                        // HH:mm:ss"; a parse failure is printed and the label is left as it was.
                        final String stringBuilder = date + " " + clock;
                        final SimpleDateFormat format = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" , Locale.getDefault() );
                        try {
                            // A non-empty repeat field shows the time as repeating.
                            applyAlarmTime( format.parse( stringBuilder ).getTime() , !TextUtils.isEmpty( recordingResult.getRepeat() ) );
                        } catch ( final ParseException e ) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onVolumeChanged( final int i , final byte[] bytes ) {
        // Maps the volume level to four icons in steps of five: below 5, 5 to 9, 10 to 14, and 15
        // up; e.g. 12 gives icon 3.
        if ( i < 5 ) {
            volumeIcon.setImageResource( R.drawable.ic_home_voice_1 );
        } else if ( i < 10 ) {
            volumeIcon.setImageResource( R.drawable.ic_home_voice_2 );
        } else if ( i < 15 ) {
            volumeIcon.setImageResource( R.drawable.ic_home_voice_3 );
        } else {
            volumeIcon.setImageResource( R.drawable.ic_home_voice_4 );
        }
    }

    @Override
    public void onError( final SpeechError error ) {
        if ( DebugConfig.isDebug() ) {
            DebugConfig.log( "speech error : " + error.getErrorDescription() );
        }
        // Errors only end voice mode; the editor keeps whatever text it had.
        onEndOfSpeech();
    }

    @Override
    public void onEvent( final int i , final int i1 , final int i2 , final Bundle bundle ) {
        if ( DebugConfig.isDebug() ) {
            DebugConfig.log( "speech event : " + i + " " + i1 + " " + i2 );
        }
    }

    @Override
    public void onTodayPicked() {
        final Calendar calendar = ApiHelper.getTodayCalendar();
        // Today from ApiHelper, shown as non-repeating with calendar unit 0.
        applyAlarmTime( calendar.getTimeInMillis() , false );
        dateLayout.setSelectedDate( calendar , 0 );
    }

    @Override
    public void onNextDatePicked() {
        final long nextSuitableDate = ApiHelper.getNextSuitableTime();
        // The repeat flag follows the date layout's current unit, while the picker itself is reset
        // to unit 0.
        applyAlarmTime( nextSuitableDate , dateLayout.getDateUnity() != 0 );
        final Calendar calendar = Calendar.getInstance( Locale.getDefault() );
        calendar.setTimeInMillis( nextSuitableDate );
        dateLayout.setSelectedDate( calendar , 0 );
    }

    @Override
    public void onEditorDismissed() {
        final EditText editText = editorLayout.getEditorFocus();
        if ( editText != null ) {
            KeyboardUtils.hideKeyboard( this , editText );
        }
        // Hides the keyboard and locks the inputs; the menu is swapped for the date picker only if
        // the picker is not already showing.
        editorLayout.disableInputs();
        if ( dateLayout.getVisibility() != View.VISIBLE ) {
            menuLayout.setVisibility( View.GONE );
            dateLayout.showWithAnimation();
        }
    }

    @Override
    public void onDateSelected( final long time , final int unity ) {
        // A non-zero unit marks the time as repeating; the picker closes and the menu returns.
        applyAlarmTime( time , unity != 0 );
        dateLayout.setVisibility( View.GONE );
        menuLayout.setVisibility( View.VISIBLE );
    }

    @Override
    public void startVoiceInput() {
        if ( !AppInfo.hasPermission( this , Manifest.permission.RECORD_AUDIO ) ) {
            // Request code 10; onRequestPermissionsResult calls this method again once the
            // permission is granted.
            ActivityCompat.requestPermissions( this , new String[]{ Manifest.permission.RECORD_AUDIO } , 10 );
        } else {
            if ( speechUnderstander == null ) {
                initSpeechUnderstander();
            }
            // 隐藏软键盘
            final EditText editText = editorLayout.getEditorFocus();
            if ( editText != null ) {
                KeyboardUtils.hideKeyboard( this , editText );
            }
            // The cover and selection mode come up before recognition starts; onEndOfSpeech
            // reverses these steps.
            coverView.setVisibility( View.VISIBLE );
            editorLayout.setVisibility( View.GONE );
            menuLayout.setSelectionMode( true );
            speechUnderstander.startUnderstanding( this );
        }
    }

    @Override
    public void stopVoiceInput() {
        // Needs speechUnderstander to exist, which only startVoiceInput ensures.
        speechUnderstander.stopUnderstanding();
    }

    @Override
    public void cancelVoiceInput() {
        speechUnderstander.cancel();
        // Cancelling restores the editor view directly through onEndOfSpeech.
        onEndOfSpeech();
    }

    @Override
    public void showMenuLayout() {
        // resetInputs may return null, in which case the keyboard and cursor are left alone.
        final EditText input = editorLayout.resetInputs();
        if ( input != null ) {
            KeyboardUtils.showKeyboard( this , input );
            input.setSelection( input.getText().length() );
        }
        dateLayout.setVisibility( View.GONE );
        menuLayout.setVisibility( View.VISIBLE );
    }

    @Override
    public void finish() {
        super.finish();
        // Replaces the exit animation with a fade-out on every finish, including after a save.
        overridePendingTransition( 0 , R.anim.activity_alpha_out );
    }

    @Override
    public void clearEditor() {
        editorLayout.showTagInput();
    }

    @Override
    public void onCancelClicked() {
        finish();
    }

    @Override
    public void onRepeatCountChanged( final int count ) {
        // Menu buttons stay disabled while the count is zero or below.
        menuLayout.setButtonsEnabled( count > 0 );
    }

    @Override
    public void saveTask( final String task , final String tag , final Integer repeat ) {

        // The date layout's calendar unit is stored with the task for both create and update.
        final int calendarUnity = dateLayout.getDateUnity();
        final TaskRepository repository = TaskRepository.getInstance();
        if ( editingTask == null ) {
            // The tag name is resolved through findTag; the new task is serialized under
            // "shuidi.Extra.TASK" for the caller's onActivityResult.
            final MainTask mainTask = repository.createTask( task , repeat , repository.findTag( tag ) , calendarUnity );
            final Intent intent = new Intent();
            intent.putExtra( "shuidi.Extra.TASK" , JSON.toJSONString( mainTask ) );
            setResult( RESULT_OK , intent );
            finish();
        } else {
            // 更新正在编辑的任务
            repository.updateTask( editingTask , task , repeat , repository.findTag( tag ) , calendarUnity );
            final Intent intent = new Intent();
            // Serializes the same editingTask object that was passed to updateTask.
            intent.putExtra( "shuidi.Extra.TASK" , JSON.toJSONString( editingTask ) );
            setResult( RESULT_OK , intent );
            finish();
        }
    }

    /**
     * Time is in milliseconds; after setting the label the editor regains focus with the keyboard
     * open and the cursor at the end.
     */
    private void applyAlarmTime( final long time , final boolean hasRepeat ) {
        editorLayout.setTimeLabel( time , hasRepeat );
        final EditText editText = editorLayout.getEditorFocus();
        if ( editText != null ) {
            KeyboardUtils.showKeyboard( this , editText );
            editText.requestFocus();
            editText.setSelection( editText.getText().length() );
        }
    }

    /**
     * 加载初始化的数据
     *
     * @param serializeTask 序列化对象
     * @param dateExtra 日期
     */
    private void loadInitialTask( final String serializeTask , final int dateExtra ) {
        // A date preset applies only when no task is being edited and the value is positive; e.g.
        // BrowseDateActivity's dayStart + 28800 presets 08:00 of that day, non-repeating.
        if ( TextUtils.isEmpty( serializeTask ) && dateExtra > 0 ) {

            final Calendar calendar = Calendar.getInstance( Locale.getDefault() );
            calendar.setTimeInMillis( dateExtra * 1000L );
            applyAlarmTime( calendar.getTimeInMillis() , false );
            dateLayout.setSelectedDate( calendar , 0 );

        } else if ( TextUtils.isEmpty( serializeTask ) ) {

            // No task and no date: the picker starts at the current time.
            final Calendar calendar = Calendar.getInstance( Locale.getDefault() );
            dateLayout.setSelectedDate( calendar , 0 );

        } else {
            editingTask = JSON.parseObject( serializeTask , MainTask.class );
            // Text that does not parse to an object leaves editingTask null, so the screen acts as
            // a new-task screen with the picker at now.
            if ( editingTask == null ) {

                final Calendar calendar = Calendar.getInstance( Locale.getDefault() );
                dateLayout.setSelectedDate( calendar , 0 );

            } else {
                editorLayout.bindTask( editingTask );
                // An expire of 0 means the task has no time, so the picker starts at now and no
                // label is set.
                if ( editingTask.getExpire() == 0 ) {

                    final Calendar calendar = Calendar.getInstance( Locale.getDefault() );
                    dateLayout.setSelectedDate( calendar , 0 );

                } else {
                    // Expire is stored in seconds; the long cast before multiplying by 1000 avoids
                    // int overflow, and a non-zero calendar unit shows the time as repeating and
                    // is restored in the picker.
                    applyAlarmTime( (long) editingTask.getExpire() * 1000 , ( editingTask.getCalendarUnit() != 0 ) );
                    final Calendar calendar = Calendar.getInstance( Locale.getDefault() );
                    calendar.setTimeInMillis( (long) editingTask.getExpire() * 1000 );
                    dateLayout.setSelectedDate( calendar , editingTask.getCalendarUnit() );

                }
            }
        }


    }

    @Override
    public void onRequestPermissionsResult( int requestCode , @NonNull String[] permissions , @NonNull int[] grantResults ) {
        // Only request code 10 is handled; a denial or an empty result leaves voice input off with
        // no message.
        if ( requestCode == 10 && grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
            startVoiceInput();
        }
    }
}
