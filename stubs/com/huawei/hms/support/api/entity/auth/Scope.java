// Stand-in for Huawei Mobile Services (com.huawei.hms, not served): a sign-in scope.
package com.huawei.hms.support.api.entity.auth;

public class Scope {
    private final String uri;

    public Scope(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }
}
