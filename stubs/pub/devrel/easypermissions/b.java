// Stand-in for EasyPermissions' app-settings dialog under its obfuscated name b
// (pub.devrel.easypermissions.b, not served): built through b.a_2, a() shows it, and its OK button
// opens this app's page in the system settings.
package pub.devrel.easypermissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class b {
    private final Activity activity;
    private final String title;
    private final String rationale;

    private b(Activity activity, String title, String rationale) {
        this.activity = activity;
        this.title = title;
        this.rationale = rationale;
    }

    public void a() {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(rationale)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null)));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    /** Builder: a(title), b(rationale), then a() gives the dialog. */
    public static class a_2 {
        private final Activity activity;
        private String title;
        private String rationale;

        public a_2(Activity activity) {
            this.activity = activity;
        }

        public a_2 a(String title) {
            this.title = title;
            return this;
        }

        public a_2 b(String rationale) {
            this.rationale = rationale;
            return this;
        }

        public b a() {
            return new b(activity, title, rationale);
        }
    }
}
