// Stand-in for Huawei Mobile Services (com.huawei.hms, not served): a status code and, where the
// user must act, the extras of the screen that settles it (BridgeActivity, started for a result).
package com.huawei.hms.support.api.client;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hms.activity.BridgeActivity;

public class Status {
    private final int statusCode;
    private final Intent resolution;

    public Status(int statusCode, Intent resolution) {
        this.statusCode = statusCode;
        this.resolution = resolution;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void startResolutionForResult(Activity activity, int requestCode) {
        if (resolution != null) {
            activity.startActivityForResult(new Intent(activity, BridgeActivity.class).putExtras(resolution), requestCode);
        }
    }
}
