// Stand-in for the KF5 help-desk SDK (com.kf5.sdk, not served): JSON reads that give null or 0
// instead of throwing.
package com.kf5.sdk.system.utils;

import org.json.JSONObject;

public class SafeJson {

    public static JSONObject parseObj(String json) {
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            return null;
        }
    }

    public static int safeInt(JSONObject object, String key) {
        return object == null ? 0 : object.optInt(key);
    }

    public static JSONObject safeObject(JSONObject object, String key) {
        return object == null ? null : object.optJSONObject(key);
    }
}
