/*
 * Stand-in for the iFlytek speech SDK (com.iflytek.cloud, not served by any registry): the
 * callback that reports the end of an engine's set-up.
 */
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
