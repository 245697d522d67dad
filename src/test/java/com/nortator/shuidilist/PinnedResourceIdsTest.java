/*
 * Checks that fixed numeric resource ids still name the expected resources, so a resource change
 * that renumbers them fails here instead of breaking code that relies on the numbers. Each pair
 * holds a number and the expected "type/name", which is compared with the fully qualified name
 * returned by Resources.getResourceName.
 */
package com.nortator.shuidilist;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The code uses these resource ids as numbers (LaunchActivity, ProfileAboutActivity, SystemAuthActivity, QuickAddService). */
@RunWith(RobolectricTestRunner.class)
public class PinnedResourceIdsTest {
    @Test public void numericIdsResolveToTheirResources() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // Each entry holds the number first and the "type/name" it must resolve to second.
        Object[][] pinned = {
            {2131558401, "raw/intro"}, {2131361863, "layout/activity_system_auth"},
            {2131623982, "string/permission_denied_tip"}, {2131624377, "string/system_auth_title"},
            {2131624410, "string/system_auth_privacy_format"}, {2131624552, "string/terms_of_service"},
            {2131624379, "string/privacy_policy"}, {2131624551, "string/terms_of_service_title"},
            {2131624378, "string/privacy_policy_title"}, {2131624347, "string/permission_calendar"},
            {2131624351, "string/permission_camera"}, {2131624360, "string/permission_microphone"},
            {2131624362, "string/permission_phone_state"}, {2131624364, "string/permission_storage"},
            {2131624393, "string/quick_add_content"}, {2131624338, "string/quick_add_text"},
            {2131624339, "string/quick_add_voice"}, {2131165343, "drawable/ic_notification_small"},
            {2131165342, "drawable/ic_notification_large"}, {2131165269, "drawable/ic_quick_add_text"},
            {2131165329, "drawable/ic_quick_add_voice"},
        };
        for (Object[] p : pinned) {
            // getResourceName throws Resources.NotFoundException for an unknown id, so a vanished
            // resource fails with an exception rather than a mismatch.
            assertEquals("com.nortator.shuidilist:" + p[1], res.getResourceName((Integer) p[0]));
        }
    }
}
