// Stand-in for Huawei Mobile Services (com.huawei.hms, not served). Sign-in is Huawei's service and is
// not rebuilt: it answers only with the account a test's own call set (HuaweiIdApi.setAccount), else
// with a failure status.
package com.huawei.hms.support.api.hwid;

import android.app.Activity;

import com.huawei.hms.api.Api;
import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.client.PendingResult;
import com.huawei.hms.support.api.client.Status;
import com.huawei.hms.support.api.entity.auth.Scope;

public class HuaweiId {
    public static final Api<HuaweiIdSignInOptions> SIGN_IN_API = new Api<>("HuaweiID.API");
    public static final Scope HUAEWEIID_BASE_SCOPE = new Scope("https://www.huawei.com/auth/account/base.profile");

    public static class HuaweiIdApi {
        /** Status of a sign-in with no account on the device. */
        public static final int NOT_SIGNED_IN = 2001;
        private static SignInHuaweiId account;

        /** A test's own call: the account sign-in answers with; null signs it out. */
        public static void setAccount(SignInHuaweiId signedIn) {
            account = signedIn;
        }

        public static PendingResult<SignInResult> signIn(Activity activity, HuaweiApiClient client) {
            SignInHuaweiId answer = client.isConnected() ? account : null;
            return new PendingResult<>(new SignInResult(new Status(answer == null ? NOT_SIGNED_IN : 0, null), answer));
        }
    }
}
