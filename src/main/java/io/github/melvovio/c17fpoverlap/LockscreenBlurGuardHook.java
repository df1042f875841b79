/*
 * Installs method hooks into the SystemUI process that react to keyguard, wallpaper, AOD and
 * unlock events by scheduling or cancelling a pair of delayed heal passes on the main thread. The
 * hooks share static state: weak references to the latest controller instances, a rising-edge flag
 * for keyguard blur, and the handles of the pending passes. Each pass, in runLockscreenBlurHeal,
 * re-reads power, keyguard, AOD and animation state before it clears the blur preemptive flag,
 * resumes a paused window blur and refreshes the shade capture, the last at most once per 160 ms.
 * All reflection goes through cached lookups whose helpers return null instead of throwing, and
 * callers compare results with Boolean.TRUE, so a missing member reads as false.
 */
package io.github.melvovio.c17fpoverlap;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.SurfaceControl;
import android.view.View;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * SystemUI hook: keep the lockscreen Gaussian blur alive.
 *
 * <p>While the keyguard is showing, visible and not occluded, a bounded two-pass heal
 * clears the blur preemptive flag, resumes a paused window blur and refreshes the blur
 * capture of the shade surface.</p>
 *
 * <p>Heal triggers:
 * <ul>
 *   <li>platform blur state update while keyguard blur becomes active</li>
 *   <li>keyguard shown and not occluded</li>
 *   <li>keyguard wallpaper becoming visible</li>
 *   <li>panoramic AOD switched off</li>
 * </ul>
 *
 * <p>All reflection fails open.</p>
 */
public final class LockscreenBlurGuardHook {

    /**
     * Passed as the reason when the heal itself calls updatePlatformBlurState; the hook on that
     * method returns early for this value, so the heal's own call never schedules another heal.
     */
    private static final String GUARD_REASON = "c17_kgd_blur_guard";
    /**
     * Minimum gap between two shade-capture refreshes. With delays 90 and 280 the two passes are
     * 190 ms apart, so both may refresh; two passes 100 ms apart would let only the first one
     * refresh.
     */
    private static final long MIN_UPDATE_CAPTURE_INTERVAL_MS = 160L;

    // Keyguard-state controller (for isShowing/isVisible/isOccluded gating).
    private static final String C_KEYGUARD_STATE_CTRL_IMPL =
            "com.android.systemui.statusbar.policy.KeyguardStateControllerImpl";

    // Wallpaper anim controller emits visibility changes for the lockscreen.
    private static final String C_WALLPAPER_ANIM_CTRL_IMPL =
            "com.oplus.systemui.keyguard.anim.OplusWallpaperAnimControllerImpl";

    // Panoramic AOD core; also a fallback source for the AOD state.
    private static final String C_AOD_CORE =
            "com.oplus.systemui.notification.aod.OplusPanoramicAodCoreStartable";

    // Unlock animation controller — observe only.
    private static final String C_UNLOCK_ANIM_EX_IMPL =
            "com.oplus.keyguard.OplusKeyguardUnlockAnimationControllerExImpl";

    // Platform blur manager; anchor for the heal.
    private static final String C_PLATFORM_BLUR_MGR_IMPL =
            "com.oplus.systemui.panelanimation.platformblur.PlatformBlurManagerImpl";

    /**
     * Reached through its static Companion field and getInstance(Context) to read the
     * windowBlurPaused flag.
     */
    private static final String C_BLUR_DRAWABLE_MGR =
            "com.oplus.posteffect.manager.BlurDrawableManager";

    /**
     * Static entry points used by the heal: isBlurPreemptive, setBlurPreemptive, resumeWindowBlur
     * and updateCapture, each taking a Context first.
     */
    private static final String C_POSTEFFECT_BLUR =
            "com.oplus.posteffect.Blur";
    /**
     * Queried through its static isBAnimLevel(boolean); a true result makes the heal skip.
     */
    private static final String C_SCRIM_UTIL =
            "com.oplusos.systemui.common.util.ScrimUtil";
    /**
     * Main-thread handler; both heal passes and the scheduling wrapper run on it.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Sentinel stored for a failed lookup, because ConcurrentHashMap cannot hold null values; it
     * also keeps failed lookups from being retried on each call.
     */
    private static final Object MISSING = new Object();
    // Keyed by class name and member name; MISSING marks failed lookups.
    private static final Map<String, Object> FIELD_CACHE = new ConcurrentHashMap<>();
    /**
     * Keys add each parameter type name to the class and member name, so overloads get separate
     * entries.
     */
    private static final Map<String, Object> METHOD_CACHE = new ConcurrentHashMap<>();

    /**
     * Handles of the currently posted passes; cancelPendingHeal removes exactly these instances
     * from MAIN.
     */
    private static Runnable sHealPass1;
    private static Runnable sHealPass2;
    /**
     * Starts at zero, so the first refresh passes the interval check once uptime reaches 160 ms.
     */
    private static long sLastUpdateCaptureMs;
    /**
     * Rising-edge flag for the blur-state hook; it is cleared when keyguard blur is found
     * inactive, when the keyguard is hidden or occluded, and when an unlock animation starts.
     */
    private static boolean sWasKeyguardActive;
    /**
     * Limits the success note to the first pass that does any of its three actions.
     */
    private static boolean sLoggedFirstHeal;

    // Last seen SystemUI instances.
    private static volatile WeakReference<Object> sKeyguardStateCtrlRef;
    private static volatile WeakReference<Object> sUnlockAnimCtrlRef;
    /**
     * Set only by the blur manager hooks; until one of them runs, every heal pass returns at once
     * because it has no instance to work on.
     */
    private static volatile WeakReference<Object> sPlatformBlurMgrRef;
    private static volatile WeakReference<Object> sAodCoreRef;

    private LockscreenBlurGuardHook() {}

    /**
     * Each hook method reports whether it attached; failures are noted and do not stop the later
     * targets.
     */
    public static void install(ClassLoader cl, ConfigStore.HookConfig config) {
        if (cl == null) return;

        int targets = 0;
        if (hookPlatformBlurManager(cl, config)) targets++;
        if (hookKeyguardStateController(cl, config)) targets++;
        if (hookWallpaperAnimController(cl, config)) targets++;
        if (hookPanoramicAodCore(cl, config)) targets++;
        if (hookUnlockAnimController(cl, config)) targets++;
        // The count is out of five because five hook methods are tried above.
        config.note("LockscreenBlurGuardHook installed targets=" + targets + "/5");
    }

    /**
     * Tracks the blur manager instance and schedules a heal when keyguard blur
     * becomes active.
     */
    private static boolean hookPlatformBlurManager(ClassLoader cl, ConfigStore.HookConfig config) {
        try {
            Class<?> cls = XposedCompat.findClassIfExists(C_PLATFORM_BLUR_MGR_IMPL, cl);
            if (cls == null) return false;

            boolean ok = false;

            // Exact signature with one String parameter; a lookup that fails is cached as missing
            // and this hook is skipped.
            Method updateState = findMethod(cls, "updatePlatformBlurState", String.class);
            if (updateState != null) {
                XposedCompat.hookMethod(updateState, new XposedCompat.XC_MethodHook() {
                    @Override
                    protected void afterHookedMethod(XposedCompat.MethodHookParam param) {
                        Object self = param.thisObject;
                        if (self != null) {
                            // The instance is recorded before the reentrancy check, so even the
                            // heal's own call refreshes the reference.
                            sPlatformBlurMgrRef = new WeakReference<>(self);
                        }
                        // Without this check the heal's call to updatePlatformBlurState could
                        // schedule another heal from inside a running one.
                        if (param.args.length > 0 && GUARD_REASON.equals(param.args[0])) {
                            return; // avoid reentrant guard loop
                        }
                        // Uses the instance passed to the hooked method, not the weak reference; a
                        // null instance counts as inactive.
                        if (!isKeyguardBlurActiveNow(self)) {
                            // Reset rising-edge state when keyguard is gone; the next
                            // return-to-KG sequence should re-arm the one-shot heal.
                            sWasKeyguardActive = false;
                            return;
                        }
                        // Heal only on the rising edge, not on every keyguard update.
                        if (!sWasKeyguardActive) {
                            sWasKeyguardActive = true;
                            // Example: three updates in a row while on the keyguard schedule one
                            // heal at 90 and 280 ms; after an update with keyguard blur inactive,
                            // the next active update schedules again.
                            scheduleLockscreenBlurHeal(cl, config, 90L, 280L);
                        }
                    }
                });
                ok = true;
            }

            // Observe-only pause/resume to keep the manager instance current.
            XposedCompat.XC_MethodHook observeBlurFlags = new XposedCompat.XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(XposedCompat.MethodHookParam param) {
                    if (param.thisObject != null) {
                        sPlatformBlurMgrRef = new WeakReference<>(param.thisObject);
                    }
                }
            };

            // The same observer is shared by pauseBlur and resumeBlur; it runs before the original
            // and only records the instance.
            Method pause = findMethod(cls, "pauseBlur", String.class, boolean.class);
            if (pause != null) {
                XposedCompat.hookMethod(pause, observeBlurFlags);
                ok = true;
            }
            Method resume = findMethod(cls, "resumeBlur", String.class);
            if (resume != null) {
                XposedCompat.hookMethod(resume, observeBlurFlags);
                ok = true;
            }

            // True when at least one of the three methods was hooked, so a build with only pause
            // and resume still counts as installed.
            return ok;
        } catch (Throwable t) {
            config.note("LockscreenBlurGuard: PlatformBlurManagerImpl hook err: " + t);
            return false;
        }
    }

    /** Bound heal on keyguard visibility snapshots with notifyKeyguardState paths. */
    private static boolean hookKeyguardStateController(ClassLoader cl, ConfigStore.HookConfig config) {
        try {
            Class<?> cls = XposedCompat.findClassIfExists(C_KEYGUARD_STATE_CTRL_IMPL, cl);
            if (cls == null) return false;
            // Arguments are read as showing then occluded, in that order.
            Method notifyState = findMethod(cls, "notifyKeyguardState", boolean.class, boolean.class);
            if (notifyState == null) return false;
            XposedCompat.hookMethod(notifyState, new XposedCompat.XC_MethodHook() {
                @Override
                protected void afterHookedMethod(XposedCompat.MethodHookParam param) {
                    if (param.thisObject != null) {
                        sKeyguardStateCtrlRef = new WeakReference<>(param.thisObject);
                    }
                    // Missing or non-Boolean arguments read as false, which leads to the cancel
                    // branch.
                    boolean showing = param.args.length > 0 && Boolean.TRUE.equals(param.args[0]);
                    boolean occluded = param.args.length > 1 && Boolean.TRUE.equals(param.args[1]);
                    // Unlike the blur-state hook, this schedules on every showing and not occluded
                    // call; a new schedule replaces the pending passes.
                    if (showing && !occluded) {
                        scheduleLockscreenBlurHeal(cl, config, 110L, 340L);
                    } else {
                        // Clearing the flag lets the next blur-state update while the keyguard is
                        // active count as a rising edge again.
                        sWasKeyguardActive = false;
                        cancelPendingHeal();
                    }
                }
            });
            return true;
        } catch (Throwable t) {
            config.note("LockscreenBlurGuard: KeyguardStateControllerImpl hook err: " + t);
            return false;
        }
    }

    /** Schedules a heal when the keyguard wallpaper becomes visible. */
    private static boolean hookWallpaperAnimController(ClassLoader cl, ConfigStore.HookConfig config) {
        try {
            Class<?> cls = XposedCompat.findClassIfExists(C_WALLPAPER_ANIM_CTRL_IMPL, cl);
            if (cls == null) return false;
            Method onVisibilityChanged = findMethod(cls, "onVisibilityChanged", int.class, boolean.class);
            if (onVisibilityChanged == null) return false;
            XposedCompat.hookMethod(onVisibilityChanged, new XposedCompat.XC_MethodHook() {
                @Override
                protected void afterHookedMethod(XposedCompat.MethodHookParam param) {
                    // A missing or non-Integer first argument leaves the type at zero, which fails
                    // the mask test below.
                    int currentType = 0;
                    if (param.args.length > 0 && param.args[0] instanceof Integer) {
                        currentType = (Integer) param.args[0];
                    }
                    boolean isVisible = param.args.length > 1 && Boolean.TRUE.equals(param.args[1]);
                    // Tests bit 1 (value 2). Example: type 3 with visible true passes and
                    // schedules; type 1, or type 2 with visible false, returns.
                    int targetKeyguardMask = 1 << 1;
                    if ((currentType & targetKeyguardMask) == 0 || !isVisible) {
                        return;
                    }
                    // Shortest first delay of the four triggers: passes at 80 and 280 ms.
                    scheduleLockscreenBlurHeal(cl, config, 80L, 280L);
                }
            });
            return true;
        } catch (Throwable t) {
            config.note("LockscreenBlurGuard: OplusWallpaperAnimControllerImpl hook err: " + t);
            return false;
        }
    }

    /** Panoramic aod parameter hook — bounded heal only (no suppress interception). */
    private static boolean hookPanoramicAodCore(ClassLoader cl, ConfigStore.HookConfig config) {
        try {
            Class<?> cls = XposedCompat.findClassIfExists(C_AOD_CORE, cl);
            if (cls == null) return false;
            Method setPanoramicAod = findMethod(cls, "setPanoramicAod", boolean.class);
            if (setPanoramicAod == null) return false;
            XposedCompat.hookMethod(setPanoramicAod, new XposedCompat.XC_MethodHook() {
                @Override
                protected void afterHookedMethod(XposedCompat.MethodHookParam param) {
                    if (param.thisObject != null) {
                        sAodCoreRef = new WeakReference<>(param.thisObject);
                    }
                    boolean panoramicAod = param.args.length > 0 && Boolean.TRUE.equals(param.args[0]);
                    // A missing argument reads as false and so schedules a heal.
                    if (panoramicAod) {
                        // AOD/panoramical path is out of scope; stop any pending heal.
                        cancelPendingHeal();
                    } else {
                        // Same delays as the keyguard-state hook; the passes re-check the AOD
                        // state themselves.
                        scheduleLockscreenBlurHeal(cl, config, 110L, 340L);
                    }
                }
            });
            return true;
        } catch (Throwable t) {
            config.note("LockscreenBlurGuard: OplusPanoramicAodCoreStartable hook err: " + t);
        }
        return false;
    }

    /** Tracks the unlock animation controller; an unlock start cancels pending heals. */
    private static boolean hookUnlockAnimController(ClassLoader cl, ConfigStore.HookConfig config) {
        boolean ok = false;
        try {
            Class<?> cls = XposedCompat.findClassIfExists(C_UNLOCK_ANIM_EX_IMPL, cl);
            if (cls == null) return false;
            XposedCompat.XC_MethodHook observeController = new XposedCompat.XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(XposedCompat.MethodHookParam param) {
                    if (param.thisObject != null) {
                        sUnlockAnimCtrlRef = new WeakReference<>(param.thisObject);
                    }
                }
            };
            // ok is set only when the collection returned by hookAllMethods is non-empty, that is,
            // when at least one method was hooked.
            if (!XposedCompat.hookAllMethods(cls, "onUnlockAnimationStarted", new XposedCompat.XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(XposedCompat.MethodHookParam param) {
                    if (param.thisObject != null) {
                        sUnlockAnimCtrlRef = new WeakReference<>(param.thisObject);
                    }
                    // A new unlock transition starts: invalidate cached KG-blur tracker.
                    sWasKeyguardActive = false;
                    cancelPendingHeal();
                }
            }).isEmpty()) {
                ok = true;
            }
            if (!XposedCompat.hookAllMethods(cls, "onUnlockAnimationFinished", observeController).isEmpty()) {
                ok = true;
            }
            // Alias of the same hook object, so setBlurPreemptive calls only record the controller
            // that the heal later writes to.
            XposedCompat.XC_MethodHook observeBlurPreemptive = observeController;
            if (!XposedCompat.hookAllMethods(cls, "setBlurPreemptive", observeBlurPreemptive).isEmpty()) {
                ok = true;
            }
        } catch (Throwable t) {
            config.note("LockscreenBlurGuard: UnlockAnimController hook err: " + t);
            return false;
        }
        // False when no method name matched, and also when the class is absent or any hook call
        // threw.
        return ok;
    }

    /**
     * Cancel only the lockscreen-heal pending jobs, not unrelated delayed work from
     * other guards. Use explicit heal handles per job.
     */
    private static void cancelPendingHeal() {
        // Nulling after removal makes repeated calls no-ops; removing a pass that has already run
        // has no effect on the handler.
        if (sHealPass1 != null) {
            MAIN.removeCallbacks(sHealPass1);
            sHealPass1 = null;
        }
        if (sHealPass2 != null) {
            MAIN.removeCallbacks(sHealPass2);
            sHealPass2 = null;
        }
    }

    /**
     * Bounded two-stage heal on the main thread; each pass re-checks the keyguard
     * state inside runLockscreenBlurHeal.
     */
    private static void scheduleLockscreenBlurHeal(
            final ClassLoader cl, final ConfigStore.HookConfig config, final long delay1, final long delay2) {
        // The replace step runs on the main thread, so cancel and post happen on MAIN as one unit.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Drops the previous pair first, so at most two passes are ever queued. Example:
                // schedules at t and t+50 with 90/280 leave only the passes at t+140 and t+330.
                cancelPendingHeal();
                sHealPass1 = new Runnable() {
                    @Override
                    public void run() {
                        runLockscreenBlurHeal(cl, config);
                    }
                };
                sHealPass2 = new Runnable() {
                    @Override
                    public void run() {
                        runLockscreenBlurHeal(cl, config);
                    }
                };
                // Both delays count from the same post time, so the second pass fires delay2 -
                // delay1 after the first.
                MAIN.postDelayed(sHealPass1, delay1);
                MAIN.postDelayed(sHealPass2, delay2);
            }
        };
        // Off the main thread the wrapper is posted, so delays then count from when it runs, not
        // from the hook call.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            MAIN.post(runnable);
        }
    }

    /**
     * Returns true only when the blur manager's Context yields an interactive device (or no
     * PowerManager), a keyguard-state controller reports showing, visible and not occluded, and
     * the status-bar state is the Integer 1. The controller comes from the weak reference first,
     * then from the manager's lazy keyguardStateController field. Any exception gives false.
     */
    private static boolean isKeyguardBlurActiveNow(Object self) {
        if (self == null) return false;
        try {
            Object contextObj = readField(self, "context");
            if (!(contextObj instanceof Context)) return false;
            Context context = (Context) contextObj;
            PowerManager pm = context.getSystemService(PowerManager.class);
            // A null PowerManager skips this check and does not block.
            if (pm != null && !pm.isInteractive()) return false;

            // Prefers the instance seen by the notifyKeyguardState hook over the field on the blur
            // manager.
            Object controller = sKeyguardStateCtrlRef != null ? sKeyguardStateCtrlRef.get() : null;
            if (controller == null) {
                Object hub = readField(self, "keyguardStateController");
                controller = callLazyGet(hub);
            }
            if (controller == null) return false;

            // Null results from failed calls count as not showing or not visible, but as not
            // occluded.
            if (!Boolean.TRUE.equals(callNoArg(controller, "isShowing"))) return false;
            if (!Boolean.TRUE.equals(callNoArg(controller, "isVisible"))) return false;
            if (Boolean.TRUE.equals(callNoArg(controller, "isOccluded"))) return false;

            Object state = callNoArg(readField(self, "statusBarStateController"), "getState");
            // A non-Integer or missing state fails this check.
            return state instanceof Integer && ((Integer) state) == 1;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Runs on MAIN from a scheduled pass and repeats the gates of isKeyguardBlurActiveNow, adding
     * checks for unsupported blur, unlock animation, panoramic AOD, one-shot animation and BAnim
     * level. Only after every gate passes does it act, in order: clear the preemptive flag, resume
     * a paused blur drawable, then refresh the capture. Any exception is noted and ends the pass.
     */
    private static void runLockscreenBlurHeal(
            final ClassLoader cl, final ConfigStore.HookConfig config) {
        try {
            Object self = sPlatformBlurMgrRef != null ? sPlatformBlurMgrRef.get() : null;
            // The instance comes only from the weak reference, so a collected manager ends the
            // pass.
            if (self == null || Boolean.TRUE.equals(callNoArg(self, "isUnsupportBlur"))) return;

            Object contextObj = readField(self, "context");
            if (!(contextObj instanceof Context)) return;
            Context context = (Context) contextObj;
            PowerManager pm = context.getSystemService(PowerManager.class);
            if (pm != null && !pm.isInteractive()) return;

            Object controller = sKeyguardStateCtrlRef != null ? sKeyguardStateCtrlRef.get() : null;
            if (controller == null) {
                controller = callLazyGet(readField(self, "keyguardStateController"));
            }
            if (controller == null) return;
            if (!Boolean.TRUE.equals(callNoArg(controller, "isShowing"))) return;
            if (!Boolean.TRUE.equals(callNoArg(controller, "isVisible"))) return;
            if (Boolean.TRUE.equals(callNoArg(controller, "isOccluded"))) return;
            // getEx is optional: when it returns null, the unlock-animation check is skipped.
            Object keyguardEx = callNoArg(controller, "getEx");
            if (keyguardEx != null && Boolean.TRUE.equals(callNoArg(keyguardEx, "isUnlockAnimationRunning"))) {
                return;
            }
            Object statusState = callNoArg(readField(self, "statusBarStateController"), "getState");
            if (!(statusState instanceof Integer) || ((Integer) statusState) != 1) {
                return;
            }

            // Falls back to the AOD instance recorded by the setPanoramicAod hook when the lazy
            // field gives nothing.
            Object aodRepository = callLazyGet(readField(self, "aodRepository"));
            if (aodRepository == null && sAodCoreRef != null) {
                aodRepository = sAodCoreRef.get();
            }
            // Skip while panoramic AOD is active and its UI is not being updated.
            boolean panoramicAodActive = aodRepository != null
                    && Boolean.TRUE.equals(readField(aodRepository, "isPanoramicAod"));
            // When isPanoramicAod is true but getShouldUpdateUi returns true, the heal goes on.
            if (panoramicAodActive && !Boolean.TRUE.equals(callNoArg(aodRepository, "getShouldUpdateUi"))) {
                return;
            }

            // One-shot unlock keeps blur untouched.
            Object keyguardViewMediatorEx = callLazyGet(readField(self, "oplusKeyguardViewMediatorExImpl"));
            boolean oneShotRunning = keyguardViewMediatorEx != null
                    && Boolean.TRUE.equals(callNoArg(keyguardViewMediatorEx, "oneShotAnimRunning"));
            if (oneShotRunning) return;

            // Skip at BAnim level.
            if (isBAnimLevel(cl)) return;

            // Without this class none of the three actions can run, so the pass ends without
            // logging.
            Class<?> blurCls = XposedCompat.findClassIfExists(C_POSTEFFECT_BLUR, cl);
            if (blurCls == null) return;

            boolean clearedPreemptive = false;
            // A missing method returns null here, which leaves the preemptive flag untouched.
            final Object preemptive = callStaticOneArg(blurCls, "isBlurPreemptive", Context.class, context);
            if (Boolean.TRUE.equals(preemptive)) {
                // The boxed Boolean.FALSE is unboxed by reflection to match the boolean parameter.
                callStaticTwoArgs(blurCls, "setBlurPreemptive", Context.class, boolean.class, context, Boolean.FALSE);
                clearedPreemptive = true;
                Object unlockCtrl = sUnlockAnimCtrlRef != null ? sUnlockAnimCtrlRef.get() : null;
                if (unlockCtrl != null) {
                    // Written only if that field exists and is a primitive boolean; otherwise
                    // writeBooleanField does nothing.
                    writeBooleanField(unlockCtrl, "blurPreemptiveStateOnlyInPanoramicAod", false);
                }
            }

            boolean pausedDrawable = false;
            Object blurDrawable = getBlurDrawableManager(cl, context);
            if (blurDrawable != null && Boolean.TRUE.equals(readField(blurDrawable, "windowBlurPaused"))) {
                // Let updatePlatformBlurState resume the blur first; resume directly only if still paused.
                writeField(self, "isBlurResumed", null);
                // GUARD_REASON makes the blur-state hook return before its rising-edge logic, so
                // this call cannot schedule another heal.
                callOneArg(self, "updatePlatformBlurState", String.class, GUARD_REASON);
                // Re-read after the update: resumeWindowBlur is called and isBlurResumed set to
                // true only if the flag is still set.
                if (Boolean.TRUE.equals(readField(blurDrawable, "windowBlurPaused"))) {
                    callStaticOneArg(blurCls, "resumeWindowBlur", Context.class, context);
                    writeField(self, "isBlurResumed", true);
                }
                // Reported as true whenever the drawable was found paused, even when
                // updatePlatformBlurState alone cleared it.
                pausedDrawable = true;
            }

            boolean updateCapture = false;
            long now = SystemClock.uptimeMillis();
            // Refresh the capture only while the blur drawable is not paused.
            boolean drawablePausedSafe = blurDrawable == null
                    || !Boolean.TRUE.equals(readField(blurDrawable, "windowBlurPaused"));
            // The paused flag is read again after the resume step, so a drawable that is still
            // paused blocks the refresh.
            if (now - sLastUpdateCaptureMs >= MIN_UPDATE_CAPTURE_INTERVAL_MS && drawablePausedSafe) {
                SurfaceControl shadeSc = resolveShadeSurfaceControl(self);
                if (shadeSc != null && isSurfaceValid(shadeSc)) {
                    callStaticTwoArgs(
                            blurCls,
                            "updateCapture",
                            Context.class,
                            SurfaceControl.class,
                            context,
                            shadeSc);
                    // Stamped after the call regardless of its return value, so a failed call
                    // still starts a new 160 ms interval.
                    sLastUpdateCaptureMs = now;
                    updateCapture = true;
                }
            }
            // Notes only once per process; later passes with actions are silent, while errors are
            // noted on every pass.
            if (!sLoggedFirstHeal && (clearedPreemptive || pausedDrawable || updateCapture)) {
                sLoggedFirstHeal = true;
                config.note("LockscreenBlurGuard active: preemptive=" + clearedPreemptive
                        + " pause=" + pausedDrawable + " capture=" + updateCapture);
            }
        } catch (Throwable t) {
            // Reached mainly by non-reflection failures such as getSystemService, since the
            // reflection helpers already swallow their own exceptions.
            config.note("LockscreenBlurGuard: heal err: " + t);
        }
    }

    /**
     * A missing ScrimUtil class or method reads as false, so the heal proceeds.
     */
    private static boolean isBAnimLevel(ClassLoader cl) {
        Class<?> scrimUtil = XposedCompat.findClassIfExists(C_SCRIM_UTIL, cl);
        if (scrimUtil == null) return false;
        // Calls the static overload with one boolean parameter, passing false.
        Object level = callStaticOneArg(scrimUtil, "isBAnimLevel", boolean.class, Boolean.FALSE);
        return Boolean.TRUE.equals(level);
    }

    /**
     * Returns null when the class, its Companion field or getInstance cannot be found.
     */
    private static Object getBlurDrawableManager(ClassLoader cl, Context context) {
        Class<?> managerCls = XposedCompat.findClassIfExists(C_BLUR_DRAWABLE_MGR, cl);
        if (managerCls == null) return null;
        // Read as a static field, so findFieldCached searches the manager class and its
        // superclasses.
        Object companion = readStaticField(managerCls, "Companion");
        if (companion == null) return null;
        return callOneArg(companion, "getInstance", Context.class, context);
    }

    // Surface of the window that hosts the scrim behind the shade.
    private static SurfaceControl resolveShadeSurfaceControl(Object self) {
        // Walks scrim controller, behind scrim view, its ViewRootImpl and that root's
        // SurfaceControl; any null or wrong type along the chain gives null.
        Object scrimController = callLazyGet(readField(self, "scrimController"));
        if (scrimController == null) return null;
        Object scrimBehind = callNoArg(scrimController, "getScrimBehind");
        if (!(scrimBehind instanceof View)) return null;
        Object viewRootImpl = callNoArg(scrimBehind, "getViewRootImpl");
        if (viewRootImpl == null) return null;
        Object sc = callNoArg(viewRootImpl, "getSurfaceControl");
        return sc instanceof SurfaceControl ? (SurfaceControl) sc : null;
    }

    private static boolean isSurfaceValid(SurfaceControl sc) {
        if (sc == null) return false;
        // SurfaceControl.isValid is public from API 29; on older releases this returns false, so
        // the capture is never refreshed there.
        if (Build.VERSION.SDK_INT >= 29) {
            return sc.isValid();
        }
        return false;
    }

    /**
     * Calls a no-arg get() on a lazy holder; a null holder or a missing get() yields null.
     */
    private static Object callLazyGet(Object lazy) {
        return lazy != null ? callNoArg(lazy, "get") : null;
    }

    /**
     * Searches the class, then each superclass up to but not including Object, for a declared
     * field. NoSuchFieldException moves one level up; any other error stops the search. Both hits
     * and misses are cached under "className#fieldName", keyed by the class the search began from.
     */
    private static Field findFieldCached(Class<?> cls, String name) {
        if (cls == null || name == null) return null;
        String key = cls.getName() + "#" + name;
        Object cached = FIELD_CACHE.get(key);
        if (cached == MISSING) return null;
        if (cached instanceof Field) return (Field) cached;
        Field resolved = null;
        Class<?> cur = cls;
        // The resolved == null condition and the break both end the walk at the first declaring
        // class, so a subclass field hides a superclass field of the same name.
        while (cur != null && cur != Object.class && resolved == null) {
            try {
                resolved = cur.getDeclaredField(name);
                resolved.setAccessible(true);
                break;
            } catch (NoSuchFieldException ignored) {
                cur = cur.getSuperclass();
            } catch (Throwable ignored) {
                break;
            }
        }
        // Caching MISSING means a field that later becomes reachable is never looked up again for
        // this class name.
        FIELD_CACHE.put(key, resolved != null ? resolved : MISSING);
        return resolved;
    }

    /**
     * Looks up the field on the runtime class of the instance; null instance, missing field or any
     * access error gives null.
     */
    private static Object readField(Object instance, String fieldName) {
        if (instance == null) return null;
        try {
            Field field = findFieldCached(instance.getClass(), fieldName);
            return field != null ? field.get(instance) : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Passes null as the receiver; a null class reaches findFieldCached, which returns null.
     */
    private static Object readStaticField(Class<?> cls, String fieldName) {
        try {
            Field field = findFieldCached(cls, fieldName);
            return field != null ? field.get(null) : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Any failure, including a value whose type does not fit the field, is swallowed and leaves
     * the field unchanged.
     */
    private static void writeField(Object instance, String fieldName, Object value) {
        if (instance == null) return;
        try {
            Field field = findFieldCached(instance.getClass(), fieldName);
            if (field != null) {
                field.set(instance, value);
            }
        } catch (Throwable ignored) {
            // fail open
        }
    }

    /**
     * Writes only when the field's type is exactly primitive boolean; a Boolean wrapper field is
     * left alone.
     */
    private static void writeBooleanField(Object instance, String fieldName, boolean value) {
        if (instance == null) return;
        try {
            Field field = findFieldCached(instance.getClass(), fieldName);
            // The getType check avoids setBoolean on a non-boolean field.
            if (field != null && field.getType() == boolean.class) {
                field.setBoolean(instance, value);
            }
        } catch (Throwable ignored) {
            // fail open
        }
    }

    /**
     * Looks up an exact declared signature on the class, then on each superclass up to but not
     * including Object, and caches the outcome. Example key:
     * "a.B#pauseBlur:java.lang.String:boolean"; a no-arg lookup has no suffix after the name.
     */
    private static Method findMethod(Class<?> cls, String name, Class<?>... paramTypes) {
        if (cls == null || name == null) return null;
        // A null entry in paramTypes is written as "null" in the key.
        StringBuilder key = new StringBuilder(cls.getName()).append('#').append(name);
        if (paramTypes != null) {
            for (Class<?> paramType : paramTypes) {
                key.append(':').append(paramType != null ? paramType.getName() : "null");
            }
        }
        String cacheKey = key.toString();
        Object cached = METHOD_CACHE.get(cacheKey);
        if (cached == MISSING) return null;
        if (cached instanceof Method) return (Method) cached;
        Method resolved = null;
        Class<?> cur = cls;
        while (cur != null && cur != Object.class && resolved == null) {
            try {
                Method candidate = cur.getDeclaredMethod(name, paramTypes);
                // An abstract declaration found first is not used; the break below then ends the
                // search, and the lookup is cached as missing.
                if (!Modifier.isAbstract(candidate.getModifiers())) {
                    candidate.setAccessible(true);
                    resolved = candidate;
                }
                // Any declaration found ends the walk, whether or not it was accepted.
                break;
            } catch (NoSuchMethodException ignored) {
                cur = cur.getSuperclass();
            } catch (Throwable ignored) {
                break;
            }
        }
        // Caching MISSING turns every later call for the same key into a map lookup that returns
        // null.
        METHOD_CACHE.put(cacheKey, resolved != null ? resolved : MISSING);
        return resolved;
    }

    /**
     * Returns the method's result, or null when the instance is null, the method is missing, or
     * the call throws; callers cannot tell a null result from a failure.
     */
    private static Object callNoArg(Object instance, String methodName) {
        if (instance == null) return null;
        try {
            Method method = findMethod(instance.getClass(), methodName);
            // Exceptions thrown by the called method arrive wrapped by reflection and are
            // swallowed by the catch below.
            return method != null ? method.invoke(instance) : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * The paramType given must match the declared parameter exactly; a subtype is not accepted by
     * the lookup.
     */
    private static Object callOneArg(Object instance, String methodName, Class<?> paramType, Object arg) {
        if (instance == null) return null;
        try {
            Method method = findMethod(instance.getClass(), methodName, paramType);
            return method != null ? method.invoke(instance, arg) : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Invokes with a null receiver; a boxed argument such as Boolean.FALSE is unboxed to match a
     * primitive parameter.
     */
    private static Object callStaticOneArg(Class<?> cls, String methodName, Class<?> paramType, Object arg) {
        if (cls == null) return null;
        try {
            Method method = findMethod(cls, methodName, paramType);
            return method != null ? method.invoke(null, arg) : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Same contract as callStaticOneArg with two exact parameter types; null means missing class,
     * missing method, or a failed call.
     */
    private static Object callStaticTwoArgs(
            Class<?> cls, String methodName,
            Class<?> paramType0, Class<?> paramType1,
            Object arg0, Object arg1) {
        if (cls == null) return null;
        try {
            Method method = findMethod(cls, methodName, paramType0, paramType1);
            return method != null ? method.invoke(null, arg0, arg1) : null;
        } catch (Throwable ignored) {
            return null;
        }
    }
}
