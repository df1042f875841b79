/*
 * Entry point for libxposed. Once the systemui package is ready, it initializes XposedCompat,
 * builds one shared HookConfig, logs a banner line and installs the hook groups with the SystemUI
 * class loader, in a fixed order.
 */
package io.github.melvovio.c17fpoverlap;

import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

/**
 * libxposed API 102 entry.
 * Loads hooks only in {@code com.android.systemui}; other processes idle.
 */
public final class FpOverlapModule extends XposedModule {

    private static final String TARGET_SYSTEMUI = "com.android.systemui";

    private boolean initialized;

    @Override
    public void onModuleLoaded(XposedModuleInterface.ModuleLoadedParam param) {
        XposedCompat.init(this);
    }

    @Override
    public synchronized void onPackageReady(XposedModuleInterface.PackageReadyParam param) {
        // Because of the flag and synchronization, only the first ready event for SystemUI
        // installs hooks. Other packages and null parameters leave the process untouched.
        if (param == null || !TARGET_SYSTEMUI.equals(param.getPackageName()) || initialized) {
            return;
        }
        initialized = true;
        XposedCompat.init(this);

        ConfigStore.HookConfig config = new ConfigStore.HookConfig(this);
        config.note("=== C17\u77ed\u7126\u9501\u5c4f\u4f18\u5316 1.0.1 (LibXposed API 102 / COUI) loaded in systemui ===");

        ClassLoader classLoader = param.getClassLoader();
        CapsulePositionHook.install(classLoader, config);
        NativeOverlapHook.install(classLoader, config);
        ImmersiveFpHook.install(classLoader, config);
        FpIconOverlapFadeHook.install(classLoader, config);
        FluidCloudHook.install(classLoader, config);
        DynamicIslandHook.install(classLoader, config);
        LockscreenBlurGuardHook.install(classLoader, config);
    }
}
