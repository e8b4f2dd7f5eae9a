// Stand-in for the Weex host (not served by any registry): only what this plug-in calls.
package com.taobao.weex;

import com.taobao.weex.common.WXException;
import com.taobao.weex.common.WXModule;

import java.util.HashMap;
import java.util.Map;

/** Keeps the host's module registry: the host creates a module by its name for a page. */
public class WXSDKEngine {

    private static final Map<String, Class<? extends WXModule>> modules = new HashMap<>();

    public static boolean registerModule(String moduleName, Class<? extends WXModule> moduleClass) throws WXException {
        if (moduleName == null || moduleName.trim().isEmpty()) {
            throw new WXException("Module name is empty: " + moduleClass);
        }
        modules.put(moduleName, moduleClass);
        return true;
    }

    /** What the host does when a page first calls the module: a new instance bound to that page. */
    public static WXModule createModule(String moduleName, WXSDKInstance instance) throws Exception {
        Class<? extends WXModule> moduleClass = modules.get(moduleName);
        if (moduleClass == null) {
            throw new WXException("No module registered as " + moduleName);
        }
        WXModule module = moduleClass.getDeclaredConstructor().newInstance();
        module.mWXSDKInstance = instance;
        return module;
    }

    /** A module that the host destroys when its page closes. */
    public abstract static class DestroyableModule extends WXModule {
        public abstract void destroy();
    }
}
