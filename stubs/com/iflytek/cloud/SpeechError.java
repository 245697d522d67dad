/*
 * Stand-in for the iFlytek speech SDK (com.iflytek.cloud): the error a recognition ends with.
 */
package com.iflytek.cloud;

public class SpeechError {
    private final String description;

    SpeechError(String description) {
        this.description = description;
    }

    public String getErrorDescription() {
        return description;
    }
}
