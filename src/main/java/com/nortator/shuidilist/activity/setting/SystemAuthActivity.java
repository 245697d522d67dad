/*
 * Lists the app's runtime permissions with their granted state, plus a sentence linking the terms
 * and privacy pages, and lets the user request a permission group. Adapter rows and
 * permissionGroups share one index order: microphone, camera, phone state, calendar, storage. The
 * first onResume fills permissionGroups, and later resumes re-check each group and mark newly
 * granted rows. A denial the system will no longer prompt for sends the user to the app settings
 * screen.
 */
package com.nortator.shuidilist.activity.setting;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import core.modules.base.util.SettingsUtils;
import core.modules.app.adapter.setting.PermissionAdapter;
import core.modules.app.adapter.setting.PermissionItem;

import com.nortator.base.util.AppInfoUtils;
import com.nortator.shuidilist.R;
import com.nortator.base.activity.NavigateActivity;
import com.nortator.base.activity.WebViewActivity;

import java.util.ArrayList;
import java.util.List;

public class SystemAuthActivity extends NavigateActivity {

	/**
	 * Each entry holds the permission names for the adapter row at the same index; empty until the
	 * first onResume.
	 */
	public List<String[]> permissionGroups = new ArrayList<>();

	public PermissionAdapter permissionAdapter;

	@Override
	public View createContentView(LayoutInflater inflater, ViewGroup viewGroup) {

		View convertView = inflater.inflate(2131361863, viewGroup, false);



		setTitle(2131624377);

		RecyclerView recyclerView = convertView.findViewById(R.id.recycler_view);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);

		recyclerView.setNestedScrollingEnabled(false);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(setupAdapter());

		TextView privacyText = convertView.findViewById(R.id.policy_text);

		privacyText.setMovementMethod(LinkMovementMethod.getInstance());

		privacyText.setText(buildPrivacyText());

		return convertView;
	}

	/**
	 * groupPos indexes permissionGroups, so it is valid only after the first onResume has filled
	 * it. From API 23 the whole group is requested with request code 0 and the answer arrives in
	 * onRequestPermissionsResult; older releases grant permissions at install time, so the user is
	 * sent to the app settings instead.
	 */
	public void requestPermissionGroup(int groupPos) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			ActivityCompat.requestPermissions(this, permissionGroups.get(groupPos), 0);

		} else {
			showToast(2131623982);

			SettingsUtils.openAppSettings(this);
		}

	}

	/**
	 * Same link building as LaunchActivity's agreement text, with a different sentence and link
	 * colour: the terms label is matched from the start and the policy label from the end of the
	 * formatted text.
	 */
	public final SpannableString buildPrivacyText() {

		String termsOfServiceFormat = getString(2131624410);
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

				// Clears the selection highlight left on the tapped TextView.
				if (widget instanceof TextView) ((TextView) widget).setHighlightColor(Color.TRANSPARENT);

			}

			@Override
			public void updateDrawState(@NonNull TextPaint ds) {
				ds.setColor(Color.parseColor("#4981B4"));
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
				ds.setColor(Color.parseColor("#4981B4"));
				ds.setUnderlineText(false);
			}

		}, privacyPolicyIndex, privacyPolicyIndex + privacyPolicySegment.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		return spannableString;
	}

	/**
	 * Row order here must match the group order added in onResume, because onResume updates row i
	 * from group i. Each item reads the current grant state when the view is created.
	 */
	public final RecyclerView.Adapter setupAdapter() {
		permissionAdapter = new PermissionAdapter(this);

		List<PermissionItem> items = new ArrayList<>();

		items.add(microphoneItem());
		items.add(cameraItem());
		items.add(phoneStateItem());
		items.add(calendarItem());
		items.add(storageItem());

		permissionAdapter.setItems(items);

		return permissionAdapter;

	}

	/**
	 * Granted only when both calendar permissions are held; one of the two is not enough.
	 */
	public final PermissionItem calendarItem() {
		PermissionItem item = new PermissionItem();

		item.setTitle(2131624347);

		if (AppInfoUtils.hasPermission(this, Manifest.permission.READ_CALENDAR)
			&& AppInfoUtils.hasPermission(this, Manifest.permission.WRITE_CALENDAR)) {
			item.setGranted(true);
		} else {
			item.setGranted(false);
		}

		return item;
	}

	public final PermissionItem cameraItem() {
		PermissionItem item = new PermissionItem();

		item.setTitle(2131624351);

		if (AppInfoUtils.hasPermission(this, Manifest.permission.CAMERA)) {
			item.setGranted(true);
		} else {
			item.setGranted(false);
		}

		return item;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Example: a two-permission group where the user grants one and denies the other gives
		// grantResults {GRANTED, DENIED}, so denied becomes true. An empty array, as when the
		// request is interrupted, leaves denied false and nothing happens.
		boolean denied = false;

		for (int grantResult : grantResults) {
			if (grantResult == PackageManager.PERMISSION_DENIED) {
				denied = true;
				break;
			}
		}

		if (denied) {

			// The rationale check needs API 23; on older releases a denial is left as is.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				boolean canAskAgain = false;

				for (String permission : permissions) {
					// canAskAgain becomes true if the system would still show a rationale for any
					// permission in the group.
					if (shouldShowRequestPermissionRationale(permission)) canAskAgain = true;
				}

				// The system will not ask again, so send the user to the settings
				if (!canAskAgain) {
					showToast(2131623982);

					SettingsUtils.openAppSettings(this);
				}

			}

		}

	}

	public final PermissionItem microphoneItem() {
		PermissionItem item = new PermissionItem();

		// Flags the first row of the list; microphone is added first in setupAdapter.
		item.setFirst(true);

		item.setTitle(2131624360);

		if (AppInfoUtils.hasPermission(this, Manifest.permission.RECORD_AUDIO)) {
			item.setGranted(true);
		} else {
			item.setGranted(false);
		}

		return item;
	}

	public final PermissionItem phoneStateItem() {
		PermissionItem item = new PermissionItem();

		item.setTitle(2131624362);

		if (AppInfoUtils.hasPermission(this, Manifest.permission.READ_PHONE_STATE)) {
			item.setGranted(true);
		} else {
			item.setGranted(false);
		}

		return item;
	}

	@Override
	public void onResume() {
		super.onResume();

		// On the first resume the rows already hold current state from createContentView, so only
		// the groups are filled; later resumes, such as returning from the dialog or settings,
		// re-check each group.
		if (permissionGroups.size() > 0) {

			for (int i = 0; i < permissionGroups.size(); i++) {

				boolean granted = true;

				for (String permission : permissionGroups.get(i)) {
					if (!AppInfoUtils.hasPermission(this, permission)) {
						granted = false;
						break;
					}
				}

				// Only a fully granted group updates its row; a group that is not fully granted
				// leaves its row as it was.
				if (granted) {
					permissionAdapter.getItems().get(i).setGranted(true);
					// Payload for a partial update of the item
					permissionAdapter.notifyItemChanged(i, Integer.valueOf(100861));
				}

			}

		} else {
			permissionGroups.add(new String[] { Manifest.permission.RECORD_AUDIO });
			permissionGroups.add(new String[] { Manifest.permission.CAMERA });
			permissionGroups.add(new String[] { Manifest.permission.READ_PHONE_STATE });
			// Calendar and storage request both permissions together, matching the two-permission
			// checks in calendarItem and storageItem.
			permissionGroups.add(new String[] { Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR });
			permissionGroups.add(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE });
		}

	}

	public final PermissionItem storageItem() {
		PermissionItem item = new PermissionItem();

		item.setTitle(2131624364);

		// Granted only when write and read external storage are both held.
		if (AppInfoUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			&& AppInfoUtils.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
			item.setGranted(true);
		} else {
			item.setGranted(false);
		}

		return item;
	}

}
