/*
 * Installs method hooks into system UI biometric and lockscreen classes through the XposedCompat
 * wrapper, each of which acts only while config.isImmersiveFpEnabled() is true, read at call time.
 * Each install helper catches its own failure and logs it with config.note, so a class or member
 * that cannot be found disables only that hook. The hooks share static state: the last biometric
 * controller instance seen, the visibility and hit-test methods the touch hook calls on it, a
 * per-handler record of gestures being passed through, and reflection caches. Two hooks change a
 * field before the hooked call, stash the object in the call's extra storage, and put the value
 * back in the after-hook, so only that one call sees the change.
 */
package io.github.melvovio.c17fpoverlap;

import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps the on-screen fingerprint usable while the lockscreen is in immersive mode: reports the
 * controller as not immersed, suppresses pending fingerprint show/state, hides ext state 2 from
 * the icon alpha update and the ext-state collector, and stops the immersive touch handler from
 * consuming touches that land on a visible fingerprint icon.
 */
public final class ImmersiveFpHook {
    private static final String CLS_BIO_CTRL =
            "com.oplus.systemui.biometrics.OplusBiometricAuthController";
    private static final String CLS_FP_CTRL =
            "com.oplus.systemui.biometrics.finger.udfps.OnScreenFpControl";
    private static final String CLS_IMMERSIVE_TOUCH =
            "com.oplus.systemui.notification.lockscreen.immersive.OplusImmersiveTouchHandler";
    /**
     * Binary names of nested classes; both are looked up with findClassIfExists, so an absent name
     * makes the matching hook log a skip instead of failing.
     */
    private static final String CLS_UPDATE_ALPHA_RUNNABLE =
            "com.oplus.systemui.biometrics.finger.udfps.OnScreenFingerprintUiMech$updateFpIconAlpha$1";
    private static final String CLS_EXT_STATE_COLLECTOR =
            "com.oplus.systemui.biometrics.OplusBiometricAuthController$1$1";

    // Visibility and hit-test methods of the controller, used to detect touches on the fingerprint icon.
    private static volatile Method sIsFpIconVisibleMethod;
    private static volatile Method sIsInFingerViewAreaMethod;

    /**
     * Last controller seen by setImmersed, isImmersedState or fpModeForCustom; while it is still
     * null the touch hook never detects an icon hit and lets every touch through to the handler.
     */
    private static volatile Object sBioAuthController;
    /**
     * Keyed by touch-handler instance and holding TRUE while a gesture that began on the icon is
     * passed through; weak keys let handlers be collected, and the synchronized wrapper is needed
     * because WeakHashMap alone is not thread-safe.
     */
    private static final Map<Object, Boolean> IGNORING_FP_TOUCH = Collections.synchronizedMap(new WeakHashMap<Object, Boolean>());

    // Reflection caches, re-resolved when the cached member does not belong to the receiver.
    // Field path used by the updateFpIconAlpha runnable guard.
    private static volatile Field sThis0Field;
    /**
     * Resolution chain: runnable.this$0, then lockScreenExtStateControllerLazy, then get(), then
     * getExtStateEvent(), then getValue(), then the int field newState.
     */
    private static volatile Field sExtLazyField;
    private static volatile Method sLazyGetM;
    private static volatile Method sGetExtStateEventM;
    private static volatile Method sGetValueM;
    private static volatile Field sNewStateField;
    // Cached getNewState() of the event passed to the ext-state collector's emit.
    private static volatile Method sGetNewStateM;

    private ImmersiveFpHook() {
    }

    /**
     * Each helper catches its own Throwable, so a failure in one leaves the others installed; the
     * touch hook depends on hookBioController for the controller methods and for capturing the
     * controller.
     */
    public static void install(ClassLoader cl, ConfigStore.HookConfig config) {
        hookBioController(cl, config);
        hookOnScreenFpControl(cl, config);
        hookImmersiveTouchHandler(cl, config);
        hookPendingFpShow(cl, config);
        hookPanoramaImmersedGuard(cl, config);
        hookBiometricExtStateCollector(cl, config);
    }

    private static void hookBioController(ClassLoader cl, final ConfigStore.HookConfig config) {
        try {
            Class<?> ctrl = XposedCompat.findClass(CLS_BIO_CTRL, cl);

            // findMethod returns null when absent; isFpVisibleAndHit then always answers false and
            // no touch is passed through.
            sIsFpIconVisibleMethod = findMethod(ctrl, "isFpIconVisible");
            sIsInFingerViewAreaMethod = findMethod(ctrl, "isInFingerViewArea", int.class, int.class);

            XposedCompat.findAndHookMethod(ctrl, "setImmersed", boolean.class,
                    new XposedCompat.XC_MethodHook() {
                        @Override
                        protected void beforeHookedMethod(XposedCompat.MethodHookParam param) {
                            // Only records the instance; setImmersed itself runs unchanged.
                            sBioAuthController = param.thisObject;
                        }
                    });

            XposedCompat.findAndHookMethod(ctrl, "isImmersedState",
                    new XposedCompat.XC_MethodHook() {
                        @Override
                        protected void beforeHookedMethod(XposedCompat.MethodHookParam param) {
                            sBioAuthController = param.thisObject;
                            // Forcing false answers every caller of isImmersedState, while the
                            // real isImmersed field is left untouched here.
                            if (config.isImmersiveFpEnabled()) {
                                param.setResult(false);
                            }
                        }
                    });

            config.note("hook ImmersiveFp bio controller OK");
        } catch (Throwable t) {
            config.note("hook ImmersiveFp bio controller failed: " + t);
        }
    }

    private static void hookOnScreenFpControl(ClassLoader cl, final ConfigStore.HookConfig config) {
        try {
            Class<?> ctrl = XposedCompat.findClass(CLS_FP_CTRL, cl);
            Class<?> bioCtrl = XposedCompat.findClass(CLS_BIO_CTRL, cl);
            // Both fields are found by walking superclasses; if either is missing the hook is not
            // installed at all.
            final Field ctrlField = findField(ctrl, "oplusBiometricAuthController");
            final Field immersedField = findField(bioCtrl, "isImmersed");
            if (ctrlField == null || immersedField == null) {
                config.note("hook fpModeForCustom skipped: field missing");
                return;
            }

            XposedCompat.findAndHookMethod(ctrl, "fpModeForCustom",
                    new XposedCompat.XC_MethodHook() {
                        @Override
                        protected void beforeHookedMethod(XposedCompat.MethodHookParam param) {
                            if (!config.isImmersiveFpEnabled()) {
                                return;
                            }
                            try {
                                Object bio = ctrlField.get(param.thisObject);
                                if (bio != null) {
                                    sBioAuthController = bio;
                                    // Only a true value is cleared and recorded, so the after-hook
                                    // restores exactly what was changed: if isImmersed was true,
                                    // fpModeForCustom sees false and it is true again afterwards;
                                    // if it was false, nothing is stored and nothing is restored.
                                    if (immersedField.getBoolean(bio)) {
                                        immersedField.setBoolean(bio, false);
                                        param.setObjectExtra("restoredBio", bio);
                                    }
                                }
                            } catch (Throwable ignored) {
                            }
                        }

                        @Override
                        protected void afterHookedMethod(XposedCompat.MethodHookParam param) {
                            Object bio = param.getObjectExtra("restoredBio");
                            if (bio != null) {
                                try {
                                    // Reapplies the saved true once fpModeForCustom returns, so
                                    // the cleared value is visible only during that call.
                                    immersedField.setBoolean(bio, true);
                                } catch (Throwable ignored) {
                                }
                            }
                        }
                    });

            config.note("hook OnScreenFpControl.fpModeForCustom OK");
        } catch (Throwable t) {
            config.note("hook OnScreenFpControl.fpModeForCustom failed: " + t);
        }
    }

    private static void hookImmersiveTouchHandler(ClassLoader cl, final ConfigStore.HookConfig config) {
        try {
            XposedCompat.findAndHookMethod(CLS_IMMERSIVE_TOUCH, cl, "onTouchEvent", MotionEvent.class,
                    new XposedCompat.XC_MethodHook() {
                        @Override
                        protected void beforeHookedMethod(XposedCompat.MethodHookParam param) {
                            if (!config.isImmersiveFpEnabled()) {
                                return;
                            }
                            // Defends against an unexpected signature or a null event; anything
                            // not a MotionEvent runs the handler normally.
                            Object arg0 = param.args.length > 0 ? param.args[0] : null;
                            if (!(arg0 instanceof MotionEvent)) {
                                return;
                            }

                            MotionEvent event = (MotionEvent) arg0;
                            int action = event.getActionMasked();
                            // A new gesture first drops any stale flag, for example one left over
                            // from a gesture whose UP never arrived, then decides afresh from the
                            // icon state at the down point.
                            if (action == MotionEvent.ACTION_DOWN) {
                                IGNORING_FP_TOUCH.remove(param.thisObject);
                                Object bioAuthController = sBioAuthController;
                                if (bioAuthController != null
                                        && isFpVisibleAndHit(bioAuthController, event)) {
                                    // Returning false without running the handler leaves the touch
                                    // unconsumed, and the flag makes the rest of this gesture
                                    // follow the same path.
                                    IGNORING_FP_TOUCH.put(param.thisObject, Boolean.TRUE);
                                    param.setResult(false);
                                }
                                return;
                            }

                            // Gestures that did not start on the icon reach the handler unchanged.
                            if (!Boolean.TRUE.equals(IGNORING_FP_TOUCH.get(param.thisObject))) {
                                return;
                            }
                            // The final event is still answered false; only the flag is cleared.
                            // Example: DOWN on the visible icon is flagged and answered false,
                            // MOVE is answered false, UP clears the flag and is answered false,
                            // and the next DOWN is checked again.
                            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                                IGNORING_FP_TOUCH.remove(param.thisObject);
                            }
                            param.setResult(false);
                        }
                    });

            config.note("hook OplusImmersiveTouchHandler OK");
        } catch (Throwable t) {
            config.note("hook OplusImmersiveTouchHandler failed: " + t);
        }
    }

    private static void hookPendingFpShow(ClassLoader cl, final ConfigStore.HookConfig config) {
        try {
            Class<?> bioCtrl = XposedCompat.findClassIfExists(CLS_BIO_CTRL, cl);
            if (bioCtrl == null) {
                return;
            }

            XposedCompat.XC_MethodHook hook = new XposedCompat.XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(XposedCompat.MethodHookParam param) {
                    if (!config.isImmersiveFpEnabled()) {
                        return;
                    }
                    // Only a true request is rewritten to false; false requests, and calls made
                    // while the option is off, pass through unchanged.
                    if (param.args.length > 0 && Boolean.TRUE.equals(param.args[0])) {
                        param.args[0] = false;
                    }
                }
            };

            // Either method may be absent; the count in the log note shows how many of the two
            // were hooked.
            String[] names = {"setPendingFpShow", "setPendingFpState"};
            int hooked = 0;
            for (String name : names) {
                Method m = findMethod(bioCtrl, name, boolean.class);
                if (m == null) {
                    continue;
                }
                XposedCompat.hookMethod(m, hook);
                hooked++;
            }

            config.note("hook pendingFpShow OK (" + hooked + ")");
        } catch (Throwable t) {
            config.note("hook pendingFpShow failed: " + t);
        }
    }

    private static void hookPanoramaImmersedGuard(final ClassLoader cl, final ConfigStore.HookConfig config) {
        try {
            Class<?> runnableClass = XposedCompat.findClassIfExists(CLS_UPDATE_ALPHA_RUNNABLE, cl);
            if (runnableClass == null) {
                config.note("hook PanoramaImmersedGuard skipped: class missing");
                return;
            }
            Method run = XposedCompat.findDeclaredMethod(runnableClass, "run");
            if (run == null) {
                config.note("hook PanoramaImmersedGuard skipped: method missing");
                return;
            }

            // First resolution only; the hook re-resolves on each call if this is null or belongs
            // to another class.
            sThis0Field = findField(runnableClass, "this$0");

            XposedCompat.hookMethod(run, new XposedCompat.XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(XposedCompat.MethodHookParam param) {
                    if (!config.isImmersiveFpEnabled()) {
                        return;
                    }
                    Object runnable = param.thisObject;
                    if (runnable == null) {
                        return;
                    }
                    try {
                        Field this0 = sThis0Field;
                        // Each step of the chain reuses the cached member only when the current
                        // object is an instance of its declaring class, and otherwise looks it up
                        // on the object's own class and replaces the cache.
                        if (this0 == null || !this0.getDeclaringClass().isInstance(runnable)) {
                            this0 = findField(runnable.getClass(), "this$0");
                            sThis0Field = this0;
                        }
                        // Any null link in the chain ends the hook with run() untouched, and any
                        // reflection error is swallowed the same way.
                        Object mech = this0 != null ? this0.get(runnable) : null;
                        if (mech == null) {
                            return;
                        }
                        Field lazyField = sExtLazyField;
                        if (lazyField == null || !lazyField.getDeclaringClass().isInstance(mech)) {
                            lazyField = findField(mech.getClass(), "lockScreenExtStateControllerLazy");
                            sExtLazyField = lazyField;
                        }
                        Object lazy = lazyField != null ? lazyField.get(mech) : null;
                        if (lazy == null) {
                            return;
                        }
                        Method getM = sLazyGetM;
                        if (getM == null || !getM.getDeclaringClass().isInstance(lazy)) {
                            getM = findMethod(lazy.getClass(), "get");
                            sLazyGetM = getM;
                        }
                        Object controller = getM != null ? getM.invoke(lazy) : null;
                        if (controller == null) {
                            return;
                        }
                        Method getEventM = sGetExtStateEventM;
                        if (getEventM == null || !getEventM.getDeclaringClass().isInstance(controller)) {
                            getEventM = findMethod(controller.getClass(), "getExtStateEvent");
                            sGetExtStateEventM = getEventM;
                        }
                        Object stateObj = getEventM != null ? getEventM.invoke(controller) : null;
                        if (stateObj == null) {
                            return;
                        }
                        Method getValueM = sGetValueM;
                        if (getValueM == null || !getValueM.getDeclaringClass().isInstance(stateObj)) {
                            getValueM = findMethod(stateObj.getClass(), "getValue");
                            sGetValueM = getValueM;
                        }
                        Object evtObj = getValueM != null ? getValueM.invoke(stateObj) : null;
                        if (evtObj == null) {
                            return;
                        }
                        Field newStateField = sNewStateField;
                        if (newStateField == null || !newStateField.getDeclaringClass().isInstance(evtObj)) {
                            newStateField = findField(evtObj.getClass(), "newState");
                            sNewStateField = newStateField;
                        }
                        if (newStateField == null) {
                            return;
                        }
                        // Temporarily report state 2 as 0 for the duration of run(); restored afterwards.
                        if (newStateField.getInt(evtObj) == 2) {
                            newStateField.setInt(evtObj, 0);
                            // The event object is remembered so the after-hook can write 2 back;
                            // events whose state is not 2 are left alone and nothing is stored.
                            param.setObjectExtra("restoredExtEvent", evtObj);
                        }
                    } catch (Throwable ignored) {
                    }
                }

                @Override
                protected void afterHookedMethod(XposedCompat.MethodHookParam param) {
                    Object evtObj = param.getObjectExtra("restoredExtEvent");
                    if (evtObj == null) {
                        return;
                    }
                    try {
                        Field f = sNewStateField;
                        if (f != null) {
                            // Writes through the cached field, which the before-hook has just
                            // resolved for this event's class.
                            f.setInt(evtObj, 2);
                        }
                    } catch (Throwable ignored) {
                    }
                }
            });

            config.note("hook PanoramaImmersedGuard OK");
        } catch (Throwable t) {
            config.note("hook PanoramaImmersedGuard failed: " + t);
        }
    }

    /**
     * Skips emits whose new state is 2 by returning kotlin.Unit before the collector handles them.
     */
    private static void hookBiometricExtStateCollector(final ClassLoader cl,
            final ConfigStore.HookConfig config) {
        try {
            Class<?> collectorClass = XposedCompat.findClassIfExists(CLS_EXT_STATE_COLLECTOR, cl);
            if (collectorClass == null) {
                config.note("hook BiometricExtStateCollector skipped: class missing");
                return;
            }

            // If kotlin.Unit cannot be found or read, unitInstance stays null and the emit hook
            // never skips anything.
            final Class<?> unitClass = XposedCompat.findClassIfExists("kotlin.Unit", cl);
            final Object unitInstance = unitClass != null
                    ? unitClass.getField("INSTANCE").get(null)
                    : null;

            // Hooks every overload named emit, so whichever signature the collector declares is
            // covered.
            XposedCompat.hookAllMethods(collectorClass, "emit", new XposedCompat.XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(XposedCompat.MethodHookParam param) {
                    if (!config.isImmersiveFpEnabled()) {
                        return;
                    }
                    if (param.args.length == 0 || param.args[0] == null) {
                        return;
                    }
                    try {
                        Object extState = param.args[0];
                        Method getNewStateM = sGetNewStateM;
                        if (getNewStateM == null
                                || !getNewStateM.getDeclaringClass().isInstance(extState)) {
                            // getMethod finds only public methods, including inherited ones; if
                            // none exists the exception is swallowed and the emit runs normally.
                            getNewStateM = extState.getClass().getMethod("getNewState");
                            sGetNewStateM = getNewStateM;
                        }
                        Object newState = getNewStateM.invoke(extState);
                        // Only a boxed Integer equal to 2 is skipped; every other state, or a
                        // non-Integer result, reaches the collector.
                        if (newState instanceof Integer && ((Integer) newState) == 2
                                && unitInstance != null) {
                            // Supplying Unit as the result means the collector's own emit body
                            // does not handle this state.
                            param.setResult(unitInstance);
                        }
                    } catch (Throwable ignored) {
                    }
                }
            });

            config.note("hook BiometricExtStateCollector OK");
        } catch (Throwable t) {
            config.note("hook BiometricExtStateCollector failed: " + t);
        }
    }

    /**
     * True only when both methods were resolved, isFpIconVisible returned Boolean TRUE, and
     * isInFingerViewArea returned TRUE for the touch point; any exception gives false.
     */
    private static boolean isFpVisibleAndHit(Object bioAuthController, MotionEvent event) {
        try {
            Method isVisible = sIsFpIconVisibleMethod;
            Method isHit = sIsInFingerViewAreaMethod;
            if (isVisible == null || isHit == null) {
                return false;
            }
            Object visible = isVisible.invoke(bioAuthController);
            if (!(visible instanceof Boolean) || !(Boolean) visible) {
                return false;
            }
            // Raw coordinates are screen-relative rather than relative to the handler's view,
            // rounded to the int parameters the hit test takes, for example 540.6 to 541.
            Object hit = isHit.invoke(bioAuthController,
                    java.lang.Math.round(event.getRawX()),
                    java.lang.Math.round(event.getRawY()));
            return hit instanceof Boolean && (Boolean) hit;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Walks from clazz up through its superclasses with getDeclaredField so private inherited
     * fields are found, and makes the match accessible; any error other than a missing field, such
     * as setAccessible failing, returns null instead of continuing the search.
     */
    private static Field findField(Class<?> clazz, String name) {
        Class<?> c = clazz;
        while (c != null) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            } catch (Throwable t) {
                return null;
            }
        }
        return null;
    }

    /**
     * Same superclass walk as findField, matching name and exact parameter types; the first match
     * from the most derived class wins.
     */
    private static Method findMethod(Class<?> clazz, String name, Class<?>... params) {
        Class<?> c = clazz;
        while (c != null) {
            try {
                Method m = c.getDeclaredMethod(name, params);
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException e) {
                c = c.getSuperclass();
            } catch (Throwable t) {
                return null;
            }
        }
        return null;
    }
}
