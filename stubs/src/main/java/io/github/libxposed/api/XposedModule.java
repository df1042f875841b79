/*
 * Stand-in for the libxposed API (API 102): the base class of a module's entry. Hooks, logs and
 * remote preferences are served by the framework stand-in, stub.framework.XposedFramework.
 */
package io.github.libxposed.api;

import android.content.SharedPreferences;

import java.lang.reflect.Executable;

import stub.framework.XposedFramework;

public abstract class XposedModule implements XposedInterface, XposedModuleInterface {

    public XposedModule() {
    }

    @Override
    public HookBuilder hook(Executable origin) {
        return hooker -> XposedFramework.install(origin, hooker);
    }

    @Override
    public void log(int priority, String tag, String msg) {
        XposedFramework.log(priority, tag, msg);
    }

    public SharedPreferences getRemotePreferences(String group) {
        return XposedFramework.remotePreferences(group);
    }
}
