/*
 * The hooks' bridge to the libxposed API 102: the classic find/hook helpers and XC_MethodHook
 * callbacks, each installed as one Hooker whose before part may answer the call (setResult skips
 * the original), whose after part sees the result, and whose object extras last for one call.
 * log goes to the module's log.
 */
package io.github.melvovio.c17fpoverlap;

import android.util.Log;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class XposedCompat {
    private static final String TAG = "C17FpOverlap";
    private static volatile XposedModule sModule;

    private XposedCompat() {
    }

    public static void init(XposedModule module) {
        sModule = module;
    }

    public static void log(String message) {
        XposedModule module = sModule;
        if (module != null) module.log(Log.INFO, TAG, message);
    }

    /** Throws ClassNotFoundException when the loader has no such class. */
    public static Class<?> findClass(String className, ClassLoader loader) throws ClassNotFoundException {
        return Class.forName(className, false, loader);
    }

    public static Class<?> findClassIfExists(String className, ClassLoader loader) {
        try {
            return findClass(className, loader);
        } catch (Throwable t) {
            return null;
        }
    }

    /** The method the class itself declares, made accessible, or null. */
    public static Method findDeclaredMethod(Class<?> cls, String name, Class<?>... parameterTypes) {
        try {
            Method m = cls.getDeclaredMethod(name, parameterTypes);
            m.setAccessible(true);
            return m;
        } catch (Throwable t) {
            return null;
        }
    }

    public static XposedInterface.HookHandle findAndHookMethod(String className, ClassLoader loader,
                                                               String name, Object... typesAndHook)
            throws ClassNotFoundException, NoSuchMethodException {
        return findAndHookMethod(findClass(className, loader), name, typesAndHook);
    }

    /** The last argument is the hook, the ones before it the parameter types. */
    public static XposedInterface.HookHandle findAndHookMethod(Class<?> cls, String name, Object... typesAndHook)
            throws NoSuchMethodException {
        Class<?>[] types = new Class<?>[typesAndHook.length - 1];
        for (int i = 0; i < types.length; i++) types[i] = (Class<?>) typesAndHook[i];
        Method m = cls.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return hookMethod(m, (XC_MethodHook) typesAndHook[typesAndHook.length - 1]);
    }

    public static Set<XposedInterface.HookHandle> hookAllMethods(Class<?> cls, String name, XC_MethodHook hook) {
        Set<XposedInterface.HookHandle> handles = new LinkedHashSet<>();
        for (Method m : cls.getDeclaredMethods()) {
            if (m.getName().equals(name)) handles.add(hookMethod(m, hook));
        }
        return handles;
    }

    public static XposedInterface.HookHandle hookMethod(Method method, final XC_MethodHook hook) {
        return sModule.hook(method).intercept(chain -> {
            MethodHookParam param = new MethodHookParam(chain.getThisObject(), chain.getArgs().toArray());
            hook.beforeHookedMethod(param);
            if (!param.returnEarly) {
                try {
                    param.result = chain.proceed(param.args);
                } catch (Throwable t) {
                    param.throwable = t;
                }
            }
            hook.afterHookedMethod(param);
            if (param.throwable != null) throw param.throwable;
            return param.result;
        });
    }

    public abstract static class XC_MethodHook {
        protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
        }

        protected void afterHookedMethod(MethodHookParam param) throws Throwable {
        }
    }

    public static final class MethodHookParam {
        public final Object thisObject;
        public final Object[] args;
        private Object result;
        private Throwable throwable;
        private boolean returnEarly;
        private Map<String, Object> extras;

        MethodHookParam(Object thisObject, Object[] args) {
            this.thisObject = thisObject;
            this.args = args;
        }

        /** Answers the call; set before the original runs, the original is skipped. */
        public void setResult(Object result) {
            this.result = result;
            this.throwable = null;
            this.returnEarly = true;
        }

        public Object getObjectExtra(String key) {
            return extras == null ? null : extras.get(key);
        }

        public void setObjectExtra(String key, Object value) {
            if (extras == null) extras = new HashMap<>();
            extras.put(key, value);
        }
    }
}
