// Stand-in for Huawei Mobile Services (com.huawei.hms, not served): the pay screen. It shows nothing
// and returns the outcome it was started with.
package com.huawei.hms.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class BridgeActivity extends Activity {
    public static final String RETURN_CODE = "returnCode";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent().putExtra(RETURN_CODE, getIntent().getIntExtra(RETURN_CODE, 30000)));
        finish();
    }
}
