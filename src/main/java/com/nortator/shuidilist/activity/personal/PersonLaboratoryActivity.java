/*
 * Shows a laboratory feature page in a web view and turns the two overlay buttons into buy or open
 * controls, based on laboratory JSON received through intercepted URLs. The parsed Laboratory is
 * stored as the buttons' tags, and every later step reads it back from there. The coin button
 * posts a purchase to the server. The price button either opens an owned feature or connects the
 * Huawei client, whose onConnected callback builds and RSA-signs a PayReq. onResult starts the pay
 * screen with request code 403, and onActivityResult then grants ownership, reports a cancel or
 * offers a retry dialog.
 */
package com.nortator.shuidilist.activity.personal;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.finalteam.okhttpfinal.HttpRequest;
import cn.finalteam.okhttpfinal.RequestParams;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.client.PendingResult;
import com.huawei.hms.support.api.client.ResultCallback;
import com.huawei.hms.support.api.client.Status;
import com.huawei.hms.support.api.entity.pay.PayReq;
import com.huawei.hms.support.api.pay.HuaweiPay;
import com.huawei.hms.support.api.pay.PayResult;
import com.huawei.hms.support.api.pay.PayResultInfo;
import com.nortator.base.activity.WebViewActivity;
import com.nortator.base.callback.JsonRequestCallback;
import com.nortator.base.callback.ValueListener;
import com.nortator.base.util.AppPreferences;
import com.nortator.base.util.LogUtils;
import com.nortator.shuidilist.ApiConfig;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.activity.setting.ProfileFunctionActivity;
import com.nortator.shuidilist.database.UserSession;
import com.nortator.shuidilist.database.person.Laboratory;
import com.nortator.shuidilist.dialog.InformationDialog;
import com.nortator.shuidilist.dialog.PayLabFeatureDialog;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PersonLaboratoryActivity extends WebViewActivity implements View.OnClickListener,
        HuaweiApiClient.ConnectionCallbacks, HuaweiApiClient.OnConnectionFailedListener, ResultCallback {

    /**
     * Built once in onCreate with only the pay API and disconnected in onStop. A purchase made
     * after the activity comes back therefore has to reconnect, which is why startPurchase checks
     * isConnected and lets onConnected resume the payment.
     */
    private HuaweiApiClient huaweiClient;

    /**
     * Coin purchase button. It is shown only for published laboratories the user does not own, and
     * it is hidden again once ownership is granted.
     */
    private TextView rightButton;
    /**
     * Its tag holds the current Laboratory. onConnected, onActivityResult and grantOwnership all
     * read the laboratory back from here, so it must be tagged before a payment starts.
     */
    private TextView leftButton;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        huaweiClient = new HuaweiApiClient.Builder(this)
                .addApi(HuaweiPay.PAY_API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    @Override protected void onStop() {
        huaweiClient.disconnect();
        super.onStop();
    }

    @Override protected View createContentView(LayoutInflater inflater, ViewGroup parent) {
        final FrameLayout root = (FrameLayout) inflater.inflate(R.layout.activity_laboratory_detail, parent, false);

        rightButton = root.findViewById(R.id.base_right);
        rightButton.setOnClickListener(this);

        leftButton = root.findViewById(R.id.base_left);
        leftButton.setOnClickListener(this);

        // Adding the web view at index 0 places it beneath the buttons already in the inflated
        // frame, so the buttons draw on top of the page.
        final View webView = super.createContentView(inflater, root);
        root.addView(webView, 0);
        return root;
    }

    @Override protected void onUrlIntercepted(String data) {
        try {
            // Any parse failure, including a null result, is caught below and leaves the buttons
            // unchanged.
            final Laboratory laboratory = JSON.parseObject(data, Laboratory.class);
            // Published and owned (unpublished 0, owned 1) gets the open-feature button. Published
            // and not owned gets both price buttons. Unpublished gets neither, but the title is
            // still set.
            if (laboratory.getUnpublished() == 0 && laboratory.getOwned() == 1) {
                showSetFunctionButton();
                leftButton.setTag(laboratory);
            }
            else if (laboratory.getUnpublished() == 0) {
                showPriceButtons(laboratory);
            }

            setTitle(laboratory.getName());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override public void onClick(View view) {
        // Both buttons stay untagged until a laboratory has been parsed, so taps made before that
        // do nothing.
        if (view.getTag() == null) {
            return;
        }

        // The right button pays with coins through the server. Any other tagged view, which is the
        // left button, goes through startPurchase.
        if (R.id.base_right == view.getId()) {
            if (UserSession.getInstance().requireLogin(this)) {
                requestPurchase((Laboratory)view.getTag());
            }
        }
        else {
            startPurchase((Laboratory)view.getTag());
        }
    }

    @Override public String getInterceptPrefix() {
        return "droplist://";
    }

    @Override public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        final HuaweiApiAvailability availability = HuaweiApiAvailability.getInstance();
        // Only errors the user can resolve start the resolution flow, with request code 1000. That
        // result reaches onActivityResult, where any code other than 403 reloads the page. For
        // other errors nothing further happens and no payment is launched.
        if (availability.isUserResolvableError(connectionResult.getErrorCode())) {
            availability.resolveError(this,
                    connectionResult.getErrorCode(),
                    1000,
                    new HuaweiApiAvailability.OnUpdateListener() {
                        @Override public void onUpdateFailed(@NonNull ConnectionResult connectionResult) {

                        }
                    });
        }
    }

    @Override public void onConnectionSuspended(int cause) {
        if (LogUtils.isDebug()) {
            LogUtils.log("onConnectionSuspended, cause: " + cause + ", IsConnected: " + huaweiClient.isConnected());
        }
    }

    /**
     * Connection is requested only from startPurchase, so arriving here resumes the payment for
     * the laboratory tagged on the left button.
     */
    @Override public void onConnected() {
        final Laboratory laboratory = (Laboratory)leftButton.getTag();
        if (laboratory != null) {
            launchHuaweiPay(laboratory);
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only 403 comes from the pay screen started in handlePayResult. Every other request code,
        // such as the 1000 error resolution, just reloads the web page.
        if (403 != requestCode) {
            getWebView().reload();
            return;
        }

        final PayResultInfo result = HuaweiPay.HuaweiPayApi.getPayResultInfoFromIntent(data);
        // When the returned intent carries no pay info, PayLabFeatureDialog is shown. Its listener
        // holds the tagged laboratory and sends which == -20000 to startPurchase and which ==
        // -30000 to copyKefuToClipboard.
        if (result == null) {
            final ValueListener<Laboratory> callback = new ValueListener<Laboratory>() {

                @Override public void update(int which, Laboratory item) {
                    if (-20000 == which) {
                        startPurchase((Laboratory) leftButton.getTag());
                    }
                    else if (-30000 == which) {
                        copyKefuToClipboard();
                    }
                }
            };
            callback.setValue((Laboratory)leftButton.getTag());

            final PayLabFeatureDialog dialog = new PayLabFeatureDialog();
            dialog.setListener(callback);
            showDialog(dialog);
        }
        else {
            final int returnCode = result.getReturnCode();
            // Return code 30000 shows the cancel toast and 0 grants ownership locally. Any other
            // code is shown as a toast only in debug builds; otherwise it is ignored.
            if (returnCode == 30000) {
                showToast(R.string.laboratory_buy_cancel);
            }
            else if (result.getReturnCode() == 0) {
                grantOwnership((Laboratory)leftButton.getTag());
            }
            else if (LogUtils.isDebug()) {
                showToast("支付返回码 ：" + returnCode);
            }
        }
    }

    @Override public void onResult(Object o) {
        handlePayResult((PayResult) o);
    }

    /**
     * Receives the asynchronous result of HuaweiPayApi.pay and logs the status as JSON in debug
     * builds. Status code 0 opens the pay screen for request code 403, which onActivityResult
     * reads later. Any other status ends the flow here with no message to the user.
     */
    public void handlePayResult(PayResult payResult) {
        final Status status = payResult.getStatus();
        if (LogUtils.isDebug()) {
            try {
                LogUtils.log(JSON.toJSONString(status));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (status.getStatusCode() == 0) {
            try {
                status.startResolutionForResult(this, 403);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the price on the left and the coin cost on the right. Both buttons are tagged with the
     * same Laboratory object, so a change made through one tag is seen through the other.
     */
    private void showPriceButtons(Laboratory laboratory) {
        final String costFormat = getString(R.string.laboratory_buy_cost);
        leftButton.setText(String.format(costFormat, laboratory.getPrice()));
        leftButton.setBackgroundResource(R.color.color_laboratory_buy);
        leftButton.setTextColor(getResources().getColor(android.R.color.white));
        leftButton.setTag(laboratory);
        if (leftButton.getVisibility() != View.VISIBLE) {
            leftButton.setVisibility(View.VISIBLE);
        }

        final String coinsFormat = getString(R.string.laboratory_buy_coins);
        rightButton.setText(String.format(coinsFormat, laboratory.getCoins()));
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setTag(laboratory);
    }

    /**
     * Leaves the left button's tag alone; callers keep it set to the laboratory. The next tap
     * therefore reaches startPurchase, which sees owned == 1 and opens the feature page.
     */
    private void showSetFunctionButton() {
        leftButton.setText(R.string.laboratory_function_set);
        leftButton.setBackgroundResource(R.drawable.shape_laboratory_function);
        leftButton.setTextColor(getResources().getColor(R.color.base_gray_normal));
        if (leftButton.getVisibility() != View.VISIBLE) {
            leftButton.setVisibility(View.VISIBLE);
        }

        if (rightButton.getVisibility() != View.GONE) {
            rightButton.setVisibility(View.GONE);
        }
    }

    private void openFunctionPage(Laboratory laboratory) {
        // With no task extra, ProfileFunctionActivity is opened with the laboratory serialized as
        // JSON under the same key. With the extra present, this activity simply finishes.
        final String action = getIntent().getStringExtra("shuidi.Extra.TASK");
        if (TextUtils.isEmpty(action)) {
            final Intent intent = new Intent(this, ProfileFunctionActivity.class);
            intent.putExtra("shuidi.Extra.TASK", JSON.toJSONString(laboratory));
            startActivity(intent);
        }
        else {
            finish();
        }
    }

    /**
     * Posts the laboratory's fid. A success response grants ownership, and an error response shows
     * its message only when that message is non-empty. A transport failure runs the base callback
     * and then shows the generic failure toast.
     */
    private void requestPurchase(final Laboratory laboratory) {
        final RequestParams params = ApiConfig.createParams(this);
        params.addFormDataPart("fid", laboratory.getFid());

        HttpRequest.post(ApiConfig.purchaseUrl, params, new JsonRequestCallback("金币购买实验室功能") {

            @Override public void onJsonParsed(JSONObject json) {
                if (ApiConfig.isSuccess(json)) {
                    grantOwnership(laboratory);
                }
                else {
                    String message = json.getString("message");
                    if (!TextUtils.isEmpty(message)) {
                        showToast(message);
                    }
                }
            }

            @Override public void onFailure(int code, String message) {
                super.onFailure(code, message);
                showToast(R.string.laboratory_buy_failure);
            }
        });
    }

    private void startPurchase(Laboratory laboratory) {
        // Nothing happens unless requireLogin returns true. An owned laboratory opens its feature
        // page. Otherwise an unconnected client is connected first, with payment resuming in
        // onConnected, while a connected client pays at once.
        if (UserSession.getInstance().requireLogin(this)) {
            if (laboratory.getOwned() == 1) {
                openFunctionPage(laboratory);
            }
            else {
                if (!huaweiClient.isConnected()) {
                    huaweiClient.connect();
                }
                else {
                    launchHuaweiPay(laboratory);
                }
            }
        }
    }

    private void launchHuaweiPay(Laboratory laboratory) {
        // The request id joins the token and the current millis; for example, token t at 123456
        // gives t-123456. Repeated purchases of the same laboratory therefore get distinct ids.
        final String requestId = laboratory.getToken() + "-" + System.currentTimeMillis();

        String amount;
        // The price is formatted with two decimals, so 6 becomes 6.00 and 12.5 becomes 12.50.
        // Debug builds always use 0.01.
        final DecimalFormat format = new DecimalFormat("#0.00");
        if (!LogUtils.isDebug()) {
            amount = format.format(laboratory.getPrice());
        }
        else {
            amount = "0.01";
        }
        // Only these entries are signed. merchantName, serviceCatalog and extReserved are set on
        // the request but left out of the signature. The PayReq fields are read back from this
        // map, so the request carries exactly the signed values.
        Map<String, Object> rsaParams = new HashMap<>();
        rsaParams.put("applicationID", "YOUR_HUAWEI_APP_ID");
        rsaParams.put("merchantId", "YOUR_HUAWEI_MERCHANT_ID");
        rsaParams.put("productName", laboratory.getName());
        rsaParams.put("productDesc", laboratory.getDesc());
        rsaParams.put("requestId", requestId);
        rsaParams.put("amount", amount);
        // sdkChannel is stored as an Integer. The cast below unboxes it, and buildSignContent
        // renders it as 1 through String.valueOf.
        rsaParams.put("sdkChannel", 1);
        rsaParams.put("urlver", "2");

        PayReq payReq = new PayReq();
        payReq.applicationID = (String)rsaParams.get("applicationID");
        payReq.merchantId = (String)rsaParams.get("merchantId");
        payReq.productName = (String)rsaParams.get("productName");
        payReq.productDesc = (String)rsaParams.get("productDesc");
        payReq.sdkChannel = (Integer)rsaParams.get("sdkChannel");
        payReq.requestId = (String)rsaParams.get("requestId");
        payReq.amount = (String)rsaParams.get("amount");
        payReq.urlVer = (String)rsaParams.get("urlver");
        payReq.merchantName = getString(R.string.app_name);
        payReq.serviceCatalog = "1";
        // Carries userId-fid; for example, user 42 and fid 7 give 42-7.
        payReq.extReserved = UserSession.getInstance().getUserId() + "-" + laboratory.getFid();

        String content = buildSignContent(rsaParams);
        // signWithRsa returns null on empty input or on any exception, in which case the request
        // is sent with a null sign.
        payReq.sign = signWithRsa(content, "YOUR_RSA_PRIVATE_KEY");

        // 接入方使用payReq中的参数拉取华为支付及后续支付流程信息
        PendingResult<PayResult> payResult = HuaweiPay.HuaweiPayApi.pay(huaweiClient, payReq);

        // 异步接受PayResult返回支付结果
        payResult.setResultCallback(this);
    }

    private void grantOwnership(Laboratory laboratory) {
        // Ownership is marked only in memory. The user info refresh and the preferences flag are
        // the only other state updated here.
        laboratory.setOwned(1);
        showSetFunctionButton();

        UserSession.getInstance().fetchUserInfo(null);
        AppPreferences.getInstance().markLaboratoryChanged();

        // The dialog takes its laboratory from the left button's tag, not from the argument. Both
        // refer to the same object when the tags were set by showPriceButtons. Choosing -20000
        // opens the feature page.
        final ValueListener<Laboratory> callback = new ValueListener<Laboratory>() {

            @Override public void update(int which, Laboratory item) {
                if (-20000 == which) {
                    openFunctionPage(item);
                }
            }
        };
        callback.setValue((Laboratory)leftButton.getTag());

        final String installFormat = getString(R.string.laboratory_function_install);
        final InformationDialog dialog = new InformationDialog();
        dialog.setContent(String.format(installFormat, callback.getValue().getName()));
        dialog.setTopText(getString(R.string.laboratory_function_option_positive));
        dialog.setBottomText(getString(R.string.laboratory_function_option_negative));
        dialog.setTitle(getString(R.string.laboratory_function_buy_success));
        dialog.setTip(getString(R.string.laboratory_function_own));
        dialog.setImageRes(R.drawable.ic_laboratory_pay_success);
        dialog.setListener(callback);
        showDialog(dialog);
    }

    private void copyKefuToClipboard() {
        final ClipboardManager clipboardManager = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
        // A missing clipboard service shows an error toast instead of copying.
        if (clipboardManager == null) {
            showToast(R.string.setting_about_kefu_copy_error);
        }
        else {
            ClipData clip = ClipData.newPlainText("droplist", null);
            clipboardManager.setPrimaryClip(clip);
            showToast(R.string.setting_about_kefu_copy);
        }
    }

    /**
     * Decodes the Base64 PKCS#8 key, signs the UTF-8 bytes of the content with SHA256withRSA, and
     * returns the signature Base64-encoded with DEFAULT flags, which include line breaks. Empty
     * content or an empty key returns null. Any exception also yields null, with the stack trace
     * printed only in debug builds.
     */
    private String signWithRsa(String content, String privateKey) {
        String sign = null;
        try {
            if (TextUtils.isEmpty(content) || TextUtils.isEmpty(privateKey)) return null;
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT));
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PrivateKey privateK = keyFactory.generatePrivate(keySpec);
            Signature signature = Signature.getInstance("SHA256WithRSA");
            signature.initSign(privateK);
            signature.update(content.getBytes("UTF-8"));
            byte[] signed = signature.sign();
            return Base64.encodeToString(signed, Base64.DEFAULT);

        }
        catch (Exception e) {
            if (LogUtils.isDebug()) {
                e.printStackTrace();
            }
        }
        return sign;
    }

    /**
     * 将RsaSignParams的list集合排序并拼接成字符串.
     */
    private String buildSignContent(Map<String, Object> rsaParams) {
        StringBuilder content = new StringBuilder();
        // 将参数list排序
        List<String> paramList = new ArrayList<>(rsaParams.keySet());
        // Natural String order gives amount, applicationID, merchantId, productDesc, productName,
        // requestId, sdkChannel, urlver. The signed content depends on this order.
        Collections.sort(paramList);
        // 拼接字符串
        for (int i = 0; i < paramList.size(); i++) {
            String key = paramList.get(i);
            Object values = rsaParams.get(key);
            String value;
            if (values instanceof  String) {
                value = (String) rsaParams.get(key);
            }
            else {
                value = String.valueOf(rsaParams.get(key));
            }
            if (value != null) {
                // Entries are joined as key=value with & between them, for example
                // amount=6.00&applicationID=….
                content.append((i == 0 ? "" : "&") + key + "=" + value);
            }
        }
        // 返回拼接好的字符串content
        return content.toString();
    }
}
