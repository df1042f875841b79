/*
 * Applies ColorOS/OplusOS glass, blur, material, shadow, outline and haptic effects to Android
 * views by calling vendor framework classes through reflection. When a class or method is absent
 * or a call throws, it falls back to plain GradientDrawable fills, elevation and system haptics. A
 * static initializer resolves every reflective handle once into final fields, and a null handle
 * skips that effect. applyGlassSurface drives the main path: outline, background, RenderEffect
 * blur chain, then material tokens, shadow and a resize listener that re-pushes corner geometry.
 * Popup glass keeps per-view state in a view tag for syncPopupGlassTransform, and two volatile
 * latches remember a failed smooth outline and a denied linear motor.
 */
package io.github.melvovio.c17fpoverlap;

import android.content.Context;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * All ColorOS/OplusOS-specific visual effects behind reflection and capability checks.
 * If any private API changes on a device, callers fall back to stock Android rendering.
 */
public final class ColorOsLivingFlowEngine {

    private static final String TAG = "C17FpOverlap-LivingFlow";
    /**
     * View tag keys for the popup state and the layout listener; View.setTag(int, Object) rejects
     * keys whose top byte is below 2, which both values satisfy.
     */
    private static final int TAG_POPUP_GLASS_STATE = 0x534F4E5A;
    private static final int TAG_LAYOUT_LISTENER = 0x53504C46;

    /**
     * Effect-type ids passed to WaveformEffect.Builder.setEffectType; performHaptic maps each
     * HapticKind to one of them.
     */
    private static final int WAVEFORM_TICK = 68;
    private static final int WAVEFORM_TAP = 1;
    private static final int WAVEFORM_SWITCH = 287;
    private static final int WAVEFORM_CONFIRM = 2;

    // OplusBlurParam values
    private static final int COEFF_IOS = 1;
    /**
     * BLUR_TYPE_BACKGROUND goes to setBlurType and MATERIAL_AIR is the first argument of
     * setMaterialParams, both only in the popup attach path.
     */
    private static final int BLUR_TYPE_BACKGROUND = 2;
    private static final int MATERIAL_AIR = 4;
    // OplusMaterialUtil edge/shadow level
    private static final int MATERIAL_EDGE_LIGHT = 1;

    /**
     * Selects blur sigma, tint layers, fallback colors, elevation and caustic settings;
     * DARK_FROSTED_CARD and EMBEDDED_TOP_CIRCLE take early-return paths in applyGlassSurface, and
     * OTA_TOP_CIRCLE and DARK_FROSTED_CARD end with zero elevation.
     */
    public enum GlassPreset {
        BOTTOM_BAR_PILL,
        DOCK_CIRCLE,
        TOP_BAR_CIRCLE,
        EMBEDDED_TOP_CIRCLE,
        OTA_TOP_CIRCLE,
        POPUP_MENU,
        DARK_FROSTED_CARD
    }

    /** Semantic haptic levels; mapped to linear-motor waveforms or system fallback constants. */
    public enum HapticKind {
        /** Lowest intensity tick (waveform 68). */
        TICK,
        /** Standard touch confirmation (waveform 1). */
        TAP,
        /** Switch toggle (waveform 287). */
        SWITCH,
        /** Strong affirmative / success (waveform 2). */
        CONFIRM
    }

    // --- apply-path reflection caches ---
    private static final int sOplusAnimLevel;
    /**
     * Static OplusViewBackgroundRenderEffect.setBackgroundRenderEffect(RenderEffect, View); null
     * below API 31 or when the class is absent, which makes isBackdropBlurSupported return false.
     */
    private static final Method sSetBgRenderEffect;
    private static final Method sSetShadowClipping; // OplusView.setShadowClippingEnabled(View, boolean)
    // OplusView(View) ctor + setOverrideLightSourceGeometry(5 floats): re-aims the shadow light source.
    private static final Constructor<?> sOplusViewCtor;
    private static final Method sSetOverrideLightSource;
    // Smart Blur: ViewRootManager(View).getBackgroundBlurDrawable() + OplusBlurParam / setBlurParams
    private static final Constructor<?> sViewRootManagerCtor;
    private static final Method sVrmGetBgBlurDrawable;
    private static final Method sVrmSetBlurRadius;
    private static final Method sVrmSetCornerRadius; // setCornerRadius with four float radii
    private static final Method sVrmSetBlurParams;
    private static final Constructor<?> sBlurParamCtor;
    private static final Method sBpSetBlurType;
    private static final Method sBpSetSmoothCornerType;
    private static final Method sBpSetSmoothCornerWeight;
    private static final Method sBpSetMaterialParams; // setMaterialParams(int, float[], float[])

    // --- dynamic_material (hardware card) ---
    private static final Constructor<?> sBaseParamsCtor;
    private static final Constructor<?> sCornerParamsCtor;
    private static final Constructor<?> sEdgeParamsCtor;
    private static final Constructor<?> sShadowParamsCtor;
    private static final Constructor<?> sMetaBallParamsCtor;
    private static final Method sSetBaseParams;
    private static final Method sSetCornerParams;
    private static final Method sSetEdgeParams;
    private static final Method sSetShadowParams;
    private static final Method sSetMetaBallParams;
    private static final Method sSetMetaBallChain;
    private static final Method sSetCausticColor;
    private static final Method sSetCausticLayout;
    private static final Method sSetCausticParams;

    // --- smooth outline ---
    private static final Constructor<?> sOutlineSmoothCtor;
    private static final Method sOutlineSmoothSetRoundRect;
    /**
     * Set once a reflective setSmoothRoundRect call throws inside getOutline; from then on every
     * outline provider uses the plain round rect. Volatile so a latch set in one outline pass is
     * seen by later passes.
     */
    private static volatile boolean sOutlineSmoothBlocked;

    // --- LinearmotorVibrator ---
    private static final Constructor<?> sWaveformBuilderCtor;
    private static final Method sWaveformSetType;
    private static final Method sWaveformSetAsync;
    private static final Method sWaveformBuild;
    private static final Method sLinearMotorVibrate;
    // Latches after the first SecurityException so later calls go straight to the system fallback.
    private static volatile boolean sLinearMotorDenied;

    private ColorOsLivingFlowEngine() {}

    // Each group binds its members in order; members bound before the first failure are kept.
    static {
        // Animation level from the hidden SystemProperties.getInt; stays 0 when the hidden class
        // or method cannot be reached, which leaves backdrop blur enabled.
        int animLevel = 0;
        try {
            Class<?> sp = Class.forName("android.os.SystemProperties");
            Method getIntV = sp.getMethod("getInt", String.class, int.class);
            animLevel = (Integer) getIntV.invoke(null, "persist.sys.oplus.anim_level", 0);
        } catch (Throwable ignored) {}

        Method setBgRenderEffect = null;
        // RenderEffect is an API 31 class, so below that the handle stays null without attempting
        // the lookup.
        if (Build.VERSION.SDK_INT >= 31) {
            try {
                Class<?> oplusViewBg = Class.forName("com.oplus.view.OplusViewBackgroundRenderEffect");
                setBgRenderEffect = oplusViewBg.getMethod(
                        "setBackgroundRenderEffect", RenderEffect.class, View.class);
            } catch (Throwable ignored) {}
        }

        // OplusView is looked up again by each group that needs it, so one group's failure never
        // clears another group's handles.
        Method setShadowClipping = null;
        try {
            Class<?> oplusView = Class.forName("com.oplus.view.OplusView");
            setShadowClipping = oplusView.getMethod(
                    "setShadowClippingEnabled", View.class, boolean.class);
        } catch (Throwable ignored) {}

        // OplusView light-source override: ctor first, then the setter.
        Constructor<?> oplusViewCtor = null;
        Method setOverrideLightSource = null;
        try {
            Class<?> oplusView = Class.forName("com.oplus.view.OplusView");
            oplusViewCtor = oplusView.getConstructor(View.class);
            setOverrideLightSource = oplusView.getMethod(
                    "setOverrideLightSourceGeometry",
                    float.class, float.class, float.class, float.class, float.class);
        } catch (Throwable ignored) {}

        // Hardware material core (corner/edge/shadow); a failure here is logged.
        Constructor<?> matCornerCtor = null;
        Constructor<?> matEdgeCtor = null;
        Constructor<?> matShadowCtor = null;
        Method setCornerParams = null;
        Method setEdgeParams = null;
        Method setShadowParams = null;
        // The setters are bound after the constructors, so a non-null setter in this group implies
        // all three constructors are bound; callers that pass isHardwareMaterialSupported can use
        // the constructors without checks.
        try {
            Class<?> cornerParamsCls = Class.forName("com.oplus.view.material.OplusMaterialCornerParams");
            Class<?> edgeParamsCls = Class.forName("com.oplus.view.material.OplusMaterialEdgeParams");
            Class<?> shadowParamsCls = Class.forName("com.oplus.view.material.OplusMaterialShadowParams");
            Class<?> materialUtilCls = Class.forName("com.oplus.view.material.OplusMaterialUtil");
            matCornerCtor = cornerParamsCls.getConstructor(float.class, float.class);
            matEdgeCtor = edgeParamsCls.getConstructor(int.class, float.class, float.class, float.class);
            matShadowCtor = shadowParamsCls.getConstructor(int.class, float.class, float.class, float.class);
            setCornerParams = materialUtilCls.getMethod("setCornerParams", View.class, cornerParamsCls);
            setEdgeParams = materialUtilCls.getMethod("setEdgeParams", View.class, edgeParamsCls);
            setShadowParams = materialUtilCls.getMethod("setShadowParams", View.class, shadowParamsCls);
        } catch (Throwable e) {
            Log.d(TAG, "OplusMaterialUtil core unavailable: " + e.getMessage());
        }

        Constructor<?> baseParamsCtor = null;
        Method setBaseParams = null;
        try {
            Class<?> baseParamsCls = Class.forName("com.oplus.view.material.OplusMaterialBaseParams");
            Class<?> materialUtilCls = Class.forName("com.oplus.view.material.OplusMaterialUtil");
            baseParamsCtor = baseParamsCls.getConstructor(int.class, Rect.class);
            setBaseParams = materialUtilCls.getMethod("setBaseParams", View.class, baseParamsCls);
        } catch (Throwable ignored) {}

        Constructor<?> metaBallCtor = null;
        Method setMetaBallParams = null;
        Method setMetaBallChain = null;
        // setMetaBallChain takes a java.util.Set, matching the LinkedHashSet built in
        // bindMetaBallDock.
        try {
            Class<?> metaBallParamsCls = Class.forName("com.oplus.view.material.OplusMaterialMetaBallParams");
            Class<?> materialUtilCls = Class.forName("com.oplus.view.material.OplusMaterialUtil");
            metaBallCtor = metaBallParamsCls.getConstructor(int.class, int.class, int.class, float.class, float.class);
            setMetaBallParams = materialUtilCls.getMethod("setMetaBallParams", View.class, metaBallParamsCls);
            setMetaBallChain = materialUtilCls.getMethod("setMetaBallChain", Set.class);
        } catch (Throwable ignored) {}

        // Outline caustic shadow: color, layout, params.
        Method setCausticColor = null;
        Method setCausticLayout = null;
        Method setCausticParams = null;
        // setCausticParams is resolved last, so when it is non-null the color and layout setters
        // are too; the apply methods use sSetCausticParams as the gate for the whole caustic and
        // stronger-shadow branch.
        try {
            Class<?> materialUtilCls = Class.forName("com.oplus.view.material.OplusMaterialUtil");
            setCausticColor = materialUtilCls.getMethod("setOutlineCausticShadowColor", View.class, int.class);
            setCausticLayout = materialUtilCls.getMethod(
                    "setOutlineCausticShadowLayout", View.class, int.class, int.class, int.class, int.class);
            setCausticParams = materialUtilCls.getMethod(
                    "setOutlineCausticShadowParams", View.class, float.class, float.class,
                    float.class, float.class, float.class, float.class);
        } catch (Throwable ignored) {}

        // OplusOutlineSmooth.
        Constructor<?> outlineSmoothCtor = null;
        Method outlineSmoothSetRound = null;
        // The constructor takes the Outline that getOutline receives; on success nothing else
        // writes to that outline.
        try {
            Class<?> outlineSmoothCls = Class.forName("com.oplus.graphics.OplusOutlineSmooth");
            outlineSmoothCtor = outlineSmoothCls.getConstructor(Outline.class);
            outlineSmoothSetRound = outlineSmoothCls.getMethod(
                    "setSmoothRoundRect", int.class, int.class, int.class, int.class, float.class, float.class);
        } catch (Throwable ignored) {}

        // LinearmotorVibrator + WaveformEffect.Builder chain.
        Constructor<?> waveformBuilderCtor = null;
        Method waveformSetType = null;
        Method waveformSetAsync = null;
        Method waveformBuild = null;
        Method linearMotorVibrate = null;
        // vibrate is resolved last, so a non-null sLinearMotorVibrate means the builder
        // constructor and all three builder methods are bound; performHaptic calls them without
        // separate null checks.
        try {
            Class<?> linearMotorCls = Class.forName("com.oplus.os.LinearmotorVibrator");
            Class<?> waveformEffectCls = Class.forName("com.oplus.os.WaveformEffect");
            Class<?> builderCls = Class.forName("com.oplus.os.WaveformEffect$Builder");
            waveformBuilderCtor = builderCls.getConstructor();
            waveformSetType = builderCls.getMethod("setEffectType", int.class);
            waveformSetAsync = builderCls.getMethod("setAsynchronous", boolean.class);
            waveformBuild = builderCls.getMethod("build");
            linearMotorVibrate = linearMotorCls.getMethod("vibrate", waveformEffectCls);
        } catch (Throwable ignored) {}

        // ViewRootManager core.
        Constructor<?> viewRootManagerCtor = null;
        Method vrmGetBgBlurDrawable = null;
        Method vrmSetBlurRadius = null;
        Method vrmSetCornerRadius = null;
        // setBlurParams is resolved in the next group, so a missing OplusBlurParam class does not
        // drop these core handles.
        try {
            Class<?> vrm = Class.forName("com.oplus.view.ViewRootManager");
            viewRootManagerCtor = vrm.getConstructor(View.class);
            vrmGetBgBlurDrawable = vrm.getMethod("getBackgroundBlurDrawable");
            vrmSetBlurRadius = vrm.getMethod("setBlurRadius", int.class);
            vrmSetCornerRadius = vrm.getMethod(
                    "setCornerRadius", float.class, float.class, float.class, float.class);
        } catch (Throwable ignored) {}

        // OplusBlurParam chain.
        Constructor<?> blurParamCtor = null;
        Method bpSetBlurType = null;
        Method bpSetSmoothCornerType = null;
        Method bpSetSmoothCornerWeight = null;
        Method bpSetMaterialParams = null;
        Method vrmSetBlurParams = null;
        // setBlurParams is bound first and setMaterialParams last, so a non-null
        // sBpSetMaterialParams implies every handle of this group exists.
        try {
            Class<?> vrm = Class.forName("com.oplus.view.ViewRootManager");
            Class<?> bp = Class.forName("com.oplus.graphics.OplusBlurParam");
            vrmSetBlurParams = vrm.getMethod("setBlurParams", bp);
            blurParamCtor = bp.getConstructor();
            bpSetBlurType = bp.getMethod("setBlurType", int.class);
            bpSetSmoothCornerType = bp.getMethod("setSmoothCornerType", int.class);
            bpSetSmoothCornerWeight = bp.getMethod("setSmoothCornerWeight", float.class);
            bpSetMaterialParams = bp.getMethod("setMaterialParams", int.class, float[].class, float[].class);
        } catch (Throwable ignored) {}

        // Each final field is assigned exactly once from its local, so every handle is either
        // bound or null for the life of the process.
        sOplusAnimLevel = animLevel;
        sSetBgRenderEffect = setBgRenderEffect;
        sSetShadowClipping = setShadowClipping;
        sOplusViewCtor = oplusViewCtor;
        sSetOverrideLightSource = setOverrideLightSource;
        sViewRootManagerCtor = viewRootManagerCtor;
        sVrmGetBgBlurDrawable = vrmGetBgBlurDrawable;
        sVrmSetBlurRadius = vrmSetBlurRadius;
        sVrmSetCornerRadius = vrmSetCornerRadius;
        sVrmSetBlurParams = vrmSetBlurParams;
        sBlurParamCtor = blurParamCtor;
        sBpSetBlurType = bpSetBlurType;
        sBpSetSmoothCornerType = bpSetSmoothCornerType;
        sBpSetSmoothCornerWeight = bpSetSmoothCornerWeight;
        sBpSetMaterialParams = bpSetMaterialParams;
        sBaseParamsCtor = baseParamsCtor;
        sCornerParamsCtor = matCornerCtor;
        sEdgeParamsCtor = matEdgeCtor;
        sShadowParamsCtor = matShadowCtor;
        sMetaBallParamsCtor = metaBallCtor;
        sSetBaseParams = setBaseParams;
        sSetCornerParams = setCornerParams;
        sSetEdgeParams = setEdgeParams;
        sSetShadowParams = setShadowParams;
        sSetMetaBallParams = setMetaBallParams;
        sSetMetaBallChain = setMetaBallChain;
        sSetCausticColor = setCausticColor;
        sSetCausticLayout = setCausticLayout;
        sSetCausticParams = setCausticParams;
        sOutlineSmoothCtor = outlineSmoothCtor;
        sOutlineSmoothSetRoundRect = outlineSmoothSetRound;
        sWaveformBuilderCtor = waveformBuilderCtor;
        sWaveformSetType = waveformSetType;
        sWaveformSetAsync = waveformSetAsync;
        sWaveformBuild = waveformBuild;
        sLinearMotorVibrate = linearMotorVibrate;
    }

    /**
     * Besides the API level and bound setter, the animation level must be below 3; when the
     * property could not be read the level is 0 and only the first two checks matter.
     */
    public static boolean isBackdropBlurSupported() {
        return Build.VERSION.SDK_INT >= 31
                && sSetBgRenderEffect != null
                // Reduced animation levels (3 and up) disable backdrop blur.
                && sOplusAnimLevel < 3;
    }

    /** True on API 31+ with OplusMaterialUtil corner/edge/shadow setters available. */
    public static boolean isHardwareMaterialSupported() {
        return Build.VERSION.SDK_INT >= 31 && sSetEdgeParams != null
                && sSetShadowParams != null && sSetCornerParams != null;
    }

    /**
     * Dresses target as glass for the preset: rounded rects get shadow clipping, every shape gets
     * a smooth outline, then the preset picks a fallback fill, a tinted oval, or a transparent or
     * rimmed background plus a backdrop blur chain, and finally material tokens and shadows.
     * cornerDp is scaled by display density, and circle wins over capsule in the outline. A null
     * target is ignored, and a failed blur call drops to the fallback drawable.
     */
    public static void applyGlassSurface(
            View target,
            GlassPreset preset,
            boolean dark,
            float cornerDp,
            boolean circle,
            boolean capsule) {
        if (target == null) {
            return;
        }
        // Converts dp to px; cornerDp 16 at density 3 gives a 48 px radius.
        float density = target.getContext().getResources().getDisplayMetrics().density;
        // Rounded rects get a stronger corner smoothing weight than circles and capsules.
        float smoothWeight = (circle || capsule) ? 1.0f : 1.5f;

        // Shadow clipping is enabled only for rounded rects; circles and capsules keep whatever
        // setting the view had.
        if (!circle && !capsule) {
            try {
                if (sSetShadowClipping != null) sSetShadowClipping.invoke(null, target, true);
            } catch (Throwable ignored) {}
        }

        // The outline is installed before any early return, so every preset, including the
        // fallback ones, clips to the same circle, capsule or rounded shape.
        installSmoothOutline(target, cornerDp, smoothWeight, circle, capsule);

        // Dark frosted card always uses the flat fallback fill.
        if (preset == GlassPreset.DARK_FROSTED_CARD) {
            target.setClipToOutline(true);
            applyGlassFallbackDrawable(target, preset, dark, cornerDp, circle, capsule, density);
            return;
        }

        // Embedded circle: tinted oval fill without a backdrop blur chain.
        if (preset == GlassPreset.EMBEDDED_TOP_CIRCLE) {
            GradientDrawable embedFill = new GradientDrawable();
            embedFill.setShape(GradientDrawable.OVAL);
            if (!isHardwareMaterialSupported()) {
                embedFill.setColor(dark ? 0xCC2C2C32 : 0xD4FFFFFF);
                // Rim width is at least 1 px: at density 3 it is round(2.55) = 3 px, while at
                // density 0.5 round(0.425) = 0 is raised to 1.
                embedFill.setStroke(Math.max(1, Math.round(0.85f * density)),
                        dark ? 0x2AFFFFFF : 0x16000000);
                target.setBackground(embedFill);
                // The embedded circle borrows the TOP_BAR_CIRCLE shadow settings in both branches.
                applyDiffuseFloatingShadow(target, GlassPreset.TOP_BAR_CIRCLE, dark, density);
                return;
            }
            embedFill.setColor(dark ? 0x9E2E2E34 : 0xB8FFFFFF);
            // With hardware corner params the view stops clipping to its outline; the corner shape
            // then comes from the params pushed by the layout listener.
            if (sSetCornerParams != null) { target.setClipToOutline(false); }
            target.setBackground(embedFill);
            // Passed as a circle with smoothing weight 1.0 regardless of the caller's flags, so
            // edge, shadow, caustic and corner depth all follow the circle path.
            applyPresetMaterialTokens(target, GlassPreset.TOP_BAR_CIRCLE, dark, cornerDp,
                    true, false, 1.0f, density);
            return;
        }

        // Every path past this check has a bound sSetBgRenderEffect, so the invoke below needs no
        // null check.
        if (!isBackdropBlurSupported() || Build.VERSION.SDK_INT < 31) {
            applyGlassFallbackDrawable(target, preset, dark, cornerDp, circle, capsule, density);
            return;
        }

        boolean hardwareCard = isHardwareMaterialSupported();
        // Circles and capsules: with hardware material the view gets a transparent background and
        // no clipping; otherwise a faint tinted fill with a rim, oval for circles or a 999 dp
        // radius rect for capsules.
        if (circle || capsule) {
            if (hardwareCard) {
                if (sSetCornerParams != null) {
                    target.setClipToOutline(false);
                }
                // Transparent background; the hardware material draws the surface.
                target.setBackground(new ColorDrawable(0x00000000));
            } else {
                target.setClipToOutline(true);
                GradientDrawable glassFill = new GradientDrawable();
                if (circle) {
                    glassFill.setShape(GradientDrawable.OVAL);
                } else {
                    glassFill.setShape(GradientDrawable.RECTANGLE);
                    glassFill.setCornerRadius(999f * density);
                }
                if (preset == GlassPreset.OTA_TOP_CIRCLE) {
                    glassFill.setColor(0x28222036);
                    glassFill.setStroke(Math.max(1, Math.round(0.85f * density)), 0x32FFFFFF);
                } else {
                    glassFill.setColor(dark ? 0x18222226 : 0x24FFFFFF);
                    glassFill.setStroke(Math.max(1, Math.round(0.85f * density)),
                            dark ? 0x28FFFFFF : 0x16000000);
                }
                target.setBackground(glassFill);
            }
        } else {
            // Rounded rect: transparent fill with a thin rim; the blur chain provides the frost.
            GradientDrawable frostEdge = new GradientDrawable();
            frostEdge.setShape(GradientDrawable.RECTANGLE);
            // The rim radius matches the px corner radius used by the outline installed above.
            frostEdge.setCornerRadius(cornerDp * density);
            frostEdge.setColor(0x00000000);
            frostEdge.setStroke(preset == GlassPreset.DARK_FROSTED_CARD
                            ? Math.max(1, Math.round(0.65f * density))
                            : Math.max(1, Math.round(0.85f * density)),
                    preset == GlassPreset.DARK_FROSTED_CARD || dark ? 0x24FFFFFF : 0x14000000);
            target.setBackground(frostEdge);
        }

        // buildPresetBlurChain returns null only below API 31, which the blur-support check above
        // already excludes, so the blur is always attempted here.
        RenderEffect blurEffect = buildPresetBlurChain(preset, dark);
        if (blurEffect != null) {
            try {
                // Method.invoke wraps framework exceptions; catching Throwable turns any failure
                // into the fallback fill, which replaces the background set above.
                sSetBgRenderEffect.invoke(null, blurEffect, target);
            } catch (Throwable e) {
                Log.d(TAG, "setBackgroundRenderEffect failed, using fallback", e);
                applyGlassFallbackDrawable(target, preset, dark, cornerDp, circle, capsule, density);
                return;
            }
        }

        // Material tokens run only after the blur was attached; the fallback paths return before
        // reaching them.
        applyPresetMaterialTokens(target, preset, dark, cornerDp, circle, capsule, smoothWeight, density);
    }

    /** Backdrop blur followed by two blended tint layers, chosen per preset and theme. */
    private static RenderEffect buildPresetBlurChain(
            GlassPreset preset,
            boolean dark) {
        if (Build.VERSION.SDK_INT < 31) {
            return null;
        }

        // Blur sigma in pixels, not scaled by density: 20 for the top bar and OTA circles, 30 for
        // popups, 34 for the dark card and 25 for every other preset.
        float sigmaPx;
        if (preset == GlassPreset.TOP_BAR_CIRCLE || preset == GlassPreset.OTA_TOP_CIRCLE) {
            sigmaPx = 20f;
        } else if (preset == GlassPreset.POPUP_MENU) {
            sigmaPx = 30f;
        } else if (preset == GlassPreset.DARK_FROSTED_CARD) {
            sigmaPx = 34f;
        } else {
            sigmaPx = 25f;
        }

        // Each branch picks an ARGB color and blend mode for the first and second layer;
        // layerAlpha holds a full ARGB color. OTA and dark card ignore the dark flag, top bar and
        // popup pick per theme, and the remaining presets use the last two branches.
        int layerAlpha;
        int materialColor;
        BlendMode layerMode;
        BlendMode materialMode;
        if (preset == GlassPreset.OTA_TOP_CIRCLE) {
            layerMode = BlendMode.SRC_OVER;
            materialMode = BlendMode.OVERLAY;
            layerAlpha = 0x5A201C34;
            materialColor = 0x3058507E;
        } else if (preset == GlassPreset.DARK_FROSTED_CARD) {
            layerMode = BlendMode.SRC_OVER;
            materialMode = BlendMode.OVERLAY;
            layerAlpha = 0x7A1A1830;
            materialColor = 0x30605888;
        } else if (preset == GlassPreset.TOP_BAR_CIRCLE) {
            if (dark) {
                layerMode = BlendMode.SRC_OVER;
                layerAlpha = 0xCC262626;
                materialColor = 0xB37F7F7F;
                materialMode = BlendMode.OVERLAY;
            } else {
                layerMode = BlendMode.COLOR_DODGE;
                layerAlpha = 0x66333333;
                materialColor = 0x99F5F5F5;
                materialMode = BlendMode.LUMINOSITY;
            }
        } else if (preset == GlassPreset.POPUP_MENU) {
            if (dark) {
                layerMode = BlendMode.SRC_OVER;
                layerAlpha = 0xCC242428;
                materialColor = 0x9968686E;
                materialMode = BlendMode.OVERLAY;
            } else {
                layerMode = BlendMode.COLOR_DODGE;
                layerAlpha = 0x66383838;
                materialColor = 0xB8F8F8FA;
                materialMode = BlendMode.LUMINOSITY;
            }
        } else if (dark) {
            layerMode = BlendMode.OVERLAY;
            layerAlpha = 0x80808080;
            materialColor = 0x99333333;
            materialMode = BlendMode.LUMINOSITY;
        } else {
            layerMode = BlendMode.COLOR_DODGE;
            layerAlpha = 0x80333333;
            materialColor = 0x66FFFFFF;
            materialMode = BlendMode.LUMINOSITY;
        }

        // MIRROR edge mode reflects content at the bounds instead of sampling transparent pixels.
        // createColorFilterEffect applies its filter to the output of its input effect, so the
        // chain runs blur, then the first tint, then the second.
        RenderEffect magicBlur = RenderEffect.createBlurEffect(
                sigmaPx, sigmaPx, Shader.TileMode.MIRROR);

        // First tint layer over the blurred backdrop.
        RenderEffect opacityToken = RenderEffect.createColorFilterEffect(
                new BlendModeColorFilter(layerAlpha, layerMode), magicBlur);

        // Second tint layer on top.
        return RenderEffect.createColorFilterEffect(
                new BlendModeColorFilter(materialColor, materialMode), opacityToken);
    }

    /**
     * Hardware edge/shadow material and caustic highlight for circles and capsules, followed by the
     * floating shadow; rounded rects only get the floating shadow.
     */
    private static void applyPresetMaterialTokens(
            View target,
            GlassPreset preset,
            boolean dark,
            float cornerDp,
            boolean circle,
            boolean capsule,
            float smoothWeight,
            float density) {
        // Rounded rects skip edge, shadow, caustic and corner-geometry steps; only elevation,
        // shadow colors and light source change.
        if (!circle && !capsule) {
            applyDiffuseFloatingShadow(target, preset, dark, density);
            return;
        }

        // Material level 2 for circles and 1 for capsules goes into both edge and shadow params;
        // widths are in px, so at density 3 a circle edge is 5.7 px and a capsule edge 7.5 px.
        int materialLevel = circle ? 2 : 1;
        float texAlpha;
        float outlineWidth;
        float outlineColor;
        // OTA ignores the dark flag; for other shapes dark themes pass a lower third edge argument
        // and a higher shadow alpha, e.g. circle 0.2 and 0.15 versus light 0.6 and 0.1.
        if (preset == GlassPreset.OTA_TOP_CIRCLE) {
            outlineWidth = 1.9f * density;
            outlineColor = 0.3f;
            texAlpha = 0.12f;
        } else if (circle) {
            outlineWidth = 1.9f * density;
            if (dark) {
                outlineColor = 0.2f;
                texAlpha = 0.15f;
            } else {
                outlineColor = 0.6f;
                texAlpha = 0.1f;
            }
        } else {
            outlineWidth = 2.5f * density;
            if (dark) {
                outlineColor = 0.25f;
                texAlpha = 0.1f;
            } else {
                outlineColor = 0.8f;
                texAlpha = 0.03f;
            }
        }
        // One catch covers the whole block, so a failing edge setter also skips the shadow and
        // caustic calls; the floating shadow and listener below still run.
        try {
            if (sSetEdgeParams != null && sEdgeParamsCtor != null) {
                Object edgeParams = sEdgeParamsCtor.newInstance(
                        materialLevel, outlineWidth, outlineColor, 0f);
                sSetEdgeParams.invoke(null, target, edgeParams);
            }
            if (sSetShadowParams != null && sShadowParamsCtor != null) {
                Object shadowParams = sShadowParamsCtor.newInstance(
                        materialLevel, 1.0f, texAlpha, 1.0f);
                sSetShadowParams.invoke(null, target, shadowParams);
            }

            // Outline caustic highlight only for the bottom pill and top bar circle.
            if (preset == GlassPreset.BOTTOM_BAR_PILL && sSetCausticParams != null) {
                if (sSetCausticColor != null) {
                    sSetCausticColor.invoke(null, target, 0x42FFFFFF);
                }
                if (sSetCausticLayout != null) {
                    // The layout offset is round(4.9 × density), 15 px at density 3; the first
                    // caustic parameter scales with density (10.4 dp here, 9.23 dp for the top bar
                    // circle) and the rest are passed unscaled.
                    sSetCausticLayout.invoke(null, target, 0, 0, 0, Math.round(4.9f * density));
                }
                sSetCausticParams.invoke(null, target,
                        10.4f * density, 0.6f, 0.6f, 18.0f, 0.45f, 0.6f);
            } else if (preset == GlassPreset.TOP_BAR_CIRCLE && sSetCausticParams != null) {
                if (sSetCausticColor != null) {
                    sSetCausticColor.invoke(null, target, dark ? 0x33FFFFFF : 0x2EFFFFFF);
                }
                if (sSetCausticLayout != null) {
                    sSetCausticLayout.invoke(null, target, 0, 0, 0, Math.round(4.9f * density));
                }
                sSetCausticParams.invoke(null, target,
                        9.23f * density, 0.6f, 0.6f, 18.0f, 0.45f, 0.6f);
            }
        } catch (Throwable ignored) {}

        // Shadow first, then geometry; if the view has no size yet, corner depth falls back to
        // cornerDp × density until the first resize.
        applyDiffuseFloatingShadow(target, preset, dark, density);
        attachGeometryLayoutListener(target, cornerDp, smoothWeight, circle, capsule, density);
    }

    /** Elevation, shadow colors and light-source placement for a floating glass element. */
    private static void applyDiffuseFloatingShadow(
            View target,
            GlassPreset preset,
            boolean dark,
            float density) {
        if (target == null) {
            return;
        }
        // Presets are checked in order: bottom pill, popup, dark card, OTA, then all others; in
        // the pill and default cases a bound caustic setter selects the stronger variant with a
        // single shared shadow color.
        if (preset == GlassPreset.BOTTOM_BAR_PILL) {
            if (sSetCausticParams != null) {
                // Elevation 24 dp, 72 px at density 3; ambient and spot share one black whose
                // alpha is 0x56 in dark and 0x2D in light. The shadow color setters exist only
                // from API 28.
                target.setElevation(24f * density);
                if (Build.VERSION.SDK_INT >= 28) {
                    int ambientShadow = Color.argb(dark ? 0x56 : 0x2D, 0, 0, 0);
                    target.setOutlineAmbientShadowColor(ambientShadow);
                    target.setOutlineSpotShadowColor(ambientShadow);
                }
                try {
                    if (sOplusViewCtor != null && sSetOverrideLightSource != null) {
                        // A fresh OplusView is built on each call; of the five light-source floats
                        // the second and fourth scale with density and the others are fixed.
                        Object op = sOplusViewCtor.newInstance(target);
                        sSetOverrideLightSource.invoke(op,
                                -1.0F, -320.0F * density, 0.0F, 1600.0F * density, 0.0F);
                    }
                } catch (Throwable ignored) {}
                return;
            }
            target.setElevation(18f * density);
            if (Build.VERSION.SDK_INT >= 28) {
                target.setOutlineAmbientShadowColor(dark ? 0x38000000 : 0x16000000);
                target.setOutlineSpotShadowColor(dark ? 0x4E000000 : 0x22000000);
            }
            return;
        }
        if (preset == GlassPreset.POPUP_MENU) {
            target.setElevation(20f * density);
            try {
                if (sSetOverrideLightSource != null && sOplusViewCtor != null) {
                    Object stacked = sOplusViewCtor.newInstance(target);
                    sSetOverrideLightSource.invoke(
                            stacked,
                            -1.0F,
                            -75.0F * density,
                            1000.0F * density,
                            900.0F * density,
                            0.0F);
                }
            } catch (Throwable ignored) {
                // Elevation alone is enough for popup stack.
            }
            if (Build.VERSION.SDK_INT >= 28) {
                target.setOutlineAmbientShadowColor(dark ? 0x38000000 : 0x1C000000);
                target.setOutlineSpotShadowColor(dark ? 0x4C000000 : 0x22000000);
            }
            return;
        }
        // Dark card and OTA circle only get zero elevation; shadow colors and light source are
        // left as they were.
        if (preset == GlassPreset.DARK_FROSTED_CARD) {
            target.setElevation(0f);
            return;
        }
        if (preset == GlassPreset.OTA_TOP_CIRCLE) {
            target.setElevation(0f);
            return;
        }
        // Default presets, including the embedded circle passed as TOP_BAR_CIRCLE: 16 dp with one
        // shared shadow color when caustics exist, else 12 dp with separate ambient and spot
        // colors; both try the light-source override.
        if (sSetCausticParams != null) {
            target.setElevation(16f * density);
            if (Build.VERSION.SDK_INT >= 28) {
                int ambientShadow = Color.argb(dark ? 0x40 : 0x1E, 0, 0, 0);
                target.setOutlineAmbientShadowColor(ambientShadow);
                target.setOutlineSpotShadowColor(ambientShadow);
            }
            try {
                if (sOplusViewCtor != null && sSetOverrideLightSource != null) {
                    Object op = sOplusViewCtor.newInstance(target);
                    sSetOverrideLightSource.invoke(op,
                            -1.0F, -160.0F * density, 0.0F, 800.0F * density, 0.0F);
                }
            } catch (Throwable ignored) {}
            return;
        }

        target.setElevation(12f * density);
        if (Build.VERSION.SDK_INT >= 28) {
            target.setOutlineAmbientShadowColor(dark ? 0x32000000 : 0x14000000);
            target.setOutlineSpotShadowColor(dark ? 0x44000000 : 0x1E000000);
        }
        try {
            if (sOplusViewCtor != null && sSetOverrideLightSource != null) {
                Object stacked = sOplusViewCtor.newInstance(target);
                sSetOverrideLightSource.invoke(
                        stacked,
                        -1.0F,
                        -110.0F * density,
                        1000.0F * density,
                        900.0F * density,
                        0.0F);
            }
        } catch (Throwable ignored) {}
    }

    /** Pushes corner params now and again whenever the view's size changes. */
    private static void attachGeometryLayoutListener(
            View target,
            float cornerDp,
            float smoothWeight,
            boolean circle,
            boolean capsule,
            float density) {
        // Pushed once immediately, since a layout listener only fires on a later layout pass.
        updateGeometryParamsNow(target, cornerDp, smoothWeight, circle, capsule, density);
        // The previous listener is kept in a view tag and removed first, so repeated calls leave
        // one listener per view carrying the latest captured arguments.
        Object existing = target.getTag(TAG_LAYOUT_LISTENER);
        if (existing instanceof View.OnLayoutChangeListener) {
            target.removeOnLayoutChangeListener((View.OnLayoutChangeListener) existing);
        }
        View.OnLayoutChangeListener listener = (v, left, top, right, bottom,
                                                oldLeft, oldTop, oldRight, oldBottom) -> {
            // Only size changes matter: a move from (0,0,100,40) to (10,0,110,40) keeps 100 × 40
            // and returns early.
            int newW = right - left;
            int newH = bottom - top;
            int oldW = oldRight - oldLeft;
            int oldH = oldBottom - oldTop;
            if (newW == oldW && newH == oldH) {
                return;
            }
            updateGeometryParamsNow(v, cornerDp, smoothWeight, circle, capsule, density);
        };
        target.setTag(TAG_LAYOUT_LISTENER, listener);
        target.addOnLayoutChangeListener(listener);
    }

    /**
     * Corner depth for OplusMaterialCornerParams: half the shorter side for a circle (w 120, h 100
     * gives 50), half the height for a capsule (h 48 gives 24), and cornerDp × density for rounded
     * rects or a view with no size yet (999 dp at density 3 gives 2997). Skips silently when the
     * corner handles are missing or throw.
     */
    private static void updateGeometryParamsNow(
            View target,
            float cornerDp,
            float smoothWeight,
            boolean circle,
            boolean capsule,
            float density) {
        int w = target.getWidth();
        int h = target.getHeight();
        float chainDepth;
        if ((circle || capsule) && h > 0 && w > 0) {
            chainDepth = circle ? Math.min(w, h) * 0.5f : h * 0.5f;
        } else {
            chainDepth = cornerDp * density;
        }
        try {
            if (sSetCornerParams != null && sCornerParamsCtor != null) {
                Object corner = sCornerParamsCtor.newInstance(chainDepth, smoothWeight);
                sSetCornerParams.invoke(null, target, corner);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Flat drawable used when blur is unavailable or fails: dark card and OTA circle use fixed
     * colors, while every other preset gets an oval or rounded fill and rim whose colors depend on
     * the dark flag and on popup, top bar or other preset, followed by the preset's floating
     * shadow.
     */
    private static void applyGlassFallbackDrawable(
            View target,
            GlassPreset preset,
            boolean dark,
            float cornerDp,
            boolean circle,
            boolean capsule,
            float density) {
        // The dark card ignores circle, capsule and dark, and clears elevation directly instead of
        // going through the shadow helper.
        if (preset == GlassPreset.DARK_FROSTED_CARD) {
            GradientDrawable card = new GradientDrawable();
            card.setShape(GradientDrawable.RECTANGLE);
            card.setColor(0xA418181E);
            card.setCornerRadius(cornerDp * density);
            card.setStroke(Math.max(1, Math.round(0.65f * density)), 0x24FFFFFF);
            target.setBackground(card);
            target.setElevation(0f);
            return;
        }
        if (preset == GlassPreset.OTA_TOP_CIRCLE) {
            GradientDrawable adjust = new GradientDrawable();
            adjust.setShape(GradientDrawable.OVAL);
            adjust.setColor(0x40222036);
            adjust.setStroke(Math.max(1, Math.round(0.85f * density)), 0x32FFFFFF);
            target.setBackground(adjust);
            // OTA passes dark = true, but the shadow helper's OTA branch only zeroes elevation, so
            // the flag has no effect there.
            applyDiffuseFloatingShadow(target, preset, true, density);
            return;
        }
        GradientDrawable fill = new GradientDrawable();
        if (circle) {
            fill.setShape(GradientDrawable.OVAL);
        } else {
            fill.setShape(GradientDrawable.RECTANGLE);
            // Capsules use an oversized 999 dp radius; circles use an oval and ignore cornerDp.
            fill.setCornerRadius((capsule ? 999f : cornerDp) * density);
        }
        if (dark) {
            fill.setColor(preset == GlassPreset.POPUP_MENU ? 0xE02A2A30
                    : (preset == GlassPreset.TOP_BAR_CIRCLE ? 0xDC222226 : 0xE2222226));
            fill.setStroke(Math.max(1, Math.round(0.85f * density)), 0x2EFFFFFF);
        } else {
            fill.setColor(preset == GlassPreset.POPUP_MENU ? 0xE8FFFFFF
                    : (preset == GlassPreset.TOP_BAR_CIRCLE ? 0xE6FFFFFF : 0xEEFFFFFF));
            fill.setStroke(Math.max(1, Math.round(0.85f * density)),
                    preset == GlassPreset.POPUP_MENU ? 0x10000000 : 0x1E000000);
        }
        target.setBackground(fill);
        applyDiffuseFloatingShadow(target, preset, dark, density);
    }

    /**
     * Sets up popup glass in two stages: a POPUP_MENU fallback fill, a smooth outline with weight
     * 2.0 and clipping right away, then, when backdrop blur and the ViewRootManager and
     * OplusBlurParam chain are available, an attach listener that swaps in the vendor
     * background-blur drawable. A null target is ignored.
     */
    public static void applyPopupWindowGlass(
            View target,
            boolean dark,
            float cornerDp) {
        if (target == null) {
            return;
        }
        float density = target.getResources().getDisplayMetrics().density;
        PopupGlassState state = new PopupGlassState();
        // Base sizes in px: at density 3 with cornerDp 12 this gives corner 36 px, blur 135 px and
        // elevation 60 px.
        state.baseCornerPx = cornerDp * density;
        state.baseBlurPx = Math.round(45f * density);
        state.baseElevationPx = 20f * density;
        // The tag is set before any early return, so syncPopupGlassTransform still drives alpha
        // and elevation when the blur chain is unavailable.
        target.setTag(TAG_POPUP_GLASS_STATE, state);

        applyGlassFallbackDrawable(target, GlassPreset.POPUP_MENU, dark, cornerDp, false, false, density);
        installSmoothOutline(target, cornerDp, 2.0f, false, false);
        target.setClipToOutline(true);

        // These checks cover every handle the listener calls without its own null check; if any is
        // missing the fallback fill stays.
        if (!isBackdropBlurSupported()
                || sViewRootManagerCtor == null
                || sVrmGetBgBlurDrawable == null
                || sVrmSetBlurParams == null
                || sBlurParamCtor == null
                || sBpSetMaterialParams == null) {
            return;
        }

        // The vendor blur is set up on attach and again on every later attach, each time with a
        // new ViewRootManager and blur drawable.
        target.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                try {
                    Object vrm = sViewRootManagerCtor.newInstance(view);
                    Object drawable = sVrmGetBgBlurDrawable.invoke(vrm);
                    // If the manager yields no Drawable, the fallback fill from above stays in
                    // place.
                    if (!(drawable instanceof Drawable)) {
                        return;
                    }

                    Object bp = sBlurParamCtor.newInstance();
                    if (sBpSetBlurType != null) {
                        sBpSetBlurType.invoke(bp, BLUR_TYPE_BACKGROUND);
                    }
                    if (sBpSetSmoothCornerType != null) {
                        sBpSetSmoothCornerType.invoke(bp, COEFF_IOS);
                    }
                    if (sBpSetSmoothCornerWeight != null) {
                        sBpSetSmoothCornerWeight.invoke(bp, 2.0f);
                    }

                    // Both colors are split into RGBA floats in 0..1 for setMaterialParams;
                    // 0x52FFFFFF becomes {1, 1, 1, 82/255 ≈ 0.32}.
                    float[] opacity = argbToRgbaFloats(dark ? -1976816590 : -1627389953);
                    float[] material = argbToRgbaFloats(dark ? 0x6236363E : 0x52FFFFFF);
                    sBpSetMaterialParams.invoke(bp, MATERIAL_AIR, opacity, material);
                    sVrmSetBlurParams.invoke(vrm, bp);
                    if (sVrmSetBlurRadius != null) {
                        sVrmSetBlurRadius.invoke(vrm, state.baseBlurPx);
                    }
                    if (sVrmSetCornerRadius != null) {
                        sVrmSetCornerRadius.invoke(vrm,
                                state.baseCornerPx, state.baseCornerPx,
                                state.baseCornerPx, state.baseCornerPx);
                    }

                    // State is filled only after every blur call succeeded, so a mid-way failure
                    // leaves vrm null and sync keeps fading the fallback background.
                    state.vrm = vrm;
                    state.blurDrawable = (Drawable) drawable;
                    view.setBackground((Drawable) drawable);
                    // Hardware material mirrors the glass-surface path: clipping off, corner
                    // params at the base corner with weight 2.0, light edge and shadow levels,
                    // popup shadow colors and light source, and the resize listener.
                    if (isHardwareMaterialSupported()) {
                        state.hardwareMaterial = true;
                        view.setClipToOutline(false);
                        if (sSetCornerParams != null && sCornerParamsCtor != null) {
                            Object corner = sCornerParamsCtor.newInstance(state.baseCornerPx, 2.0f);
                            sSetCornerParams.invoke(null, view, corner);
                        }
                        if (sSetEdgeParams != null && sEdgeParamsCtor != null) {
                            Object edgeParams = sEdgeParamsCtor.newInstance(
                                    MATERIAL_EDGE_LIGHT, 2.2f * density, dark ? 0.32f : 0.85f, 0f);
                            sSetEdgeParams.invoke(null, view, edgeParams);
                        }
                        if (sSetShadowParams != null && sShadowParamsCtor != null) {
                            Object shadowParams = sShadowParamsCtor.newInstance(
                                    MATERIAL_EDGE_LIGHT, 1.0f, dark ? 0.12f : 0.04f, 1.0f);
                            sSetShadowParams.invoke(null, view, shadowParams);
                        }
                        if (Build.VERSION.SDK_INT >= 28) {
                            view.setOutlineAmbientShadowColor(dark ? 0x38000000 : 0x1C000000);
                            view.setOutlineSpotShadowColor(dark ? 0x4C000000 : 0x22000000);
                        }
                        if (sOplusViewCtor != null && sSetOverrideLightSource != null) {
                            Object op = sOplusViewCtor.newInstance(view);
                            sSetOverrideLightSource.invoke(
                                    op, -1.0F, -75.0F * density, 1000.0F * density, 900.0F * density, 0.0F);
                        }
                        attachGeometryLayoutListener(view, cornerDp, 2.0f, false, false, density);
                    }
                    // Replays the last scale and alpha recorded by syncPopupGlassTransform, so a
                    // transform applied before attach carries over to the new drawable and
                    // manager.
                    syncPopupGlassTransform(view, state.lastScale, state.lastAlpha, false);
                } catch (Throwable ignored) {
                    // PopupWindow fallback drawable already applied.
                }
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                // With these cleared, later sync calls fade target.getBackground() and skip the
                // manager until the next attach.
                state.vrm = null;
                state.blurDrawable = null;
            }
        });
    }

    /**
     * Overload for non-dismissing transforms; the value named progress is used as the scale.
     */
    public static void syncPopupGlassTransform(View target, float progress, float alpha) {
        syncPopupGlassTransform(target, progress, alpha, false);
    }

    /**
     * Scales popup glass during an open or close animation; returns early unless
     * applyPopupWindowGlass stored its state on the view.
     */
    public static void syncPopupGlassTransform(View target, float scale, float alpha, boolean dismissing) {
        if (target == null) {
            return;
        }
        Object tag = target.getTag(TAG_POPUP_GLASS_STATE);
        if (!(tag instanceof PopupGlassState)) {
            return;
        }
        PopupGlassState state = (PopupGlassState) tag;
        // Alpha is clamped to 0..1 and scale floored at 0.15, and both are stored for replay on
        // the next attach.
        alpha = Math.max(0.0f, Math.min(1.0f, alpha));
        scale = Math.max(0.15f, scale);
        state.lastScale = scale;
        state.lastAlpha = alpha;

        // Elevation ramps with scale above 0.32 and with alpha squared: scale 0.66 gives t = 0.5,
        // and alpha 0.8 then yields 0.64 × 0.5 = 0.32 of the base, 19.2 px for a 60 px base.
        float elevationT = Math.max(0f, Math.min(1f, (scale - 0.32f) / 0.68f));
        target.setElevation(state.baseElevationPx * (alpha * alpha * elevationT));

        // Alpha 0.5 gives round(127.5) = 128.
        int alphaByte = Math.round(255f * alpha);
        if (state.blurDrawable != null) {
            state.blurDrawable.setAlpha(alphaByte);
        } else {
            Drawable bg = target.getBackground();
            if (bg != null) {
                bg.setAlpha(alphaByte);
            }
        }

        if (state.vrm == null) {
            return;
        }
        try {
            if (sVrmSetBlurRadius != null) {
                // Blur drops to 0 only while dismissing with alpha at or below 0.04; the corner
                // radius follows the scale, so a 36 px base at scale 0.5 gives 18 px.
                int blurPx = dismissing && alpha <= 0.04f ? 0 : state.baseBlurPx;
                sVrmSetBlurRadius.invoke(state.vrm, blurPx);
            }
            if (sVrmSetCornerRadius != null) {
                float radiusPx = state.baseCornerPx * scale;
                sVrmSetCornerRadius.invoke(state.vrm, radiusPx, radiusPx, radiusPx, radiusPx);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Reorders packed ARGB into RGBA floats; the & 0xFF after each shift discards the sign bits
     * that >> copies in for colors with a high alpha byte.
     */
    private static float[] argbToRgbaFloats(int argb) {
        return new float[] {
                ((argb >> 16) & 0xFF) / 255f,
                ((argb >> 8) & 0xFF) / 255f,
                (argb & 0xFF) / 255f,
                ((argb >> 24) & 0xFF) / 255f
        };
    }

    /**
     * Installs a circle, capsule or rounded-rect outline provider; rounded rects use
     * {@code OplusOutlineSmooth.setSmoothRoundRect} when available and a plain round rect otherwise.
     *
     * @param smoothWeight corner smoothing weight passed to setSmoothRoundRect
     */
    public static void installSmoothOutline(
            View target,
            float cornerRadiusDp,
            float smoothWeight,
            boolean circle,
            boolean capsule) {
        // target must be non-null; density is read here once and captured by the provider, so the
        // px radius reflects the density at install time.
        float density = target.getResources().getDisplayMetrics().density;
        target.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                int width = view.getWidth();
                int height = view.getHeight();
                // A view without a size leaves the outline untouched for this pass.
                if (width <= 0 || height <= 0) {
                    return;
                }
                if (circle) {
                    // w 120, h 100 gives side 100 at left 10, top 0.
                    int side = Math.min(width, height);
                    // Centered: stay a true circle even if measured w/h diverge.
                    int left = (width - side) / 2;
                    int top = (height - side) / 2;
                    outline.setOval(left, top, left + side, top + side);
                    return;
                }
                // Capsule radius is half the height, 24 px for a 48 px tall view; capsules always
                // take the plain round rect branch below.
                float cornerPx = capsule
                        ? height * 0.5f
                        : cornerRadiusDp * density;
                if (sOutlineSmoothBlocked
                        || sOutlineSmoothCtor == null
                        || sOutlineSmoothSetRoundRect == null
                        || capsule) {
                    outline.setRoundRect(0, 0, width, height, cornerPx);
                    return;
                }
                try {
                    Object smooth = sOutlineSmoothCtor.newInstance(outline);
                    sOutlineSmoothSetRoundRect.invoke(
                            smooth,
                            0, 0, width, height,
                            cornerPx, smoothWeight);
                } catch (Throwable e) {
                    // The first failure latches the block for every provider, and this outline
                    // still gets a plain round rect.
                    sOutlineSmoothBlocked = true;
                    outline.setRoundRect(0, 0, width, height, cornerPx);
                }
            }
        });
        target.setClipToOutline(true);
    }

    /**
     * Hardware edge/shadow material for capsule buttons. With {@code specularTop} the pill also gets
     * elevation, shadow colors and a caustic highlight; otherwise its elevation is cleared.
     */
    public static void applyLuminousPillButton(
            View pill,
            boolean accentLitFill,
            int accentArgb,
            boolean dark,
            boolean specularTop) {
        if (pill == null) {
            return;
        }
        float density = pill.getResources().getDisplayMetrics().density;
        // A capsule outline; the 999 dp radius argument is ignored for capsules in favor of half
        // the height.
        installSmoothOutline(pill, 999f, 1.0f, false, true);
        // Without hardware material the pill keeps only the outline and clipping.
        if (!isHardwareMaterialSupported()) {
            return;
        }
        pill.setClipToOutline(false);
        // Edge width 2.8 dp, 8.4 px at density 3; accent-lit pills get the strongest edge, light
        // pills a shadow strength of 0.8 with alpha 0.08, dark pills edge 0.3 and alpha 0.1.
        float edgeWidth = 2.8f * density;
        float edgeStrength;
        float shadowAlpha;
        float shadowStrength;
        if (accentLitFill) {
            edgeStrength = 0.5f;
            shadowAlpha = 0.05f;
            shadowStrength = 1.0f;
        } else if (!dark) {
            edgeStrength = 0.26f;
            shadowStrength = 0.8f;
            shadowAlpha = 0.08f;
        } else {
            edgeStrength = 0.3f;
            shadowAlpha = 0.1f;
            shadowStrength = 1.0f;
        }
        try {
            // isHardwareMaterialSupported returned true and the core group binds its constructors
            // before its setters, so these handles are non-null here.
            Object edgeParams = sEdgeParamsCtor.newInstance(1, edgeWidth, edgeStrength, 0f);
            sSetEdgeParams.invoke(null, pill, edgeParams);
            Object shadowParams = sShadowParamsCtor.newInstance(1, shadowStrength, shadowAlpha, 1.0f);
            sSetShadowParams.invoke(null, pill, shadowParams);
            // Without specularTop elevation is zeroed; with it but no caustic setter, or for dark
            // pills without an accent fill, elevation and shadow are left unchanged.
            if (!specularTop) {
                pill.setElevation(0f);
            } else if (sSetCausticParams != null) {
                if (accentLitFill) {
                    // Shadow and caustic tinted with the accent color.
                    int red = Color.red(accentArgb);
                    int green = Color.green(accentArgb);
                    int blue = Color.blue(accentArgb);
                    // The accent's RGB tints both shadows at alpha 44 in dark or 36 in light and
                    // the caustic at alpha 120; the accent's own alpha byte is dropped.
                    pill.setElevation(4f * density);
                    if (Build.VERSION.SDK_INT >= 28) {
                        int accentShadow = Color.argb(dark ? 44 : 36, red, green, blue);
                        pill.setOutlineAmbientShadowColor(accentShadow);
                        pill.setOutlineSpotShadowColor(accentShadow);
                    }
                    if (sOplusViewCtor != null && sSetOverrideLightSource != null) {
                        Object op = sOplusViewCtor.newInstance(pill);
                        sSetOverrideLightSource.invoke(op,
                                -1.0F, -40.0F * density, 900.0F * density, 180.0F * density, 0.0F);
                    }
                    if (sSetCausticColor != null) {
                        sSetCausticColor.invoke(null, pill, Color.argb(120, red, green, blue));
                    }
                    if (sSetCausticLayout != null) {
                        sSetCausticLayout.invoke(null, pill, 0, 0, 0, Math.round(4.9f * density));
                    }
                    sSetCausticParams.invoke(null, pill,
                            6.5f * density, 0.55f, 0.55f, 16.0f, 0.45f, 0.55f);
                } else if (!dark) {
                    pill.setElevation(2.5f * density);
                    if (Build.VERSION.SDK_INT >= 28) {
                        pill.setOutlineAmbientShadowColor(0x10000000);
                        pill.setOutlineSpotShadowColor(0x18000000);
                    }
                    if (sOplusViewCtor != null && sSetOverrideLightSource != null) {
                        Object op = sOplusViewCtor.newInstance(pill);
                        sSetOverrideLightSource.invoke(op,
                                -1.0F, -32.0F * density, 900.0F * density, 140.0F * density, 0.0F);
                    }
                    if (sSetCausticColor != null) {
                        sSetCausticColor.invoke(null, pill, 0x22FFFFFF);
                    }
                    if (sSetCausticLayout != null) {
                        sSetCausticLayout.invoke(null, pill, 0, 0, 0, Math.round(4.9f * density));
                    }
                    sSetCausticParams.invoke(null, pill,
                            6.0f * density, 0.55f, 0.55f, 16.0f, 0.45f, 0.55f);
                }
            }
        } catch (Throwable ignored) {}
        // Registered even when the try block failed, so the capsule corner depth, half the height,
        // is pushed now and on every resize.
        attachGeometryLayoutListener(pill, 999f, 1.0f, false, true, density);
    }

    /**
     * Per-popup values shared by the attach listener and syncPopupGlassTransform through the view
     * tag: base sizes in px set once, the last scale and alpha (1 until the first sync), and the
     * manager and blur drawable, which are non-null only after a successful attach and until
     * detach.
     */
    private static final class PopupGlassState {
        float baseCornerPx;
        int baseBlurPx;
        float baseElevationPx;
        float lastScale = 1f;
        float lastAlpha = 1f;
        Object vrm;
        Drawable blurDrawable;
        boolean hardwareMaterial;
    }

    /** Chains three views into one MetaBall group so their surfaces blend together. */
    public static void bindMetaBallDock(View first, View second, View third) {
        // Needs all three views and backdrop blur support; otherwise nothing is bound.
        if (first == null || second == null || third == null || !isBackdropBlurSupported()) {
            return;
        }
        if (sSetMetaBallParams == null || sSetMetaBallChain == null || sMetaBallParamsCtor == null) {
            return;
        }
        try {
            // Each view gets 1, 2 or 3 as the first MetaBall argument, and the LinkedHashSet hands
            // them to setMetaBallChain in the same order; passing one view twice would shrink the
            // set.
            sSetMetaBallParams.invoke(null, first, sMetaBallParamsCtor.newInstance(1, 0, 0, 0f, 0f));
            sSetMetaBallParams.invoke(null, second, sMetaBallParamsCtor.newInstance(2, 0, 0, 0f, 0f));
            sSetMetaBallParams.invoke(null, third, sMetaBallParamsCtor.newInstance(3, 0, 0, 0f, 0f));
            Set<View> chain = new LinkedHashSet<>();
            chain.add(first);
            chain.add(second);
            chain.add(third);
            sSetMetaBallChain.invoke(null, chain);
        } catch (Throwable ignored) {}
    }

    /** Blurs content behind the window and clips the surface to its background outline. */
    public static void applyWindowGlassBlur(
            Window window,
            View surface,
            boolean dark,
            float cornerDp) {
        if (window == null) {
            return;
        }
        float density = window.getContext().getResources().getDisplayMetrics().density;
        // Blur-behind radius is round(28 × density), 84 px at density 3; below API 31 the window
        // is left unchanged and only the surface is clipped.
        if (Build.VERSION.SDK_INT >= 31) {
            try {
                window.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
                WindowManager.LayoutParams attrs = window.getAttributes();
                attrs.setBlurBehindRadius(Math.round(28f * density));
                window.setAttributes(attrs);
            } catch (Throwable ignored) {}
        }
        if (surface != null) {
            applySmoothCard(surface, cornerDp, 2.0f, dark, true);
        }
    }

    /** Clips the view to its background's outline. */
    public static void applySmoothCard(
            View target,
            float cornerRadiusDp,
            float smoothWeight,
            boolean dark,
            boolean toastStyle) {
        if (target == null) {
            return;
        }
        // Clipping follows the background drawable's own outline, so a GradientDrawable background
        // supplies the visible corners.
        target.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        target.setClipToOutline(true);
    }

    /**
     * Plays a linear-motor waveform when available; otherwise, or when that fails, falls back to
     * the system haptic feedback.
     */
    public static void performHaptic(View view, HapticKind kind) {
        if (view == null) {
            return;
        }
        Context context = view.getContext();
        // The linear motor is tried until a SecurityException latches sLinearMotorDenied; a
        // non-null sLinearMotorVibrate implies the builder handles bound before it are non-null
        // too.
        if (!sLinearMotorDenied
                && sLinearMotorVibrate != null
                && sWaveformBuilderCtor != null
                && context != null) {
            try {
                // The service is looked up by the name linearmotor; a null result falls through to
                // the system feedback.
                Object vibrator = context.getSystemService("linearmotor");
                if (vibrator != null) {
                    int effectType;
                    // Only TICK, SWITCH and CONFIRM are listed; TAP takes the default branch.
                    switch (kind) {
                        case TICK:
                            effectType = WAVEFORM_TICK;
                            break;
                        case SWITCH:
                            effectType = WAVEFORM_SWITCH;
                            break;
                        case CONFIRM:
                            effectType = WAVEFORM_CONFIRM;
                            break;
                        default:
                            effectType = WAVEFORM_TAP;
                            break;
                    }
                    Object builder = sWaveformBuilderCtor.newInstance();
                    sWaveformSetType.invoke(builder, effectType);
                    sWaveformSetAsync.invoke(builder, Boolean.TRUE);
                    Object waveform = sWaveformBuild.invoke(builder);
                    sLinearMotorVibrate.invoke(vibrator, waveform);
                    return;
                }
            } catch (Throwable e) {
                // Method.invoke wraps exceptions from the target in InvocationTargetException, so
                // the cause is checked; only a SecurityException latches, and other failures retry
                // on the next call.
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                if (cause instanceof SecurityException) {
                    sLinearMotorDenied = true;
                }
            }
        }
        // Fallback feedback: TICK becomes CLOCK_TICK and every other kind CONTEXT_CLICK.
        view.performHapticFeedback(kind == HapticKind.TICK
                ? HapticFeedbackConstants.CLOCK_TICK
                : HapticFeedbackConstants.CONTEXT_CLICK);
    }
}
