/*
 * Holds a scope string in c and a state string in d and adds them to a Bundle under the send-auth
 * request keys, after the superclass has written its own entries. It reports type 1, and b()
 * accepts it only when the two strings pass the length checks.
 */
package com.umeng.weixin.a;

import android.os.Bundle;

public class e extends b
{
    public String c;
    public String d;
    
    public e()
    {
    }
    
    @Override
    public int a()
    {
        return 1;
    }
    
    @Override
    public void a(Bundle bundle)
    {
        // The superclass writes its entries first, so the bundle ends up with both its entries and
        // the two keys below.
        super.a(bundle);
        bundle.putString("_wxapi_sendauth_req_scope", c);
        bundle.putString("_wxapi_sendauth_req_state", d);
    }
    
    @Override
    public boolean b()
    {
    	// scope is required, state is optional; both are limited to 1024 characters
    	if (c == null || c.length() == 0 || c.length() > 1024) {
    		return false;
    	}
    	
    	if (d != null && d.length() > 1024) {
    		return false;
    	}
    	
    	return true;
    }
}
