// Stand-in for Huawei Mobile Services (com.huawei.hms, not served): what a Huawei ID sign-in asks for.
package com.huawei.hms.support.api.hwid;

import com.huawei.hms.support.api.entity.auth.Scope;

public class HuaweiIdSignInOptions {

    public static class Builder {
        /**
         * Requests are dropped here; HMS records them for sign-in.
         */
        public Builder requestScopes(Scope scope) {
            return this;
        }

        public Builder requestOpenId() {
            return this;
        }

        public Builder requestUid() {
            return this;
        }

        public HuaweiIdSignInOptions build() {
            return new HuaweiIdSignInOptions();
        }
    }
}
