/*
 * Stand-in for the iFlytek speech SDK (com.iflytek.cloud): one understanding result, its JSON text.
 */
package com.iflytek.cloud;

public class UnderstanderResult {
    private final String result;

    UnderstanderResult(String result) {
        this.result = result;
    }

    public String getResultString() {
        return result;
    }
}
