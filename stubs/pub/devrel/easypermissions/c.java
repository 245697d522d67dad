// Stand-in for EasyPermissions under its obfuscated name c (pub.devrel.easypermissions.c, not
// served): the same checks and requests as EasyPermissions, and the hand-over of a request's result
// to receivers that implement c.a_2.
package pub.devrel.easypermissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class c {

    /** Receives a request's result: a() with the granted permissions, b() with the denied ones. */
    public interface a_2 {
        void a(int requestCode, List<String> perms);

        void b(int requestCode, List<String> perms);
    }

    public static boolean a(Context context, String... perms) {
        return EasyPermissions.hasPermissions(context, perms);
    }

    public static void a(Activity activity, String rationale, int requestCode, String... perms) {
        EasyPermissions.requestPermissions(activity, rationale, requestCode, perms);
    }

    public static void a(int requestCode, String[] perms, int[] results, Object... receivers) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < perms.length && i < results.length; i++) {
            (results[i] == PackageManager.PERMISSION_GRANTED ? granted : denied).add(perms[i]);
        }
        for (Object receiver : receivers) {
            if (!(receiver instanceof a_2)) continue;
            if (!granted.isEmpty()) ((a_2) receiver).a(requestCode, granted);
            if (!denied.isEmpty()) ((a_2) receiver).b(requestCode, denied);
        }
    }

    public static boolean a(Activity activity, List<String> perms) {
        return EasyPermissions.somePermissionPermanentlyDenied(activity, perms);
    }
}
