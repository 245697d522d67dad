// Stand-in for Huawei Mobile Services (com.huawei.hms, not served): the outcome of a payment
// (returnCode 0 paid, 30000 not paid).
package com.huawei.hms.support.api.pay;

public class PayResultInfo {
    private final int returnCode;

    public PayResultInfo(int returnCode) {
        this.returnCode = returnCode;
    }

    public int getReturnCode() {
        return returnCode;
    }
}
