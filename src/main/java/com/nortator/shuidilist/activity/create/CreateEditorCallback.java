/*
 * Declares the callbacks through which the title editor, the option bar and the date panel hand
 * user actions to the fragment that hosts all three; only the host decides what to save, open or
 * close. The time units differ: saveTask takes seconds while onDateSelected passes milliseconds,
 * so a value passed from one to the other needs converting.
 */
package com.nortator.shuidilist.activity.create;

/**
 * What the editor, option and date panels report to the fragment that hosts them.
 */
public interface CreateEditorCallback {

    // Editor: a non-empty title with its tag (null for none) and time in seconds (null for none)
    void saveTask(String title, String tag, Integer timestamp);

    // Editor: the title length changed
    void updateOptions(int length);

    // Editor: the clear button on an empty title
    void closeTask();

    // Editor: submit with an empty title starts voice input
    void onVoiceStart();

    // Options: the tag button
    void onTagSelected();

    // Options: the "today" button
    void onTodaySelected();

    // Options: the "tomorrow" button
    void onTomorrowSelected();

    // Options: the date button opens the date panel
    void onPickDate();

    // Options in voice mode: cancel and finish
    void onVoiceCancel();

    void onVoiceStop();

    // Date panel: confirm, with the time in millis and the repeat unit (0 for none)
    void onDateSelected(long timestamp, int calendarUnit);

    // Date panel: clear
    void onDateCleared();
}
