// Stand-in for Huawei Mobile Services (com.huawei.hms, not served): the fields of a pay request.
package com.huawei.hms.support.api.entity.pay;

public class PayReq {
    public String applicationID;
    public String merchantId;
    public String merchantName;
    public String productName;
    public String productDesc;
    public String requestId;
    public String amount;
    public String urlVer;
    public String serviceCatalog;
    public String extReserved;
    public String sign;
    public int sdkChannel;
}
