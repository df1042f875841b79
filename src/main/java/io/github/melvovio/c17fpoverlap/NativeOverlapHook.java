/*
 * Installs a single before-hook on the biometric controller's
 * isNeedNotificationOverlayFingerPrint; if the method cannot be found, the failure is logged with
 * config.note and the method keeps its own behaviour.
 */
package io.github.melvovio.c17fpoverlap;

/**
 * Forces isNeedNotificationOverlayFingerPrint to true while alignment is enabled, unless the
 * device is known to have no fingerprint sensor.
 */
public final class NativeOverlapHook {
    private static final String BIOMETRIC_CTRL =
            "com.oplus.systemui.biometrics.OplusBiometricAuthController";

    private NativeOverlapHook() {
    }

    public static void install(ClassLoader cl, final ConfigStore.HookConfig config) {
        try {
            XposedCompat.findAndHookMethod(BIOMETRIC_CTRL, cl,
                    "isNeedNotificationOverlayFingerPrint",
                    new XposedCompat.XC_MethodHook() {
                        @Override
                        protected void beforeHookedMethod(XposedCompat.MethodHookParam param) {
                            // Only a value equal to Boolean.FALSE blocks the override, so an unset
                            // (null) hasFp still lets it apply; both conditions are checked on
                            // every call.
                            if (!Boolean.FALSE.equals(CapsulePositionHook.hasFp)
                                    && config.isAlignEnabled()) {
                                param.setResult(true);
                            }
                        }
                    });
            config.note("hook isNeedNotificationOverlayFingerPrint OK");
        } catch (Throwable t) {
            config.note("hook isNeedNotificationOverlayFingerPrint failed: " + t);
        }
    }
}
