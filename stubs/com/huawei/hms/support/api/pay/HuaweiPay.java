// Stand-in for Huawei Mobile Services (com.huawei.hms, not served). Billing is not rebuilt: a payment
// always ends unpaid (returnCode 30000) unless a test's own call set it paid (HuaweiPayApi.setPaid).
// The pay screen is BridgeActivity, which returns the outcome at once.
package com.huawei.hms.support.api.pay;

import android.content.Intent;

import com.huawei.hms.activity.BridgeActivity;
import com.huawei.hms.api.Api;
import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.client.PendingResult;
import com.huawei.hms.support.api.client.Status;
import com.huawei.hms.support.api.entity.pay.PayReq;

public class HuaweiPay {
    public static final Api<Object> PAY_API = new Api<>("HuaweiPay.API");

    public static class HuaweiPayApi {
        /** Status of a pay request on a client that is not connected. */
        public static final int NOT_CONNECTED = 907135001;
        private static boolean paid;

        /** A test's own call: whether the next payments succeed. */
        public static void setPaid(boolean isPaid) {
            paid = isPaid;
        }

        public static PendingResult<PayResult> pay(HuaweiApiClient client, PayReq request) {
            if (!client.isConnected()) {
                return new PendingResult<>(new PayResult(new Status(NOT_CONNECTED, null)));
            }
            Intent screen = new Intent().putExtra(BridgeActivity.RETURN_CODE, paid ? 0 : 30000);
            return new PendingResult<>(new PayResult(new Status(0, screen)));
        }

        public static PayResultInfo getPayResultInfoFromIntent(Intent data) {
            return data == null || !data.hasExtra(BridgeActivity.RETURN_CODE)
                    ? null : new PayResultInfo(data.getIntExtra(BridgeActivity.RETURN_CODE, 30000));
        }
    }
}
