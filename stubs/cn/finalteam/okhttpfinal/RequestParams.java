// Stand-in for okhttpfinal (cn.finalteam.okhttpfinal, not served): form fields of one request,
// optionally tied to an owner (HttpCycleContext) whose going away cancels the request.
package cn.finalteam.okhttpfinal;

import java.util.LinkedHashMap;
import java.util.Map;

public class RequestParams {
    final Map<String, String> fields = new LinkedHashMap<>();
    final HttpCycleContext owner;

    public RequestParams() {
        this(null);
    }

    public RequestParams(HttpCycleContext owner) {
        this.owner = owner;
    }

    public void addFormDataPart(String key, Object value) {
        fields.put(key, String.valueOf(value));
    }
}
