/*
 * Hands off to LaunchActivity by posting a zero-delay task from onStart that opens it with a
 * custom transition and finishes this activity.
 */
package com.nortator.shuidilist.activity.launch;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.nortator.base.activity.BaseActivity;

public class SplashActivity extends BaseActivity {

	public final Handler handler = new Handler();
	public final LaunchRunnable launchTask = new LaunchRunnable();

	public final void goToLaunch() {
		// Guards against starting LaunchActivity twice once this activity is finishing.
		if (isFinishing()) return;

		startActivity(new Intent(this, LaunchActivity.class));
		overridePendingTransition(2130771980, 2130771981);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Posting defers the switch to a later main-loop turn; onStop removes the task, so a
		// splash stopped first never launches.
		handler.postDelayed(launchTask, 0);
	}

	@Override
	public void onStop() {
		handler.removeCallbacks(launchTask);

		super.onStop();
	}

	public class LaunchRunnable implements Runnable {
		@Override
		public void run() {
			goToLaunch();
		}
	}

}
