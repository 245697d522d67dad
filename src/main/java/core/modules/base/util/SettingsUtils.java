/*
 * Opens the system details screen for this app's package.
 */
package core.modules.base.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * The system settings page of this app, where its permissions are granted.
 */
public class SettingsUtils {

    public static void openAppSettings(Activity activity) {
        // The data URI is "package:" followed by the package name, which tells the details screen
        // which app to show.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        // setFlags replaces any flags already set on the intent.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
