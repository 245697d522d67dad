/*
 * Shows a secret-word screen that either sets up a new word, asking for it twice, or checks an
 * entry against the stored word. SecretEditorLayout reports entries through the three listener
 * callbacks, and the screen ends with result code 2 after setup or 5 after a correct check.
 */
package com.nortator.shuidilist.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.nortator.base.activity.BaseActivity;
import com.nortator.base.util.AppPreferences;
import com.nortator.base.util.KeyboardUtils;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.widget.SecretEditorLayout;

public class ApplicationLockingActivity extends BaseActivity implements SecretEditorLayout.SecretChangeListener {

	private SecretEditorLayout secretEditor;
	private TextView titleView;
	private TextView tipView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_locking);
		secretEditor = findViewById(R.id.base_text);
		secretEditor.setOnSecretChangeListener(this);
		secretEditor.setSecret(AppPreferences.getInstance().getSecretWord());
		titleView = findViewById(R.id.base_title);
		tipView = findViewById(R.id.base_tip);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		// Back only leaves when the caller passed shuidi_extra_return as true; otherwise the
		// correct word is the only way out.
		if (getIntent().getBooleanExtra("shuidi_extra_return", false)) {
			super.onBackPressed();
		}
	}

	@Override
	public void onSecretChecked(SecretEditorLayout secretEditor, String secret, boolean equals) {
		// An empty stored word means setup mode, where equals compares the second entry with the
		// first one kept by onSecretEntered.
		if (TextUtils.isEmpty(AppPreferences.getInstance().getSecretWord())) {
			if (equals) {
				AppPreferences.getInstance().setSecretWord(secret);
				setResult(2);
				finish();
			} else {
				// Dropping the kept first entry and the typed text, with the title back to the
				// first prompt, starts setup over.
				secretEditor.setSecret(null);
				secretEditor.setText(null);
				titleView.setText(R.string.laboratory_function_secret_hint);
				tipView.setText(R.string.laboratory_function_secret_different);
			}
		} else if (equals) {
			// With shuidi_extra_lock set, a correct word also clears the stored word, so the next
			// visit lands in setup mode.
			if (getIntent().getBooleanExtra("shuidi_extra_lock", false)) {
				// Reset the secret word.
				AppPreferences.getInstance().setSecretWord("");
			}
			// Reset unlocking time.
			AppPreferences.getInstance().setUnlockTime(System.currentTimeMillis());
			KeyboardUtils.hideSoftInput(this, this.secretEditor);
			setResult(5);
			finish();
		} else {
			secretEditor.setText(null);
			tipView.setText(R.string.laboratory_function_secret_error);
		}
	}

	@Override
	public void onSecretEntered(SecretEditorLayout secretEditor, String secret) {
		titleView.setText(R.string.laboratory_function_secret_hint_again);
		secretEditor.setSecret(secret);
		secretEditor.setText(null);
	}

	@Override
	public void onSecretIncomplete(String secret) {
		if (!TextUtils.isEmpty(secret)) {
			tipView.setText(null);
		}
	}
}
