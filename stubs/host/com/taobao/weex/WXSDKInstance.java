// Stand-in for the Weex host (not served by any registry): only what this plug-in calls.
package com.taobao.weex;

import android.content.Context;

/** A page of the app, on the Context (usually its Activity) that shows it. */
public class WXSDKInstance {

    private final Context context;

    public WXSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
