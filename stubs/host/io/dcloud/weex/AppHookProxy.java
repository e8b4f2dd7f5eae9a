// Stand-in for the uni-app host (DCloud's SDK, not served by any registry): only what this plug-in calls.
package io.dcloud.weex;

import android.app.Application;

/** The app-start hook: the host creates the class that dcloud_uniplugins.json names and calls onCreate. */
public interface AppHookProxy {
    void onCreate(Application application);
}
