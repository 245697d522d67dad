/*
 * Declares an activity with no members of its own, taking all its behavior from WXCallbackActivity
 * of the Umeng WeChat library.
 */
package com.nortator.shuidilist.wxapi;

import com.umeng.weixin.callback.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
}
