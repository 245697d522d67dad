package com.umeng.weixin.a;

import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;

/**
 * Stand-in for the WeChat request base of Umeng's WeChat module (com.umeng.weixin.a.b), the base of
 * com.umeng.weixin.a.e: a() is the request type, a(Bundle) writes the common fields, b() checks
 * the fields. The served WeChat SDK's BaseReq does the work.
 */
public abstract class b extends BaseReq {

    public abstract int a();

    public void a(Bundle bundle) {
        super.toBundle(bundle);
    }

    public abstract boolean b();

    @Override
    public int getType() {
        return a();
    }

    @Override
    public boolean checkArgs() {
        return b();
    }
}
