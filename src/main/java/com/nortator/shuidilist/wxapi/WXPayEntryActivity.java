/*
 * Receives WeChat payment results. onCreate and onNewIntent hand each incoming intent to the
 * IWXAPI, which calls back onResp. Only pay responses are acted on. On success the activity marks
 * a preference change and refreshes user info from the server; on an error it shows a toast. Every
 * pay outcome then closes the activity.
 */
package com.nortator.shuidilist.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.nortator.base.callback.JsonRequestCallback;
import com.nortator.base.util.AppPreferences;
import com.nortator.base.util.LogUtils;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.database.UserSession;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 当用户使用微信支付时，需要在包名下新建一个wxapi文件夹，并建立WXPayEntryActivity继承
 * 目的是接收微信服务器返回到的支付的最终状态。
 */
public class WXPayEntryActivity extends AppCompatActivity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wxpay_entry);

        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newest intent when this instance is reused.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Responses of any other type are ignored and leave the activity open.
        if (baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            if (LogUtils.isDebug()) {
                LogUtils.log("code:" + baseResp.errCode + "errstr:" + baseResp.errStr);
            }

            // 及时从服务端获取支付后信息
            if (baseResp.errCode == 0) {
                AppPreferences.getInstance().markLaboratoryChanged();
                // The callback is null, so the result of the refresh is not observed here.
                UserSession.getInstance().fetchUserInfo((JsonRequestCallback) null);
                finish();
            } else if (baseResp.errCode == -1) {
                Toast.makeText(this, R.string.error_occur_wxpay, Toast.LENGTH_SHORT).show();
                finish();
            } else {
                finish();
            }
        }
    }
}
