package io.github.melvovio.c17fpoverlap;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import io.github.libxposed.api.XposedModule;
import stub.framework.XposedFramework;

/** Loads the module into a fresh SystemUI stand-in process and feeds it settings. */
final class HookTestSupport {
    private HookTestSupport() {
    }

    static XposedModule loadInSystemUi(Map<String, Object> settings) throws Exception {
        // Clears everything left over from earlier tests, both hooks and preferences, before this
        // load.
        XposedFramework.reset();
        Map<String, Object> prefs = ConfigStore.toMap(ConfigStore.createDefaults());
        // The test's values replace the defaults key by key; a key the test leaves out keeps its
        // default.
        prefs.putAll(settings);
        // Pushed before the module loads, so the hooks read these values as soon as they are
        // installed.
        settings(prefs);
        ClassLoader loader = HookTestSupport.class.getClassLoader();
        return XposedFramework.loadModule(loader, "com.android.systemui", loader);
    }

    static void settings(Map<String, Object> values) {
        XposedFramework.remotePreferences(ConfigStore.PREFS_NAME).update(false, Collections.emptyList(), values);
        // The 20 ms covers the queued HookConfig reload; without it the hooks keep reading the old
        // values.
        idle(20);
    }

    static void idle(long ms) {
        // Advances the main looper's clock by the given time and runs tasks that fall due,
        // including delayed animation frames.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
