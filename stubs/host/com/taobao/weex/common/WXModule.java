// Stand-in for the Weex host (not served by any registry): only what this plug-in calls.
package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

/** A native module: the host sets its page and hands it the page's permission results. */
public abstract class WXModule {

    public WXSDKInstance mWXSDKInstance;

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
