/*
 * Concrete home activity that forwards the centre-button tap, voice results and activity results
 * to the task list fragment, which sits at page 0 of the inherited pager.
 */
package com.nortator.shuidilist.activity.home;

import android.content.Intent;

/**
 * The home screen. A tap on the centre button opens the editor for a new task, a voice result
 * becomes a task, and results of the screens the list opens (editor, search) go back to the list.
 */
public class HomeIndexMainActivity extends HomeIndexViewActivity {

    private HomeIndexMainFragment getTaskFragment() {
        // Page 0 of the adapter is the task list fragment, and the cast fails if the page order
        // changes.
        return (HomeIndexMainFragment) pagerAdapter.getItem(0);
    }

    @Override
    protected void onTapped() {
        getTaskFragment().onTapped();
    }

    @Override
    protected void onRecordingResult(RecordingResult result) {
        // The superclass handles the result first, and only then does the list turn it into a
        // task.
        super.onRecordingResult(result);
        getTaskFragment().addVoiceTask(result);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes of requests a fragment started itself carry its index in the upper bits and were
        // handed to that fragment by super.
        if (requestCode >> 16 == 0) {
            getTaskFragment().onActivityResult(requestCode, resultCode, data);
        }
    }
}
