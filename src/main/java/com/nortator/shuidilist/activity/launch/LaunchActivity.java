/*
 * Runs the first screen after the splash: it either forwards straight to home, plays an intro
 * video, or shows a swipeable guide whose last page reveals a start button. onCreate picks the
 * path from stored preferences. The start button and the already-seen case both call showVideo,
 * and the video's completion calls launchHome, which opens home, optionally the app lock, and
 * finishes with a fade. updatePageIndicators keeps the policy text, start button and indicator
 * images in step with the selected page, so setupViews must have filled those fields first.
 */
package com.nortator.shuidilist.activity.launch;

import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import core.modules.base.util.AppPreferences;
import core.modules.base.util.LocaleHelper;
import core.modules.app.adapter.launch.LaunchPagerAdapter;
import core.modules.app.config.AppConfig;
import core.modules.app.helper.ActivityHelper;

import com.kf5.sdk.R;
import com.nortator.base.activity.BaseActivity;
import com.nortator.base.activity.WebViewActivity;
import com.nortator.shuidilist.activity.ApplicationLockingActivity;
import com.nortator.shuidilist.activity.home.HomeIndexMainActivity;

/**
 * Registered as the VideoView's completion listener in setupVideo and as its prepared listener in
 * showVideo, so these two MediaPlayer callbacks start playback and lead out to home.
 */
public class LaunchActivity extends BaseActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

	public LaunchPagerAdapter pagerAdapter;
	public ImageView[] pageIndicators;

	public TextView policyText;

	public ImageButton startButton;
	public VideoView videoView;

	/**
	 * Page selected when the guide is built, and the page whose indicator state is drawn first.
	 */
	public int currentPage = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActivityHelper.init(this);

		// Below API 24 the stored locale is pushed into the application context here, before the
		// layout or any strings are loaded.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) LocaleHelper.applyLocale(getApplicationContext(), AppPreferences.getInstance().getLocale());

		// When the launch screen is skipped nothing is inflated and videoView stays null, which
		// onDestroy checks for.
		if (!AppPreferences.getInstance().shouldShowLaunch(this)) {
			launchHome();
			return;
		}

		setContentView(2131361842);

		// The video is configured on both paths so the start button can call showVideo later.
		setupVideo();

		// Once the guide has been seen the video is shown at once; otherwise the pager comes first
		// and the video waits for the start button.
		if (AppPreferences.getInstance().isGuideShown()) {
			showVideo();
		} else {
			setupViews();
		}

	}

	/**
	 * Formats the agreement sentence with the two link labels, then makes each label clickable by
	 * finding it in the formatted text. The terms label is matched from the front and the policy
	 * label from the back, so a label repeated in the sentence links its first or last occurrence
	 * respectively. Both labels must appear, since the found index goes straight into setSpan.
	 */
	public final SpannableString buildAgreementText() {
		String termsOfServiceFormat = getString(2131624086);
		String termsOfServiceSegment = getString(2131624552);
		String privacyPolicySegment = getString(2131624379);

		String privacyText = String.format(termsOfServiceFormat, termsOfServiceSegment, privacyPolicySegment);

		int termsOfServiceIndex = privacyText.indexOf(termsOfServiceSegment);
		int privacyPolicyIndex = privacyText.lastIndexOf(privacyPolicySegment);

		SpannableString spannableString = new SpannableString(privacyText);

		spannableString.setSpan(new ClickableSpan() {

			@Override
			public void onClick(@NonNull View widget) {
				Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);

				intent.putExtra("com.Shuidi.TITLE", getString(2131624551));
				intent.putExtra("com.Shuidi.URL", "http://app.example/tos");

				startActivity(intent);

				// Clears the selection highlight LinkMovementMethod leaves on the tapped text.
				if (widget instanceof TextView) ((TextView) widget).setHighlightColor(Color.TRANSPARENT);

			}

			@Override
			public void updateDrawState(@NonNull TextPaint ds) {
				// Replaces the default link styling with a fixed colour and no underline; the
				// second span below does the same.
				ds.setColor(Color.parseColor("#9B9B9B"));
				ds.setUnderlineText(false);
			}

		}, termsOfServiceIndex, termsOfServiceIndex + termsOfServiceSegment.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		spannableString.setSpan(new ClickableSpan() {

			@Override
			public void onClick(@NonNull View widget) {
				Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);

				intent.putExtra("com.Shuidi.TITLE", getString(2131624378));
				intent.putExtra("com.Shuidi.URL", "http://app.example/policy");

				startActivity(intent);

				if (widget instanceof TextView) ((TextView) widget).setHighlightColor(Color.TRANSPARENT);

			}

			@Override
			public void updateDrawState(@NonNull TextPaint ds) {
				ds.setColor(Color.parseColor("#9B9B9B"));
				ds.setUnderlineText(false);
			}

		}, privacyPolicyIndex, privacyPolicyIndex + privacyPolicySegment.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		return spannableString;

	}

	/**
	 * Home is started before the lock screen so the lock sits above home in the task, then this
	 * activity finishes so back does not return to it.
	 */
	public final void launchHome() {
		startActivity(new Intent(this, HomeIndexMainActivity.class));

		if (AppConfig.getInstance().isLockEnabled()) {
			Intent intent = new Intent(this, ApplicationLockingActivity.class);

			intent.putExtra("shuidi_extra_return", false);

			startActivity(intent);
		}

		finish();
	}

	public final void setupVideo() {

		videoView = (VideoView) findViewById(R.id.video);

		// Points the VideoView at a raw resource bundled in this package, addressed by package
		// name and resource id.
		String path = "android.resource://" + getPackageName() + "/2131558401";

		videoView.setVideoURI(Uri.parse(path));

		// Puts the video surface above the window so it draws over the rest of the layout.
		videoView.setZOrderOnTop(true);
		videoView.setOnCompletionListener(this);

	}

	public final void setupViews() {

		ViewPager startPager = (ViewPager) findViewById(R.id.start_pager);

		startButton = (ImageButton) findViewById(R.id.start);
		// INVISIBLE rather than GONE keeps the button's space reserved, so the layout does not
		// shift as updatePageIndicators toggles it.
		startButton.setVisibility(View.INVISIBLE);
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showVideo();
			}
		});

		// Indicator images indexed the same as pager positions by updatePageIndicators.
		pageIndicators = new ImageView[] {
			(ImageView) findViewById(R.id.performance),
			(ImageView) findViewById(R.id.experience),
			(ImageView) findViewById(R.id.team),
			(ImageView) findViewById(R.id.goals),
			(ImageView) findViewById(R.id.safety)
		};

		policyText = (TextView) findViewById(R.id.policy_text);
		// Without this movement method the ClickableSpans in the agreement text receive no taps.
		policyText.setMovementMethod(LinkMovementMethod.getInstance());
		policyText.setText(buildAgreementText());

		pagerAdapter = new LaunchPagerAdapter(getSupportFragmentManager());

		startPager.setAdapter(pagerAdapter);

		// The page listener is added after this, so the first indicator state is drawn by the
		// explicit call below rather than by onPageSelected.
		startPager.setCurrentItem(currentPage);

		updatePageIndicators(currentPage);

		startPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				updatePageIndicators(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

	}

	/**
	 * Registers onPrepared, the only place that starts playback; setupVideo only assigns the URI
	 * and the completion listener.
	 */
	public final void showVideo() {
		videoView.setVisibility(View.VISIBLE);
		videoView.setOnPreparedListener(this);
	}

	@Override
	public void finish() {
		super.finish();

		// Applied after every finish, including the one in launchHome, so leaving this screen
		// fades.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Goes home the same way as the skipped launch, so an enabled app lock still shows.
		launchHome();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// videoView is null when onCreate went straight to launchHome.
		if (videoView != null) {
			videoView.stopPlayback();
		}

	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Starts the prepared player; its completion then leads to launchHome.
		mp.start();
	}

	/**
	 * Example with an adapter of five pages: position 0 shows the policy text and hides the
	 * button, position 4 (count - 1) shows the button and hides the text, and the selected
	 * indicator is drawn at alpha 255 while the rest get 55.
	 */
	public final void updatePageIndicators(int position) {

		policyText.setVisibility(position == 0 ? View.VISIBLE : View.GONE);

		startButton.setVisibility(position == pagerAdapter.getCount() - 1 ? View.VISIBLE : View.INVISIBLE);

		for (int i = 0; i < pageIndicators.length; i++) {
			pageIndicators[i].setImageAlpha(i == position ? 0xff : 0x37);
		}

	}

}
