// Stand-in for the KF5 help-desk SDK (com.kf5.sdk, not served): the answer of a user request.
package com.kf5.sdk.system.internet;

public interface HttpRequestCallBack {
    void onSuccess(String result);

    void onFailure(String message);
}
