/*
 * Fades the lockscreen's on-screen fingerprint icon out when a visible notification capsule
 * overlaps it vertically, and fades it back in otherwise, by hooking system UI classes found
 * through the given class loader. Each hook stores the live objects it sees (the fingerprint UI
 * mechanism, the capsule container, the ext-state manager) in static volatile fields and calls
 * scheduleEvaluate. scheduleEvaluate posts one immediate and one delayed evaluation to the main
 * thread. An evaluation reads private state through cached reflection, decides whether to hide,
 * and passes an alpha target of 0 or 1 to an eased fade that runs on the mechanism's own handler.
 * install must run first, and nothing is evaluated until some hook has captured the mechanism.
 */
package io.github.melvovio.c17fpoverlap;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;

public final class FpIconOverlapFadeHook {
    private static final String CLS_UI_MECH = "com.oplus.systemui.biometrics.finger.udfps.OnScreenFingerprintUiMech";
    private static final String CLS_FP_UTILS = "com.oplus.systemui.biometrics.finger.KeyguardFingerprintUtils";
    private static final String CLS_KGD_CB = "com.oplus.systemui.biometrics.finger.udfps.OnScreenFingerprintUiMech$keyguardStateCallback$1";
    private static final String CLS_FP_ICON = "com.oplus.systemui.biometrics.finger.udfps.OnScreenFingerprintIcon";
    private static final String CLS_CAPSULE_CONTAINER = "com.oplus.systemui.notification.lockscreen.capsule.NotificationCapsuleContainer";
    private static final String CLS_CAPSULE_ITEM = "com.oplus.systemui.notification.lockscreen.capsule.CapsuleItemView";
    private static final String CLS_ANIM_HELPER = "com.oplus.systemui.notification.lockscreen.capsule.animtor.ContainerAnimatorViewHelper";
    private static final String CLS_CAPSULE_CONFIG = "com.oplus.systemui.notification.lockscreen.config.CapsuleConfig";
    private static final String CLS_EXT_STATE_MGR = "com.oplus.systemui.notification.lockscreen.statemanager.LockScreenNotificationExtStateManager";

    /**
     * Delay of the second evaluation pass, which samples the overlap again 180 ms after the
     * immediate pass.
     */
    private static final long CONFIRM_DELAY_MS = 180L;
    private static final long FADE_IN_MS = 260L;
    private static final long FADE_OUT_MS = 220L;
    /**
     * Interval between fade ticks: 8 ms is about 125 ticks per second, so a 260 ms fade-in takes
     * roughly 33 alpha updates.
     */
    private static final long FRAME_STEP_MS = 8L;

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Guards the remove-then-repost sequence so hooks firing on different threads cannot
     * interleave it and leave duplicate pending passes.
     */
    private static final Object SCHED_LOCK = new Object();
    /**
     * Sentinel cached for lookups that failed, because ConcurrentHashMap cannot store null; a
     * missing field or method is therefore searched for only once per class and key.
     */
    private static final Object MISSING = new Object();
    /**
     * Reflection caches keyed first by the concrete class searched, then by field name or by a
     * method name and parameter-type key.
     */
    private static final ConcurrentHashMap<Class<?>, ConcurrentHashMap<String, Object>> FIELD_CACHE =
            new ConcurrentHashMap<Class<?>, ConcurrentHashMap<String, Object>>();
    private static final ConcurrentHashMap<Class<?>, ConcurrentHashMap<String, Object>> METHOD_CACHE =
            new ConcurrentHashMap<Class<?>, ConcurrentHashMap<String, Object>>();

    /**
     * Shared state is written by hook callbacks on arbitrary threads and read on the main thread,
     * hence volatile. sLastShouldHide stays null until the first evaluation completes.
     */
    private static volatile ConfigStore.HookConfig sCfg;
    private static volatile ClassLoader sClassLoader;
    private static volatile Object sUiMech;
    private static volatile View sCapsuleContainer;
    private static volatile Class<?> sCapsuleItemClass;
    private static volatile Object sExtStateManager;
    private static volatile Boolean sLastShouldHide;

    /**
     * Immediate evaluation pass. It reads sCfg at run time so that it uses the config stored by
     * the most recent schedule.
     */
    private static final Runnable EVAL_RUNNABLE = new Runnable() {
        @Override
        public void run() {
            ConfigStore.HookConfig cfg = sCfg;
            if (cfg != null) {
                evaluateOnMainThread(cfg);
            }
        }
    };

    /**
     * Same body as EVAL_RUNNABLE, but a separate object so that the immediate and delayed passes
     * can both be pending and be removed by identity.
     */
    private static final Runnable CONFIRM_RUNNABLE = new Runnable() {
        @Override
        public void run() {
            ConfigStore.HookConfig cfg = sCfg;
            if (cfg != null) {
                evaluateOnMainThread(cfg);
            }
        }
    };

    /**
     * Touched only inside runnables on the mechanism's optical handler, which serialises access.
     * The initial target of -1 matches neither 0 nor 1.
     */
    private static Runnable sOpticalAnimTask;
    private static float sAnimTarget = -1f;

    private FpIconOverlapFadeHook() {
    }

    /**
     * Records the loader and config first, because the hooks and the reflection fallbacks read
     * them later. It then installs six independent hooks; each hook returns false when its class
     * is absent or hooking throws, and the note reports the count, e.g. "4/6".
     */
    public static void install(ClassLoader loader, ConfigStore.HookConfig cfg) {
        sClassLoader = loader;
        sCfg = cfg;
        // May be null. In that case findVisibleBottomCapsule accepts children of any type.
        sCapsuleItemClass = XposedCompat.findClassIfExists(CLS_CAPSULE_ITEM, loader);

        int success = 0;
        if (hookUiMech(loader, cfg)) success++;
        if (hookKgdCallback(loader, cfg)) success++;
        if (hookFpIcon(loader, cfg)) success++;
        if (hookCapsuleContainer(loader, cfg)) success++;
        if (hookAnimHelper(loader, cfg)) success++;
        if (hookExtStateMgr(loader, cfg)) success++;

        cfg.note("FpIconOverlapFade hooks installed: " + success + "/6");
    }

    private static boolean hookUiMech(final ClassLoader loader, final ConfigStore.HookConfig cfg) {
        try {
            Class<?> uiMech = XposedCompat.findClassIfExists(CLS_UI_MECH, loader);
            if (uiMech == null) return false;

            // The accessor is static, so the mechanism instance arrives as the first argument
            // rather than as thisObject.
            XposedCompat.hookAllMethods(uiMech, "access$initWindow", new XposedCompat.XC_MethodHook() {
                @Override
                protected void afterHookedMethod(XposedCompat.MethodHookParam param) {
                    if (param.args.length > 0 && param.args[0] != null) {
                        sUiMech = param.args[0];
                        scheduleEvaluate(cfg);
                    }
                }
            });

            // Shared by the instance methods below: any call on the mechanism refreshes the
            // captured instance and triggers a pass.
            XposedCompat.XC_MethodHook thisHook = new XposedCompat.XC_MethodHook() {
                @Override
                protected void afterHookedMethod(XposedCompat.MethodHookParam param) {
                    if (param.thisObject != null) {
                        sUiMech = param.thisObject;
                        scheduleEvaluate(cfg);
                    }
                }
            };

            // Each method is hooked only if it exists. The result stays true as long as the
            // access$initWindow hook was installed.
            Method updateFpIconAlpha = findMethod(uiMech, "updateFpIconAlphaRunnable");
            if (updateFpIconAlpha != null) XposedCompat.hookMethod(updateFpIconAlpha, thisHook);

            Method onFpTouch = findMethod(uiMech, "onFpTouch", boolean.class);
            if (onFpTouch != null) XposedCompat.hookMethod(onFpTouch, thisHook);

            return true;
        } catch (Throwable t) {
            cfg.note("hookUiMech fade failed: " + t);
            return false;
        }
    }

    private static boolean hookKgdCallback(final ClassLoader loader, final ConfigStore.HookConfig cfg) {
        try {
            Class<?> callbackCls = XposedCompat.findClassIfExists(CLS_KGD_CB, loader);
            if (callbackCls == null) return false;

            // The callback is an inner class, and this$0 holds its outer mechanism. The mechanism
            // is taken from here only if no other hook has supplied one yet, but a pass is always
            // scheduled.
            XposedCompat.hookAllMethods(callbackCls, "onKeyguardShowingChanged", new XposedCompat.XC_MethodHook() {
                @Override
                protected void afterHookedMethod(XposedCompat.MethodHookParam param) {
                    if (sUiMech == null && param.thisObject != null) {
                        Object outer = readField(param.thisObject, "this$0");
                        if (outer != null) {
                            sUiMech = outer;
                        }
                    }
                    scheduleEvaluate(cfg);
                }
            });
            return true;
        } catch (Throwable t) {
            cfg.note("hookKgdCallback fade failed: " + t);
            return false;
        }
    }

    private static boolean hookFpIcon(final ClassLoader loader, final ConfigStore.HookConfig cfg) {
        try {
            Class<?> iconCls = XposedCompat.findClassIfExists(CLS_FP_ICON, loader);
            if (iconCls == null) return false;

            // Looks only at a setVisibility declared on the icon class itself; without one the
            // hook is reported as failed.
            Method setVisibility = XposedCompat.findDeclaredMethod(iconCls, "setVisibility", int.class);
            if (setVisibility == null) return false;

            XposedCompat.hookMethod(setVisibility, new XposedCompat.XC_MethodHook() {
                @Override
                protected void afterHookedMethod(XposedCompat.MethodHookParam param) {
                    if (sUiMech == null && param.thisObject != null) {
                        Object mech = readField(param.thisObject, "onScreenFingerprintUiMech");
                        if (mech != null) {
                            sUiMech = mech;
                        }
                    }
                    scheduleEvaluate(cfg);
                }
            });
            return true;
        } catch (Throwable t) {
            cfg.note("hookFpIcon fade failed: " + t);
            return false;
        }
    }

    private static boolean hookCapsuleContainer(final ClassLoader loader, final ConfigStore.HookConfig cfg) {
        try {
            Class<?> containerCls = XposedCompat.findClassIfExists(CLS_CAPSULE_CONTAINER, loader);
            if (containerCls == null) return false;

            // Every setShowing or setVisibility call on the container records it, so a recreated
            // container replaces the stale reference.
            XposedCompat.XC_MethodHook thisHook = new XposedCompat.XC_MethodHook() {
                @Override
                protected void afterHookedMethod(XposedCompat.MethodHookParam param) {
                    if (param.thisObject instanceof View) {
                        sCapsuleContainer = (View) param.thisObject;
                        scheduleEvaluate(cfg);
                    }
                }
            };

            // Either method may be absent. True is returned even when neither is hooked.
            Method setShowing = XposedCompat.findDeclaredMethod(containerCls, "setShowing", boolean.class);
            if (setShowing != null) XposedCompat.hookMethod(setShowing, thisHook);

            Method setVisibility = XposedCompat.findDeclaredMethod(containerCls, "setVisibility", int.class);
            if (setVisibility != null) XposedCompat.hookMethod(setVisibility, thisHook);

            return true;
        } catch (Throwable t) {
            cfg.note("hookCapsuleContainer fade failed: " + t);
            return false;
        }
    }

    private static boolean hookAnimHelper(final ClassLoader loader, final ConfigStore.HookConfig cfg) {
        try {
            Class<?> animHelperCls = XposedCompat.findClassIfExists(CLS_ANIM_HELPER, loader);
            if (animHelperCls == null) return false;

            // The first argument is the helper instance, whose hostView field is the capsule
            // container. This lets the container be captured during capsule animations, before its
            // own hooks have fired.
            XposedCompat.hookAllMethods(animHelperCls, "access$updateChildren", new XposedCompat.XC_MethodHook() {
                @Override
                protected void afterHookedMethod(XposedCompat.MethodHookParam param) {
                    if (param.args.length > 0 && param.args[0] != null) {
                        Object hostView = readField(param.args[0], "hostView");
                        if (hostView instanceof View) {
                            sCapsuleContainer = (View) hostView;
                        }
                    }
                    scheduleEvaluate(cfg);
                }
            });
            return true;
        } catch (Throwable t) {
            cfg.note("hookAnimHelper fade failed: " + t);
            return false;
        }
    }

    private static boolean hookExtStateMgr(final ClassLoader loader, final ConfigStore.HookConfig cfg) {
        try {
            Class<?> stateMgrCls = XposedCompat.findClassIfExists(CLS_EXT_STATE_MGR, loader);
            if (stateMgrCls == null) return false;

            // Captures the manager as its state changes. readExtState prefers this instance to the
            // lazy lookup through the mechanism.
            XposedCompat.hookAllMethods(stateMgrCls, "goToExtState", new XposedCompat.XC_MethodHook() {
                @Override
                protected void afterHookedMethod(XposedCompat.MethodHookParam param) {
                    if (param.thisObject != null) {
                        sExtStateManager = param.thisObject;
                    }
                    scheduleEvaluate(cfg);
                }
            });
            return true;
        } catch (Throwable t) {
            cfg.note("hookExtStateMgr fade failed: " + t);
            return false;
        }
    }

    /**
     * Does nothing until a mechanism is known, because evaluation needs it.
     */
    private static void scheduleEvaluate(ConfigStore.HookConfig cfg) {
        if (sUiMech == null) return;
        // When the feature is off and the last result was already "show", there is nothing to
        // undo. If the icon was hidden, or no pass has run yet, one more pass runs, and
        // computeShouldHide then returns false and restores alpha 1.
        if (cfg != null && !cfg.isHideFpOnCapsule() && Boolean.FALSE.equals(sLastShouldHide)) return;

        sCfg = cfg;
        synchronized (SCHED_LOCK) {
            // Coalesces bursts: however many hooks fire, at most one immediate and one delayed
            // pass remain queued, and each new call restarts the 180 ms delay.
            MAIN_HANDLER.removeCallbacks(EVAL_RUNNABLE);
            MAIN_HANDLER.removeCallbacks(CONFIRM_RUNNABLE);
            MAIN_HANDLER.post(EVAL_RUNNABLE);
            MAIN_HANDLER.postDelayed(CONFIRM_RUNNABLE, CONFIRM_DELAY_MS);
        }
    }

    /**
     * Runs on the main thread. It turns the hide decision into an alpha target of 0 or 1.
     */
    private static void evaluateOnMainThread(ConfigStore.HookConfig cfg) {
        Object mech = sUiMech;
        if (mech == null) return;

        boolean shouldHide;
        try {
            // Any reflection failure counts as not hiding, so errors leave the icon visible.
            shouldHide = computeShouldHide(mech, cfg);
        } catch (Throwable ignored) {
            shouldHide = false;
        }

        // Logs only when the decision changes. animateFpLayout is still called on every pass, so a
        // finished fade is re-asserted if something else has since changed the icon's alpha.
        boolean prev = sLastShouldHide != null && sLastShouldHide == shouldHide;
        if (!prev) {
            sLastShouldHide = shouldHide;
            cfg.note("fpIconOverlapFade -> shouldHide=" + shouldHide);
        }
        animateFpLayout(mech, shouldHide ? 0f : 1f);
    }

    /**
     * A chain of early exits, each returning false (show the icon). These cover the feature being
     * off, bouncer or screen-off flags, keyguard not showing or occluded, ext state 0 or 3, an
     * absent or nearly transparent container, stack state, no visible capsule, or unknown icon
     * bounds. Only when every check passes does the vertical overlap test decide.
     */
    private static boolean computeShouldHide(Object mech, ConfigStore.HookConfig cfg) {
        if (!cfg.isHideFpOnCapsule()) return false;
        if (readBool(mech, "isShowFpWhenBouncer", false)) return false;
        // callNoArg returns null when the getter is missing or throws, so only an actual TRUE
        // leads to this exit.
        if (Boolean.TRUE.equals(callNoArg(mech, "getScreenTurnedOff"))) return false;

        Object updateMonitor = readField(mech, "keyguardUpdateMonitor");
        // A missing monitor counts as keyguard not showing.
        if (updateMonitor == null || !readBool(updateMonitor, "mKeyguardShowing", false)) return false;

        Object stateController = readField(mech, "keyguardStateController");
        // If the state controller is absent, these two checks are skipped rather than blocking the
        // hide.
        if (stateController != null) {
            boolean primaryBouncerShowing = readBool(stateController, "mPrimaryBouncerShowing", false);
            boolean occluded = readBool(stateController, "mOccluded", false);
            if (primaryBouncerShowing || occluded) return false;
        }

        int extState = readExtState(mech);
        // An unknown state (-1) falls through and does not prevent hiding.
        if (extState == 0 || extState == 3) return false;

        View container = sCapsuleContainer;
        // A container alpha at or below 0.05 is treated as already invisible.
        if (container == null
                || !container.isAttachedToWindow()
                || container.getVisibility() != View.VISIBLE
                || container.getAlpha() <= 0.05f
                || !(container instanceof ViewGroup)) {
            return false;
        }

        ViewGroup capsuleGroup = (ViewGroup) container;
        Object helper = callNoArg(container, "getAnimatorHelper");
        Object ambientState = helper != null ? callNoArg(helper, "getAmbientState") : null;
        Object immersiveCard = null;
        // Without an ambient state, the stack check is skipped and no immersive card is excluded.
        if (ambientState != null) {
            if (readBool(ambientState, "isStackState", false)) return false;
            immersiveCard = callNoArg(ambientState, "getImmersiveCard");
        }

        View bottomCapsule = findVisibleBottomCapsule(capsuleGroup, immersiveCard);
        if (bottomCapsule == null) return false;

        int[] fpBounds = resolveFpVerticalBounds(mech, container);
        int fpTop = fpBounds[0];
        int fpBottom = fpBounds[1];
        // The fallback bounds {0, 0} give bottom <= top, so unknown icon bounds never hide the
        // icon.
        if (fpBottom <= fpTop) return false;

        int[] capsuleBounds = resolveCapsuleVerticalBounds(container, bottomCapsule);
        int capsuleTop = capsuleBounds[0];
        int capsuleBottom = capsuleBounds[1];

        // Overlap with an 8 px margin. With the icon at 2000..2174 and a capsule at 2180..2300,
        // 2180 < 2182 and 2300 > 1992, so the icon hides. A capsule at 1800..1920 fails 1920 >
        // 1992, so the icon stays shown.
        int padding = 8;
        return capsuleTop < fpBottom + padding && capsuleBottom > fpTop - padding;
    }

    /**
     * Follows getExtStateEvent().getValue().getNewState() on the manager. It returns -1 when the
     * manager or any link in the chain is missing, is not a Number, or throws.
     */
    private static int readExtState(Object mech) {
        try {
            Object mgr = sExtStateManager;
            if (mgr == null) {
                // Falls back to the mechanism's lazy holder and calls its get() when no manager
                // has been captured by the goToExtState hook.
                Object lazyMgr = readField(mech, "lockScreenNotificationExtStateManagerLazy");
                mgr = lazyMgr != null ? callNoArg(lazyMgr, "get") : null;
            }
            if (mgr == null) return -1;

            Object event = callNoArg(mgr, "getExtStateEvent");
            Object value = event != null ? callNoArg(event, "getValue") : null;
            Object newState = value != null ? callNoArg(value, "getNewState") : null;
            return newState instanceof Number ? ((Number) newState).intValue() : -1;
        } catch (Throwable ignored) {
            return -1;
        }
    }

    static boolean isLockscreenInImmersiveState() {
        // With no captured manager and a null mechanism, readField yields null and the result is
        // -1, so this returns false.
        return readExtState(sUiMech) == 2;
    }

    /**
     * Returns the first qualifying child in child-index order, not by screen position. A child is
     * skipped if it is the wrong class, is the immersive card, or is not VISIBLE.
     */
    private static View findVisibleBottomCapsule(ViewGroup container, Object immersiveCard) {
        Class<?> itemCls = sCapsuleItemClass;
        int count = container.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = container.getChildAt(i);
            if (itemCls != null && !itemCls.isInstance(child)) continue;
            if (child == immersiveCard) continue;
            if (child.getVisibility() != View.VISIBLE) continue;

            Object viewState = callNoArg(child, "getViewState");
            // A null view state is never treated as hidden; a capsule is hidden only when its
            // state marks it as hidden or gone.
            boolean hidden = viewState != null && (readBool(viewState, "hidden", false) || readBool(viewState, "gone", false));
            float alpha = viewState != null ? readViewStateAlpha(viewState, child.getAlpha()) : child.getAlpha();
            // Either alpha above 0.05 is enough. For example, a state alpha of 0 with a view alpha
            // of 0.8 during an animation still counts as visible.
            if (!hidden && (!(alpha <= 0.05f) || !(child.getAlpha() <= 0.05f))) {
                return child;
            }
        }
        return null;
    }

    /**
     * Prefers the pressed icon's on-screen position when it is laid out and attached. Otherwise it
     * estimates bounds from the utility singleton, and it returns {0, 0} when neither works.
     */
    private static int[] resolveFpVerticalBounds(Object mech, View container) {
        Object pressedIcon = readField(mech, "pressedIcon");
        if (pressedIcon instanceof View) {
            View pressedView = (View) pressedIcon;
            int height = pressedView.getHeight();
            if (height > 0 && pressedView.isAttachedToWindow()) {
                int[] loc = new int[2];
                pressedView.getLocationOnScreen(loc);
                return new int[]{loc[1], loc[1] + height};
            }
        }

        try {
            Class<?> utilsCls = XposedCompat.findClassIfExists(CLS_FP_UTILS, sClassLoader);
            if (utilsCls != null) {
                // Reads the singleton through its public static INSTANCE field, then calls its
                // public getters.
                Object singleton = utilsCls.getField("INSTANCE").get(null);
                int margin = ((Number) utilsCls.getMethod("getIconMarginBottom").invoke(singleton)).intValue();
                int iconSize = ((Number) utilsCls.getMethod("getPressedIconSize").invoke(singleton)).intValue();

                int screenBottom = container.getResources().getDisplayMetrics().heightPixels;
                int fpCenterY = screenBottom - margin;
                // Example: heightPixels 2400, margin 300 and iconSize 150 give centre 2100 and a
                // half height of max(87, 75) = 87, so the bounds are 2013..2187.
                int halfHeight = Math.max(87, iconSize / 2);
                return new int[]{fpCenterY - halfHeight, fpCenterY + halfHeight};
            }
        } catch (Throwable ignored) {
        }
        return new int[]{0, 0};
    }

    /**
     * Returns screen-space top and bottom for the capsule. If the container reports a non-negative
     * getMarginBottom and has a height, the capsule is anchored to the container's bottom edge
     * minus that margin.
     */
    private static int[] resolveCapsuleVerticalBounds(View container, View bottomCapsule) {
        int[] loc = new int[2];
        container.getLocationOnScreen(loc);

        int height = readItemHeight(bottomCapsule);
        Object bottomMargin = callNoArg(container, "getMarginBottom");
        int bottomAnchor = bottomMargin instanceof Number ? ((Number) bottomMargin).intValue() : -1;
        if (bottomAnchor >= 0 && container.getHeight() > 0) {
            // Example: container top 1600, height 700 and margin 40 give bottom 2260; with an item
            // height of 120 the bounds are 2140..2260.
            int bottom = loc[1] + container.getHeight() - bottomAnchor;
            return new int[]{bottom - height, bottom};
        }

        // Otherwise the capsule's top is the container top plus its Y translation, taken from the
        // view state when possible.
        Object viewState = callNoArg(bottomCapsule, "getViewState");
        float translationY = viewState != null
                ? readViewStateYTranslation(viewState, bottomCapsule.getTranslationY())
                : bottomCapsule.getTranslationY();
        int top = loc[1] + Math.round(translationY);
        return new int[]{top, top + height};
    }

    /**
     * Uses the configured item height when it is positive, then the view's measured height, and
     * finally 120 px when the view has not been laid out.
     */
    private static int readItemHeight(View capsule) {
        try {
            Class<?> cfgCls = XposedCompat.findClassIfExists(CLS_CAPSULE_CONFIG, sClassLoader);
            if (cfgCls != null) {
                Object singleton = cfgCls.getField("INSTANCE").get(null);
                Object height = cfgCls.getMethod("getItemHeight").invoke(singleton);
                if (height instanceof Number && ((Number) height).intValue() > 0) {
                    return ((Number) height).intValue();
                }
            }
        } catch (Throwable ignored) {
        }
        int fallback = capsule.getHeight();
        return fallback > 0 ? fallback : 120;
    }

    /**
     * Does nothing unless the mechanism exposes both its icon layout view and a Handler. All fade
     * state is read and written only inside runnables posted to that handler.
     */
    private static void animateFpLayout(Object mech, float target) {
        Object fpIconLayout = readField(mech, "fpIconLayout");
        Object handler = readField(mech, "opticalUiUpdateHandler");
        if (!(fpIconLayout instanceof View) || !(handler instanceof Handler)) {
            return;
        }
        final View iconView = (View) fpIconLayout;
        final Handler optHandler = (Handler) handler;

        optHandler.post(new Runnable() {
            @Override
            public void run() {
                // Leaves a fade that is already running toward the same target alone, so repeated
                // passes do not restart it.
                if (Math.abs(sAnimTarget - target) < 0.001f && sOpticalAnimTask != null) return;
                sAnimTarget = target;
                // Cancels the fade toward the old target before starting a fade toward the new
                // one.
                if (sOpticalAnimTask != null) {
                    optHandler.removeCallbacks(sOpticalAnimTask);
                    sOpticalAnimTask = null;
                }

                final float startAlpha = iconView.getAlpha();
                // Snaps to the target when within 0.005 and schedules no ticks.
                if (Math.abs(startAlpha - target) < 0.005f) {
                    iconView.setAlpha(target);
                    return;
                }

                final long startMs = SystemClock.uptimeMillis();
                // Fading out (alpha decreasing) uses 220 ms; fading in uses 260 ms.
                final long durationMs = target < startAlpha ? FADE_OUT_MS : FADE_IN_MS;
                sOpticalAnimTask = new Runnable() {
                    @Override
                    public void run() {
                        // Stops a tick whose target has been superseded, even if it was already
                        // dequeued.
                        if (Math.abs(sAnimTarget - target) > 0.001f) return;
                        float progress = (float) (SystemClock.uptimeMillis() - startMs) / durationMs;
                        if (progress >= 1f) {
                            iconView.setAlpha(target);
                            sOpticalAnimTask = null;
                            return;
                        }
                        float inv = 1f - Math.max(0f, progress);
                        // Ease-out cubic. Halfway through a 220 ms fade from 1 to 0, progress is
                        // 0.5, inv is 0.5 and eased is 0.875, so alpha is 0.125.
                        float eased = 1f - inv * inv * inv;
                        iconView.setAlpha(startAlpha + (target - startAlpha) * eased);
                        // Reposts itself every 8 ms until progress reaches 1, then sets the exact
                        // target and clears the task.
                        optHandler.postDelayed(this, FRAME_STEP_MS);
                    }
                };
                optHandler.post(sOpticalAnimTask);
            }
        });
    }

    /**
     * Tries a getAlpha getter first, then an alpha field, then an mAlpha field, and finally the
     * given fallback.
     */
    private static float readViewStateAlpha(Object viewState, float fallback) {
        Object alpha = callNoArg(viewState, "getAlpha");
        if (alpha instanceof Number) return ((Number) alpha).floatValue();
        return readFloat(viewState, "alpha", readFloat(viewState, "mAlpha", fallback));
    }

    /**
     * Tries getYTranslation first, then an mYTranslation field, then a yTranslation field, and
     * finally the view's own translation.
     */
    private static float readViewStateYTranslation(Object viewState, float fallback) {
        Object yTrans = callNoArg(viewState, "getYTranslation");
        if (yTrans instanceof Number) return ((Number) yTrans).floatValue();
        return readFloat(viewState, "mYTranslation", readFloat(viewState, "yTranslation", fallback));
    }

    /**
     * Returns null for a null target, for a missing method, or when the invocation throws. A null
     * result is therefore ambiguous with a method that really returns null.
     */
    private static Object callNoArg(Object target, String methodName) {
        if (target == null) return null;
        Method method = findMethod(target.getClass(), methodName);
        if (method == null) return null;
        try {
            return method.invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Reads the field from the target's class hierarchy. It returns null for a null target, a
     * missing field or a failed access.
     */
    private static Object readField(Object target, String fieldName) {
        Field field = findField(target != null ? target.getClass() : null, fieldName);
        if (field == null) return null;
        try {
            return field.get(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Falls back when the field is missing or is not readable as a boolean.
     */
    private static boolean readBool(Object target, String fieldName, boolean fallback) {
        Field field = findField(target != null ? target.getClass() : null, fieldName);
        if (field == null) return fallback;
        try {
            return field.getBoolean(target);
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    private static float readFloat(Object target, String fieldName, float fallback) {
        Field field = findField(target != null ? target.getClass() : null, fieldName);
        if (field == null) return fallback;
        try {
            return field.getFloat(target);
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Walks up from cls to, but not including, Object, so a field declared in a subclass wins over
     * a same-named superclass field. The result, or MISSING, is cached per starting class, and the
     * first stored value sticks.
     */
    private static Field findField(Class<?> cls, String fieldName) {
        if (cls == null || fieldName == null) return null;
        ConcurrentHashMap<String, Object> map = FIELD_CACHE.get(cls);
        if (map == null) {
            map = new ConcurrentHashMap<String, Object>();
            ConcurrentHashMap<String, Object> existing = FIELD_CACHE.putIfAbsent(cls, map);
            if (existing != null) map = existing;
        }
        Object cached = map.get(fieldName);
        if (cached != null) {
            return cached == MISSING ? null : (Field) cached;
        }

        Field result = null;
        Class<?> current = cls;
        while (current != null && current != Object.class) {
            try {
                Field field = current.getDeclaredField(fieldName);
                field.setAccessible(true);
                result = field;
                break;
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            } catch (Throwable ignored) {
                break;
            }
        }
        map.putIfAbsent(fieldName, result != null ? result : MISSING);
        return result;
    }

    /**
     * Caches by name plus parameter type names, e.g. "onFpTouch|boolean". getDeclaredMethod needs
     * exact parameter types, so no overload is chosen by assignability, and the first class up the
     * hierarchy that declares a match wins.
     */
    private static Method findMethod(Class<?> cls, String methodName, Class<?>... paramTypes) {
        if (cls == null || methodName == null) return null;
        ConcurrentHashMap<String, Object> map = METHOD_CACHE.get(cls);
        if (map == null) {
            map = new ConcurrentHashMap<String, Object>();
            ConcurrentHashMap<String, Object> existing = METHOD_CACHE.putIfAbsent(cls, map);
            if (existing != null) map = existing;
        }

        String key;
        if (paramTypes == null || paramTypes.length == 0) {
            key = methodName;
        } else if (paramTypes.length == 1) {
            Class<?> param = paramTypes[0];
            key = methodName + "|" + (param != null ? param.getName() : "null");
        } else {
            StringBuilder keyBuilder = new StringBuilder(methodName);
            for (int i = 0; i < paramTypes.length; i++) {
                Class<?> param = paramTypes[i];
                keyBuilder.append('|').append(param != null ? param.getName() : "null");
            }
            key = keyBuilder.toString();
        }

        Object cached = map.get(key);
        if (cached != null) {
            return cached == MISSING ? null : (Method) cached;
        }

        Method result = null;
        Class<?> current = cls;
        while (current != null && current != Object.class) {
            try {
                Method method = current.getDeclaredMethod(methodName, paramTypes);
                method.setAccessible(true);
                result = method;
                break;
            } catch (NoSuchMethodException ignored) {
                current = current.getSuperclass();
            } catch (Throwable ignored) {
                break;
            }
        }
        map.putIfAbsent(key, result != null ? result : MISSING);
        return result;
    }
}
