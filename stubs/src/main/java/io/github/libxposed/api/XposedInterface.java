/*
 * Stand-in for the libxposed API (API 102), which no registry serves here: the hook types a
 * module uses. A module compiles against these as against the real compile-only API; the
 * framework stand-in (stub.framework.XposedFramework) runs them.
 */
package io.github.libxposed.api;

import java.lang.reflect.Executable;
import java.util.List;

public interface XposedInterface {

    /** Starts a hook on one method or constructor. */
    HookBuilder hook(Executable origin);

    void log(int priority, String tag, String msg);

    /** Runs instead of the hooked method; proceed() goes on to the next hooker or the original. */
    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    interface Chain {
        Object getThisObject();

        List<Object> getArgs();

        Object proceed() throws Throwable;

        Object proceed(Object[] args) throws Throwable;
    }

    interface HookBuilder {
        HookHandle intercept(Hooker hooker);
    }

    /** What an installed hook returns; the stand-in keeps its hooks for the process's life. */
    interface HookHandle {
    }
}
