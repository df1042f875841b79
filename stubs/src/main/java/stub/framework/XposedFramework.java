/*
 * Stand-in for the Xposed framework (LSPosed), the host that loads a module into an app's process.
 * It does a hooking framework's work on the JVM: it keeps the hookers installed on each method,
 * and a call made through call(...) runs along them (each hooker may proceed, change the
 * arguments or answer itself) down to the original method, invoked by reflection. It also loads a
 * module from its META-INF/xposed/java_init.list, keeps the module's log, and serves each
 * remote-preferences group from one in-memory store shared with the service stand-in.
 */
package stub.framework;

import android.content.SharedPreferences;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XposedFramework {
    private static final Map<Executable, List<XposedInterface.Hooker>> HOOKS = new ConcurrentHashMap<>();
    private static final List<String> LOG = new CopyOnWriteArrayList<>();
    private static final Map<String, RemotePreferences> GROUPS = new ConcurrentHashMap<>();

    private XposedFramework() {
    }

    public static XposedInterface.HookHandle install(Executable origin, XposedInterface.Hooker hooker) {
        if (!(origin instanceof Method)) {
            throw new IllegalArgumentException("only methods can be hooked here: " + origin);
        }
        HOOKS.computeIfAbsent(origin, k -> new CopyOnWriteArrayList<>()).add(hooker);
        return new XposedInterface.HookHandle() {
        };
    }

    public static boolean isHooked(Method method) {
        return HOOKS.containsKey(method);
    }

    /** Calls the method named {@code name} that thisObject's class (or a superclass) declares. */
    public static Object call(Object thisObject, String name, Object... args) throws Throwable {
        for (Class<?> c = thisObject.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    return call(m, thisObject, args);
                }
            }
        }
        throw new NoSuchMethodException(thisObject.getClass().getName() + "#" + name);
    }

    /** Calls a method the way the hooked process would: through its hookers, then the original. */
    public static Object call(Method method, Object thisObject, Object... args) throws Throwable {
        List<XposedInterface.Hooker> hookers = HOOKS.getOrDefault(method, Collections.emptyList());
        return new Link(method, thisObject, args, hookers, 0).run();
    }

    private static final class Link implements XposedInterface.Chain {
        private final Method method;
        private final Object thisObject;
        private final Object[] args;
        private final List<XposedInterface.Hooker> hookers;
        private final int index;

        Link(Method method, Object thisObject, Object[] args, List<XposedInterface.Hooker> hookers, int index) {
            this.method = method;
            this.thisObject = thisObject;
            this.args = args;
            this.hookers = hookers;
            this.index = index;
        }

        Object run() throws Throwable {
            if (index < hookers.size()) {
                return hookers.get(index).intercept(new Link(method, thisObject, args, hookers, index + 1));
            }
            try {
                method.setAccessible(true);
                return method.invoke(thisObject, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }

        @Override
        public Object getThisObject() {
            return thisObject;
        }

        @Override
        public List<Object> getArgs() {
            return Collections.unmodifiableList(Arrays.asList(args));
        }

        @Override
        public Object proceed() throws Throwable {
            return run();
        }

        @Override
        public Object proceed(Object[] newArgs) throws Throwable {
            return new Link(method, thisObject, newArgs, hookers, index).run();
        }
    }

    public static void log(int priority, String tag, String msg) {
        LOG.add(tag + ": " + msg);
    }

    /** The module's log lines so far, oldest first. */
    public static List<String> logs() {
        return new ArrayList<>(LOG);
    }

    public static RemotePreferences remotePreferences(String group) {
        return GROUPS.computeIfAbsent(group, g -> new RemotePreferences());
    }

    /**
     * Loads the module whose java_init.list the module loader holds, as the framework does in a
     * process of {@code packageName}: creates the entry class, then calls onModuleLoaded and
     * onPackageReady with the package's class loader.
     */
    public static XposedModule loadModule(ClassLoader moduleLoader, String packageName,
                                          ClassLoader appLoader) throws Exception {
        String entry;
        try (InputStream in = moduleLoader.getResourceAsStream("META-INF/xposed/java_init.list")) {
            if (in == null) throw new IllegalStateException("no META-INF/xposed/java_init.list");
            entry = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).readLine().trim();
        }
        XposedModule module = (XposedModule) moduleLoader.loadClass(entry).getDeclaredConstructor().newInstance();
        module.onModuleLoaded(new XposedModuleInterface.ModuleLoadedParam() {
        });
        module.onPackageReady(new XposedModuleInterface.PackageReadyParam() {
            @Override
            public String getPackageName() {
                return packageName;
            }

            @Override
            public ClassLoader getClassLoader() {
                return appLoader;
            }
        });
        return module;
    }

    /** Forgets every hook, log line and preference, as a fresh process would. */
    public static void reset() {
        HOOKS.clear();
        LOG.clear();
        GROUPS.clear();
    }
}
