/*
 * Repositions the lockscreen notification capsule by rewriting the int argument of the
 * interactor's updatePosition before the original method runs. A hook on the style controller's
 * updateCapsulePosition reads haveFp into the shared volatile hasFp. The interactor hook reads
 * that flag and the config's align and offset settings, then either leaves the argument alone or
 * replaces it. In align mode computeTargetMargin resolves the fingerprint-utility and
 * capsule-config singletons by reflection, caches them in static fields and derives the margin.
 * Log notes are throttled through last-logged fields, so repeated identical decisions stay silent.
 */
package io.github.melvovio.c17fpoverlap;

import java.lang.reflect.Method;
import java.util.Objects;

/** Moves the lockscreen notification capsule relative to the in-screen
 *  fingerprint sensor by {@value #RAISE_OFFSET}px + the user's adjustment.
 *  Left alone when fp unlock is off (haveFp=false short-circuits in
 *  updatePosition before the shift).
 *
 *  Mechanism:
 *    - read haveFp via OplusKeyguardStyleBaseUIControllerImpl.haveFp()
 *    - beforeHookedMethod(updatePosition): rewrite args[0] (the topMargin)
 *    - target = fpBottomMargin - pressedIconSize/2 - itemHeight/2 + RAISE + user
 *    - 4 modes, evaluated in this order:
 *        1. fp unlock OFF               -> leave args[0] alone
 *        2. align ON                    -> target = fp-anchored formula
 *        3. align OFF + userOffset != 0 -> target = args[0] + userOffset
 *        4. align OFF + userOffset == 0 -> leave alone (system stock) */
public final class CapsulePositionHook {

    /**
     * Fully qualified names resolved through the class loader passed to install; a lookup failure
     * is caught and only noted.
     */
    private static final String STYLE_CTRL =
            "com.oplus.systemui.keyguard.clockstyle.OplusKeyguardStyleBaseUIControllerImpl";
    private static final String INTERACTOR =
            "com.oplus.systemui.notification.lockscreen.OplusNotificationCapsuleInteractorImpl";
    private static final String FP_UTILS =
            "com.oplus.systemui.biometrics.finger.KeyguardFingerprintUtils";
    private static final String CAPSULE_CONFIG =
            "com.oplus.systemui.notification.lockscreen.config.CapsuleConfig";

    /** Px added to the fp-anchored target. */
    private static final int RAISE_OFFSET = 96;
    /** Live keyguard "has a fingerprint unlock configured" flag. Written by the
     *  updateCapsulePosition beforeHook and read by the interactor hook. */
    public static volatile Boolean hasFp = null;

    // Cached reflection state.
    private static volatile Object sFpInstance, sCapsuleCfgInstance;
    /**
     * Resolved lazily on first use in computeTargetMargin, where null means not yet resolved. The
     * fingerprint-utility group and the capsule-config group are refilled independently.
     */
    private static volatile Method sGetIconMarginBottomM, sGetPressedIconSizeM, sGetItemHeightM;
    /**
     * Cached haveFp method, looked up again when the current controller is not an instance of the
     * class that declares it.
     */
    private static volatile Method sHaveFpM;
    /**
     * Last logged decision triple. MIN_VALUE and null act as sentinels so the first decision is
     * normally noted.
     */
    private static volatile int sLastLoggedOrig = Integer.MIN_VALUE;
    private static volatile int sLastLoggedTarget = Integer.MIN_VALUE;
    private static volatile Boolean sLastLoggedHasFp = null;
    /**
     * Combined hash of the last logged margin inputs and result.
     */
    private static volatile int sLastLoggedMarginKey = Integer.MIN_VALUE;

    private CapsulePositionHook() { /* no instances */ }

    /**
     * Each hook catches its own failure, so the interactor hook is still attempted if the
     * style-controller hook fails. Until updateCapsulePosition first runs, hasFp stays null.
     */
    public static void install(ClassLoader cl, ConfigStore.HookConfig cfg) {
        hookStyleController(cl, cfg);
        hookInteractor(cl, cfg);
    }

    private static void hookStyleController(ClassLoader cl, ConfigStore.HookConfig cfg) {
        // Capture haveFp for the interactor to read.
        try {
            XposedCompat.findAndHookMethod(STYLE_CTRL, cl, "updateCapsulePosition",
                    new XposedCompat.XC_MethodHook() {
                @Override protected void beforeHookedMethod(XposedCompat.MethodHookParam p) {
                    try {
                        Object ctrl = p.thisObject;
                        if (ctrl == null) return;
                        Method m = sHaveFpM;
                        // Resolve haveFp on the first call, or when the cached method belongs to a
                        // class this controller is not an instance of, so the method is never
                        // invoked on a receiver of the wrong type.
                        if (m == null || !m.getDeclaringClass().isInstance(ctrl)) {
                            m = ctrl.getClass().getMethod("haveFp");
                            sHaveFpM = m;
                        }
                        Object v = m.invoke(ctrl);
                        // A non-Boolean result leaves hasFp at its previous value.
                        if (v instanceof Boolean) hasFp = (Boolean) v;
                    } catch (Throwable t) {
                        cfg.note("read haveFp failed: " + t);
                    }
                }
            });
            cfg.note("hook updateCapsulePosition (haveFp) OK");
        } catch (Throwable ce) {
            cfg.note("hook updateCapsulePosition failed: " + ce);
        }
    }

    /** Note helper: only emit when the (orig, target, hasFp) decision
     *  triple changes, to keep the log quiet on the hot path. */
    private static void notePositionDecision(ConfigStore.HookConfig cfg,
                                             int orig, int target, Boolean hasFp, String note) {
        // The note text is built by the caller. It is emitted only when orig, target or hasFp
        // differs from the last logged triple; null hasFp values are compared with Objects.equals.
        if (sLastLoggedOrig != orig || sLastLoggedTarget != target
                || !Objects.equals(sLastLoggedHasFp, hasFp)) {
            sLastLoggedOrig = orig;
            sLastLoggedTarget = target;
            sLastLoggedHasFp = hasFp;
            cfg.note(note);
        }
    }

    private static void hookInteractor(ClassLoader cl, ConfigStore.HookConfig cfg) {
        try {
            XposedCompat.findAndHookMethod(INTERACTOR, cl, "updatePosition",
                    int.class, new XposedCompat.XC_MethodHook() {
                @Override protected void beforeHookedMethod(XposedCompat.MethodHookParam p) {
                    try {
                        // A non-Number argument throws ClassCastException, which is caught below
                        // and leaves the argument unchanged.
                        int orig = ((Number) p.args[0]).intValue();
                        Boolean fp = hasFp;

                        // Only an explicit FALSE skips. A null hasFp, meaning it has not been read
                        // yet, falls through to the align and offset logic.
                        if (Boolean.FALSE.equals(fp)) {
                            // No fingerprint unlock -> leave vanilla position.
                            notePositionDecision(cfg, orig, orig,
                                    fp, "updatePosition(" + orig + ") kept (fp unlock disabled)");
                            return;
                        }

                        boolean align = cfg.isAlignEnabled();
                        int userOffset = cfg.getUserOffset();
                        int target;
                        if (align) {
                            // fp-anchored formula: target = iconMarginBottom - pressedIconSize/2 -
                            // itemHeight/2 + RAISE_OFFSET + userOffset.
                            target = computeTargetMargin(cl, userOffset, cfg);
                            // Any negative target, not just the -1 failure value, keeps the
                            // original margin.
                            if (target < 0) {
                                notePositionDecision(cfg, orig, orig,
                                        fp, "updatePosition(" + orig + ") kept (calc failed)");
                                return;
                            }
                        } else {
                            // align OFF: pure relative. userOffset == 0 leaves
                            // the system stock position untouched.
                            if (userOffset == 0) {
                                notePositionDecision(cfg, orig, orig,
                                        fp, "updatePosition(" + orig + ") kept (system stock)");
                                return;
                            }
                            // For example, orig 300 with userOffset -20 gives 280.
                            target = orig + userOffset;
                        }

                        notePositionDecision(cfg, orig, target, fp,
                                "updatePosition(" + orig + ") -> " + target
                                + " (hasFp=" + fp + " align=" + align + " offset=" + userOffset + ")");
                        // Replacing args[0] makes the original updatePosition run with the new
                        // margin.
                        p.args[0] = target;
                    } catch (Throwable t) {
                        cfg.note("capsule hook error: " + t);
                    }
                }
            });
            cfg.note("hook capsule updatePosition OK");
        } catch (Throwable ce) {
            cfg.note("hook capsule updatePosition failed: " + ce);
        }
    }

    /** Returns the target topMargin under fp-anchored mode, or -1 if the
     *  dependencies can't be resolved. */
    private static int computeTargetMargin(ClassLoader cl, int userOffset, ConfigStore.HookConfig cfg) {
        try {
            Object fpInst = sFpInstance;
            Method getIconMarginBottom = sGetIconMarginBottomM;
            Method getPressedIconSize = sGetPressedIconSizeM;
            // On the first call, or when a field is still null, load the utility class and read
            // its static INSTANCE before caching the instance and getters.
            if (fpInst == null || getIconMarginBottom == null || getPressedIconSize == null) {
                Class<?> fpUtilsCls = cl.loadClass(FP_UTILS);
                fpInst = fpUtilsCls.getField("INSTANCE").get(null);
                getIconMarginBottom = fpUtilsCls.getMethod("getIconMarginBottom");
                getPressedIconSize = fpUtilsCls.getMethod("getPressedIconSize");
                sFpInstance = fpInst;
                sGetIconMarginBottomM = getIconMarginBottom;
                sGetPressedIconSizeM = getPressedIconSize;
            }
            int iconMarginBottom = ((Number) getIconMarginBottom.invoke(fpInst)).intValue();
            int pressedIconSize = ((Number) getPressedIconSize.invoke(fpInst)).intValue();

            Object capsuleInst = sCapsuleCfgInstance;
            Method getItemHeight = sGetItemHeightM;
            if (capsuleInst == null || getItemHeight == null) {
                Class<?> capsuleConfigCls = cl.loadClass(CAPSULE_CONFIG);
                capsuleInst = capsuleConfigCls.getField("INSTANCE").get(null);
                getItemHeight = capsuleConfigCls.getMethod("getItemHeight");
                sCapsuleCfgInstance = capsuleInst;
                sGetItemHeightM = getItemHeight;
            }
            int itemHeight = ((Number) getItemHeight.invoke(capsuleInst)).intValue();

            // A non-positive input means the values are not usable, so return -1 and let the
            // caller keep the original margin.
            if (iconMarginBottom <= 0 || pressedIconSize <= 0 || itemHeight <= 0) return -1;

            // The pressed icon size is halved here, and integer division truncates odd sizes. For
            // example, margin 400, pressed 120, item 80 and user 0 give centerY 400-60=340 and
            // target 340-40+96+0=396.
            int centerY = iconMarginBottom - (pressedIconSize / 2);
            int target = centerY - (itemHeight / 2) + RAISE_OFFSET + userOffset;

            // Throttled to changes of the inputs or the result.
            int marginKey = ((iconMarginBottom * 31 + pressedIconSize) * 31 + itemHeight) * 31 + target;
            // The key's int arithmetic may wrap; it only decides whether to log.
            if (marginKey != sLastLoggedMarginKey) {
                sLastLoggedMarginKey = marginKey;
                cfg.note("fp margin=" + iconMarginBottom + " pressed=" + pressedIconSize
                        + " item=" + itemHeight + " fpCenter=" + centerY + " raise=" + RAISE_OFFSET
                        + " user=" + userOffset + " target=" + target);
            }
            return target;
        } catch (Throwable t) {
            // Reflection or invocation errors are noted and reported to the caller as -1.
            cfg.note("computeTargetMargin failed: " + t);
            return -1;
        }
    }
}
