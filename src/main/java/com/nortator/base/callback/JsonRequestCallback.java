/*
 * Turns a successful string HTTP response into a JSON object for subclasses, and only logs
 * failures. The okhttpfinal success hook passes the body to handleResponse, which parses it and
 * hands the result to onJsonParsed.
 */
package com.nortator.base.callback;

import cn.finalteam.okhttpfinal.StringHttpRequestCallback;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.nortator.base.util.LogUtils;

public class JsonRequestCallback extends StringHttpRequestCallback {
    /**
     * Prefix for every log line from this callback, so output from different requests can be told
     * apart.
     */
    private String tag;
    public JsonRequestCallback(String tag) {
        this.tag = tag;
    }

    @Override
    protected void onSuccess(Object o) {
        // The cast assumes the base string callback delivers the body as a String.
        handleResponse((String) o);
    }

    protected void handleResponse(String response) {
        if (LogUtils.isDebug()) LogUtils.log(tag + " success " + response);

        try {
            // The catch covers both a body that is not valid JSON and any exception thrown by a
            // subclass's onJsonParsed, so neither reaches the HTTP layer; each is only printed.
            onJsonParsed(JSON.parseObject(response));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(int errorCode, String msg) {
        if (LogUtils.isDebug()) LogUtils.log(tag + " failure : " + errorCode + " message : " + msg);
    }

    /**
     * Empty by default; subclasses override it to use the parsed body.
     */
    public void onJsonParsed(JSONObject data) {}
}
