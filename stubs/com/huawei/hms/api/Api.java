// Stand-in for Huawei Mobile Services (com.huawei.hms, not served): names one service of the client.
package com.huawei.hms.api;

public class Api<O> {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
