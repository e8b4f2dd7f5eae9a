// Stand-in for the Weex host (not served by any registry): only what this plug-in calls.
package com.taobao.weex.bridge;

/** Hands a result back to the app's JS: invoke once, or invokeAndKeepAlive for more to come. */
public interface JSCallback {

    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
