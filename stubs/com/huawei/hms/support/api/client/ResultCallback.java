// Stand-in for Huawei Mobile Services (com.huawei.hms, not served): receives a pending result.
package com.huawei.hms.support.api.client;

public interface ResultCallback<R> {
    void onResult(R result);
}
