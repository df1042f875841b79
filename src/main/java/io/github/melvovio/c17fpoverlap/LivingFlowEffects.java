/*
 * Provides touch-driven visual feedback for Android views. It offers a foreground drawable that
 * paints a press spotlight and a thin edge highlight, a radial aura drawable, and two controllers
 * that scale, translate and squash a view while it is dragged. All motion comes from FluidSpring,
 * a damped spring integrated on Choreographer frames; its listeners push each new value into a
 * drawable or a view property. Press, move and release events, from TouchFeedback's Holder or from
 * a caller, retarget those springs, and SpotLightDrawable turns its spring value into glow
 * strength and redraws. On API 33 and later the drawables render with AGSL runtime shaders, and
 * after any shader failure each instance falls back for good to gradient drawing.
 */
package io.github.melvovio.c17fpoverlap;

import android.graphics.BlendMode;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.RuntimeShader;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.View;

/**
 * Interactive fluid physics and rendering effects.
 */
public final class LivingFlowEffects {

    /**
     * View tag key under which TouchFeedback stores its Holder; detach looks it up here, so a
     * second attach replaces the first handler rather than stacking another on top of it.
     */
    private static final int TAG_TOUCH_FEEDBACK = 0x53504C54;
    /**
     * View tag key for a float[2] of the last raw screen coordinates seen on DOWN, MOVE or UP; it
     * is written even when the view is disabled.
     */
    private static final int TAG_TOUCH_POINT = 0x53504354;

    private LivingFlowEffects() {
    }

    /**
     * Installs a SpotLightDrawable as the view's foreground, replacing any existing foreground,
     * with a fixed peak intensity of 0.22 and a light radius of 80dp. Returns null with no side
     * effects when target is null. Nothing here listens for touches, so the caller must forward
     * them to the returned drawable's onPress, onMove and onRelease.
     */
    public static SpotLightDrawable attachEdgeGlow(
            View target,
            boolean dark,
            float cornerRadiusDp,
            boolean isCircle,
            boolean isCapsule,
            EdgeStyle edgeStyle) {
        if (target == null) return null;
        float density = target.getResources().getDisplayMetrics().density;
        SpotLightDrawable drawable = new SpotLightDrawable(dark, density, cornerRadiusDp, isCircle, isCapsule, 0.22f, 80f, edgeStyle);
        target.setForeground(drawable);
        return drawable;
    }

    /**
     * Returns a drawable that paints a soft radial glow of accentColor centred in its bounds;
     * maxAlpha is on the 0..255 scale and the drawable clamps it into that range.
     */
    public static Drawable createSmoothRadialAuraDrawable(int accentColor, int maxAlpha) {
        return new SmoothAuraDrawable(accentColor, maxAlpha);
    }

    // ───────────────────────────────────────────────────────────────────────
    // Spot Light Drawable
    // ───────────────────────────────────────────────────────────────────────
    public static final class SpotLightDrawable extends Drawable {

        /**
         * Paint for the edge highlight, kept apart from paint because its style switches between
         * FILL and STROKE and it keeps normal blending instead of additive.
         */
        private final Paint edgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Paint for the spotlight, set to additive blending in the constructor so the light
         * brightens whatever the view draws beneath its foreground.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Outline of the view's shape, rebuilt on each bounds change; the spotlight is clipped to
         * it so light never spills past rounded corners.
         */
        private final Path clipPath = new Path();
        /**
         * Scratch rectangle: it holds the bounds while clipPath is built and is reused as the
         * inset outline in the gradient edge fallback.
         */
        private final RectF clipRect = new RectF();

        /**
         * Light centre in the drawable's local coordinates, as passed to onPress and onMove.
         */
        private float lightX;
        private float lightY;
        /**
         * Glow strength in 0..1, driven by glowSpring; at 0 no spotlight is drawn, at 1 the light
         * has full radius and intensity.
         */
        private float progress;

        /**
         * Light colour channels in 0..1; the alpha of the source colour is discarded.
         */
        private float lightR = 1f, lightG = 1f, lightB = 1f;

        private final float density;
        private final float cornerRadiusPx;
        private final boolean isCircle;
        private final boolean isCapsule;
        private final EdgeStyle edgeStyle;
        private final boolean dark;
        /**
         * Intensity reached at progress 1; both the shader path and the fallback scale it linearly
         * by progress.
         */
        private final float maxIntensity;
        /**
         * Light radius at progress 1, never below 80 pixels whatever the density.
         */
        private final float maxRadiusPx;
        
        /**
         * Height of the light above the surface in pixels (90dp). Larger values flatten the
         * diffuse falloff in the shader, because the light vector tilts less with distance.
         */
        private final float lightHeightPx;
        /**
         * Share of the glow present everywhere inside the radius, whatever the angle to the light.
         */
        private final float ambientStr;
        /**
         * Share of the glow that depends on the angle to the light; it is strongest directly under
         * the touch point.
         */
        private final float diffuseStr;

        /**
         * Compiled lazily on the first draw on API 33+, then reused with fresh uniforms on every
         * frame.
         */
        private RuntimeShader runtimeShader;
        /**
         * Set once shader creation or setup throws; from then on this instance always takes the
         * RadialGradient path.
         */
        private boolean shaderFailed;

        /**
         * Same lazy compile and one-way failure flag as runtimeShader, but for the edge highlight.
         */
        private RuntimeShader edgeShader;
        private boolean edgeShaderFailed;

        /**
         * Drives progress. Stiffness 300 with damping ratio 0.88 rises to 1 with a slight
         * overshoot, which the listener clips. The spring settles once it is within 0.002 of its
         * target and moving slower than 0.02 per second.
         */
        private final FluidSpring glowSpring = new FluidSpring(300f, 0.88f).setThresholds(0.002f, 0.02f);

        /**
         * Chooses the edge style from the shape when the hardware-material check fails: circle
         * takes precedence over capsule, and any other shape gets the card style. When the check
         * passes, no edge is drawn.
         */
        public SpotLightDrawable(boolean dark, float density, float cornerRadiusDp, boolean isCircle, boolean isCapsule, float maxIntensity, float maxRadiusDp) {
            this(dark, density, cornerRadiusDp, isCircle, isCapsule, maxIntensity, maxRadiusDp,
                    ColorOsLivingFlowEngine.isHardwareMaterialSupported()
                            ? EdgeStyle.NONE
                            : isCircle ? EdgeStyle.CIRCLE : isCapsule ? EdgeStyle.CAPSULE : EdgeStyle.CARD);
        }

        /**
         * A null edgeStyle is treated as NONE. Example: density 3 with maxRadiusDp 80 gives
         * maxRadiusPx 240; maxRadiusDp 20 at density 1 would give 20 but is raised to 80.
         */
        public SpotLightDrawable(boolean dark, float density, float cornerRadiusDp, boolean isCircle, boolean isCapsule, float maxIntensity, float maxRadiusDp, EdgeStyle edgeStyle) {
            this.dark = dark;
            this.density = density;
            this.cornerRadiusPx = cornerRadiusDp * density;
            this.isCircle = isCircle;
            this.isCapsule = isCapsule;
            this.edgeStyle = edgeStyle == null ? EdgeStyle.NONE : edgeStyle;
            this.maxIntensity = maxIntensity;
            this.maxRadiusPx = Math.max(80f, maxRadiusDp * density);

            this.lightHeightPx = 90f * density;
            this.ambientStr = 0.25f;
            this.diffuseStr = 0.65f;

            // BlendMode needs API 29; older releases get the equivalent PorterDuff ADD transfer
            // mode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                paint.setBlendMode(BlendMode.PLUS);
            } else {
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
            }
            setLightColor(Color.WHITE);
            // On each spring frame the value is clamped into 0..1, since the underdamped spring
            // can overshoot 1 or dip below 0, and a redraw is requested.
            glowSpring.setListener((v) -> {
                progress = Math.max(0f, Math.min(1f, v));
                invalidateSelf();
            }, null);
        }

        /**
         * Does not invalidate; the new colour shows at the next redraw, such as the one onPress
         * requests.
         */
        public void setLightColor(int color) {
            lightR = Color.red(color) / 255f;
            lightG = Color.green(color) / 255f;
            lightB = Color.blue(color) / 255f;
        }

        /**
         * Moves the light to the touch point and starts the glow rising toward full strength. The
         * spring keeps its current value and velocity, so a press during a fade-out reverses
         * smoothly.
         */
        public void onPress(float x, float y) {
            lightX = x;
            lightY = y;
            glowSpring.animateTo(1f);
            invalidateSelf();
        }

        /**
         * Only repositions the light. The redraw is skipped while the glow is practically
         * invisible (progress 0.01 or less), to avoid useless frames.
         */
        public void onMove(float x, float y) {
            lightX = x;
            lightY = y;
            if (progress > 0.01f) invalidateSelf();
        }

        /**
         * Lets the glow fade back to zero; the light stays wherever the last move left it.
         */
        public void onRelease() {
            glowSpring.animateTo(0f);
        }

        /**
         * Stops the spring where it is and hides the light at once, without animating.
         */
        public void cancel() {
            glowSpring.cancel();
            progress = 0f;
            invalidateSelf();
        }

        /**
         * Rebuilds the clip outline whenever the bounds change. Empty bounds leave the path empty,
         * which makes draw skip clipping.
         */
        @Override
        protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);
            clipPath.reset();
            if (bounds.isEmpty()) return;
            clipRect.set(bounds);
            // A circle uses the shorter side as its diameter, centred in the bounds, so a
            // non-square view still gets a round clip.
            if (isCircle) {
                float d = Math.min(clipRect.width(), clipRect.height());
                clipPath.addCircle(clipRect.centerX(), clipRect.centerY(), d * 0.5f, Path.Direction.CW);
                return;
            }
            // A capsule takes half the height as its corner radius, giving fully round ends on a
            // wide view; for example, height 120px gives radius 60. Other shapes use the fixed dp
            // radius.
            float radius = isCapsule ? (clipRect.height() * 0.5f) : cornerRadiusPx;
            clipPath.addRoundRect(clipRect, radius, radius, Path.Direction.CW);
        }

        /**
         * Draws in two layers: first the edge highlight on every frame when enabled, whether or
         * not the view is touched, then the spotlight clipped to the shape outline.
         */
        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            if (bounds.isEmpty()) return;
            float w = bounds.width();
            float h = bounds.height();

            // The rim is also skipped whenever the hardware-material check passes, even if a style
            // was passed in explicitly.
            if (edgeStyle != EdgeStyle.NONE && !ColorOsLivingFlowEngine.isHardwareMaterialSupported()) {
                drawEdgeMicroGlow(canvas, bounds, w, h);
            }

            float p = progress;
            // Below 0.003 the light would be invisible, so the spotlight and its clip are skipped
            // entirely.
            if (p <= 0.003f) return;

            // The radius grows from 45% to 100% of maxRadiusPx as progress goes from 0 to 1; with
            // maxRadiusPx 240 and progress 0.5 it is 240 × 0.725 = 174.
            float lightRadius = maxRadiusPx * (0.45f + 0.55f * p);
            // Intensity rises linearly; maxIntensity 0.22 at progress 0.5 gives 0.11.
            float intensity = maxIntensity * p;

            // The save count is taken before clipping, so both the shader path and the gradient
            // path restore the canvas, even when the shader path throws after the clip is applied.
            int saveCount = canvas.save();
            if (!clipPath.isEmpty()) {
                canvas.clipPath(clipPath);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !shaderFailed) {
                try {
                    if (runtimeShader == null) {
                        runtimeShader = new RuntimeShader(AGSL_SPOTLIGHT);
                    }
                    // Uniform packing must match the reads in AGSL_SPOTLIGHT: light x, y, radius
                    // and intensity; colour plus ambient share; then diffuse share, light height,
                    // and a dither amount of 1 (in 255ths) in the fourth slot.
                    runtimeShader.setFloatUniform("u_lightPosAndHeight", lightX, lightY, lightRadius, intensity);
                    runtimeShader.setFloatUniform("u_lightColorAndAmbient", lightR, lightG, lightB, ambientStr);
                    runtimeShader.setFloatUniform("u_lightingParams", diffuseStr, lightHeightPx, 0.1f, 1.0f);
                    runtimeShader.setFloatUniform("resolution", w, h);
                    paint.setShader(runtimeShader);
                    canvas.drawRect(bounds, paint);
                    canvas.restoreToCount(saveCount);
                    return;
                } catch (Throwable t) {
                    shaderFailed = true;
                }
            }

            // The fallback's peak alpha is 65% of intensity, capped at 1; with intensity 0.22 that
            // is round(0.143 × 255) = 36 out of 255.
            int center = Color.argb(Math.round(Math.min(1f, intensity * 0.65f) * 255f), Math.round(lightR * 255f), Math.round(lightG * 255f), Math.round(lightB * 255f));
            // The outer stop keeps the colour but clears the alpha, so the gradient fades to
            // transparent instead of toward black. The radius is at least 1 pixel because
            // RadialGradient needs a positive radius.
            paint.setShader(new RadialGradient(lightX, lightY, Math.max(1f, lightRadius), new int[]{center, center & 0x00FFFFFF}, new float[]{0f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawRect(bounds, paint);
            canvas.restoreToCount(saveCount);
        }

        /**
         * Draws the thin white rim. On API 33+ an AGSL shader fills the whole rectangle and works
         * out the rim per pixel; otherwise a stroked outline with a diagonal white gradient
         * approximates it.
         */
        private void drawEdgeMicroGlow(Canvas canvas, Rect rect, float width, float height) {
            // Corner radius matching the shape from onBoundsChange: half the shorter side for
            // circles, half the height for capsules, and the dp radius for cards.
            float cr = isCircle ? (Math.min(width, height) * 0.5f)
                    : isCapsule ? (height * 0.5f)
                    : cornerRadiusPx;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !edgeShaderFailed) {
                try {
                    if (edgeShader == null) {
                        edgeShader = new RuntimeShader(AGSL_EDGE_GLOW);
                    }

                    // Each style sets: near and far band reach inward from the edge in pixels (min
                    // and max); fade extents as fractions of w + h; alphas of the near highlight,
                    // the far highlight and the constant rim; and bevel strength. The dark theme
                    // uses dimmer alphas and no bevel.
                    float nearMin, nearMax, farMin, farMax;
                    float nearFadeLo, nearFadeHi, farFadeLo, farFadeHi;
                    float nearAlpha, farAlpha, rimAlpha, bevelStr;

                    if (edgeStyle == EdgeStyle.CIRCLE) {
                        nearMin = 0.55f * density;
                        nearMax = 2.20f * density;
                        farMin = 0.50f * density;
                        farMax = 1.30f * density;
                        nearFadeLo = 0.06f;
                        nearFadeHi = 0.40f;
                        farFadeLo = 0.01f;
                        farFadeHi = 0.28f;
                        nearAlpha = dark ? 0.50f : 0.85f;
                        farAlpha = dark ? 0.62f : 1.00f;
                        rimAlpha = dark ? 0.16f : 0.46f;
                        bevelStr = dark ? 0.00f : 0.055f;
                    } else if (edgeStyle == EdgeStyle.CARD) {
                        nearMin = 0.60f * density;
                        nearMax = 2.40f * density;
                        farMin = 0.50f * density;
                        farMax = 1.15f * density;
                        nearFadeLo = 0.18f;
                        nearFadeHi = 0.35f;
                        farFadeLo = 0.25f;
                        // CARD uses equal far-fade bounds. The shader widens the far fade to at
                        // least 1 pixel, so the far highlight cuts off over a 1-pixel step at a
                        // quarter of w + h.
                        farFadeHi = 0.25f;
                        nearAlpha = dark ? 0.44f : 0.80f;
                        farAlpha = dark ? 0.38f : 0.72f;
                        rimAlpha = dark ? 0.14f : 0.40f;
                        bevelStr = dark ? 0.00f : 0.045f;
                    } else {
                        nearMin = 0.55f * density;
                        nearMax = 2.20f * density;
                        farMin = 0.50f * density;
                        farMax = 1.30f * density;
                        nearFadeLo = 0.20f;
                        nearFadeHi = 0.40f;
                        farFadeLo = 0.15f;
                        farFadeHi = 0.35f;
                        nearAlpha = dark ? 0.48f : 0.82f;
                        farAlpha = dark ? 0.58f : 1.00f;
                        rimAlpha = dark ? 0.14f : 0.42f;
                        bevelStr = dark ? 0.00f : 0.055f;
                    }

                    // The rim brightens with the press glow: at progress 1 every rim alpha is
                    // multiplied by 1.18.
                    float angleBoost = 1.0f + 0.18f * progress;
                    // Phase offset that shifts where along the outline the highlights sit; it is
                    // held at 0, so the highlight position stays fixed.
                    float outerFlowPhase = 0.0f;

                    // The order within each vec4 must match the reads in AGSL_EDGE_GLOW. Density
                    // goes in the fourth slot because the shader sizes the bevel band as 0.85
                    // times it.
                    edgeShader.setFloatUniform("u_sizeRadius", width, height, cr, density);
                    edgeShader.setFloatUniform("u_nearFar", nearMin, nearMax, farMin, farMax);
                    edgeShader.setFloatUniform("u_fade", nearFadeLo, nearFadeHi, farFadeLo, farFadeHi);
                    edgeShader.setFloatUniform("u_alphaPower", nearAlpha, farAlpha, rimAlpha, dark ? 1.0f : 0.0f);
                    edgeShader.setFloatUniform("u_angleBoost", outerFlowPhase, angleBoost, bevelStr, 0.0f);

                    // The shader supplies all shape and alpha per pixel, so the paint must FILL
                    // the whole bounds; the gradient fallback switches this same paint to STROKE.
                    edgePaint.setStyle(Paint.Style.FILL);
                    edgePaint.setShader(edgeShader);
                    canvas.drawRect(rect, edgePaint);
                    return;
                } catch (Throwable ignored) {
                    edgeShaderFailed = true;
                }
            }

            // Fallback colours are white at varying alpha: brightest at the top-left and
            // bottom-right ends of the diagonal, faint in the middle. The dark theme uses lower
            // peaks (0x80 and 0x70 instead of 0xE6 and 0xCC).
            int white1 = dark ? 0x80FFFFFF : 0xE6FFFFFF;
            int white2 = dark ? 0x20FFFFFF : 0x26FFFFFF;
            int white3 = dark ? 0x10FFFFFF : 0x0CFFFFFF;
            int white4 = dark ? 0x28FFFFFF : 0x33FFFFFF;
            int white5 = dark ? 0x70FFFFFF : 0xCCFFFFFF;

            edgePaint.setStyle(Paint.Style.STROKE);
            // The 1.3dp stroke is centred on its path, so the path is inset by 0.65dp, half the
            // stroke width, to keep the stroke inside the bounds.
            edgePaint.setStrokeWidth(1.30f * density);
            edgePaint.setShader(new LinearGradient(0f, 0f, width, height, new int[]{white1, white2, white3, white4, white5}, new float[]{0f, 0.26f, 0.50f, 0.74f, 1f}, Shader.TileMode.CLAMP));

            float inset = 0.65f * density;
            if (isCircle) {
                // The radius stays at least 1 pixel even when the view is smaller than twice the
                // inset.
                canvas.drawCircle(width * 0.5f, height * 0.5f, Math.max(1f, (Math.min(width, height) - inset * 2f) * 0.5f), edgePaint);
            } else {
                clipRect.set(inset, inset, width - inset, height - inset);
                // The inner corner radius shrinks by the inset so the stroke stays parallel to the
                // outer shape; it cannot go below 0.
                float rr = Math.max(0f, cr - inset);
                canvas.drawRoundRect(clipRect, rr, rr, edgePaint);
            }
        }

        /**
         * Alpha applies to both paints, but the colour filter applies only to the spotlight paint.
         */
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); edgePaint.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }
        /**
         * Always translucent, since both layers draw with partial alpha.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    // ───────────────────────────────────────────────────────────────────────
    // SmoothAuraDrawable (Aura Glow Drawable with AGSL Dither)
    // ───────────────────────────────────────────────────────────────────────
    private static final class SmoothAuraDrawable extends Drawable {

        /**
         * Alpha falls as a Gaussian of t, the distance over the radius, and a smoothstep from 0.58
         * to 1 forces it to zero at the radius. At t = 0.5 the decay is exp(−0.9) ≈ 0.407. Hash
         * noise of up to ±1.5/255 breaks up banding but fades in only where alpha exceeds about
         * 0.015, so fully transparent pixels stay transparent. Output colour is premultiplied.
         */
        private static final String AGSL_AURA =
                "uniform float2 center;\n" +
                        "uniform float radius;\n" +
                        "uniform float3 auraCol;\n" +
                        "uniform float maxAlpha;\n" +
                        "float hash12(float2 p) {\n" +
                        "    float3 p3 = fract(float3(p.xyx) * 0.1031);\n" +
                        "    p3 += dot(p3, p3.yzx + 33.33);\n" +
                        "    return fract((p3.x + p3.y) * p3.z);\n" +
                        "}\n" +
                        "half4 main(float2 fragCoord) {\n" +
                        "    float t = length(fragCoord - center) / max(radius, 1.0);\n" +
                        "    float decay = exp(-3.6 * t * t) * smoothstep(1.0, 0.58, t);\n" +
                        "    float a = maxAlpha * decay;\n" +
                        "    float n = (hash12(fragCoord) - hash12(fragCoord + float2(17.13, 31.71))) * (1.5 / 255.0);\n" +
                        "    float outA = clamp(a + n * smoothstep(0.0, 0.015, a), 0.0, 1.0);\n" +
                        "    return half4(half3(auraCol) * half(outA), half(outA));\n" +
                        "}\n";

        /**
         * Gradient stops for devices without runtime shaders, as fractions of the radius. They
         * pair index by index with FALLBACK_WEIGHTS, which scale the peak alpha and trace the
         * shader's curve; at t = 0.6 the shader gives about 0.272 against the weight 0.27.
         */
        private static final float[] FALLBACK_STOPS = {0f, 0.15f, 0.30f, 0.45f, 0.60f, 0.74f, 0.86f, 0.94f, 1f};
        private static final float[] FALLBACK_WEIGHTS = {1f, 0.92f, 0.72f, 0.48f, 0.27f, 0.12f, 0.035f, 0.006f, 0f};

        /**
         * Dithering is requested on the paint to soften banding on the gradient path.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        /**
         * Accent colour channels in 0..1, as the shader's auraCol expects.
         */
        private final float rCol, gCol, bCol;
        /**
         * Peak alpha as a 0..1 fraction, fed to the shader.
         */
        private final float maxAlpha;
        /**
         * Precomputed fallback colours: the accent RGB with alpha equal to peak × weight. For
         * example, peak 200 at weight 0.48 gives alpha 96.
         */
        private final int[] stopColors;

        /**
         * Compiled lazily on the first draw on API 33+ and reused afterwards.
         */
        private RuntimeShader runtimeShader;
        /**
         * One-way flag: once set, this instance always uses the gradient.
         */
        private boolean shaderFailed;
        /**
         * Cached fallback gradient, rebuilt only when the width or height differs from lastW and
         * lastH.
         */
        private RadialGradient fallbackGradient;
        /**
         * Size the cached gradient was built for.
         */
        private int lastW = -1, lastH = -1;

        /**
         * maxAlpha is clamped into 0..255, so 300 becomes 255 and −10 becomes 0.
         */
        SmoothAuraDrawable(int accentColor, int maxAlpha) {
            int r = Color.red(accentColor), g = Color.green(accentColor), b = Color.blue(accentColor);
            this.rCol = r / 255f; this.gCol = g / 255f; this.bCol = b / 255f;
            int capped = Math.min(255, maxAlpha);
            float peak = Math.max(0, capped);
            this.maxAlpha = peak / 255f;
            this.stopColors = new int[FALLBACK_STOPS.length];
            for (int i = 0; i < FALLBACK_STOPS.length; i++) {
                this.stopColors[i] = Color.argb(Math.round(peak * FALLBACK_WEIGHTS[i]), r, g, b);
            }
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            if (bounds.isEmpty()) return;
            float cx = bounds.exactCenterX();
            float cy = bounds.exactCenterY();
            // The radius is 49% of the shorter side, so the glow fades out just inside the bounds;
            // it is at least 1 pixel.
            float radius = Math.max(1f, Math.min(bounds.width(), bounds.height()) * 0.49f);

            // The shader covers the whole bounds rectangle, and pixels beyond the radius come out
            // with zero alpha.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !shaderFailed) {
                try {
                    if (runtimeShader == null) {
                        runtimeShader = new RuntimeShader(AGSL_AURA);
                    }
                    runtimeShader.setFloatUniform("center", cx, cy);
                    runtimeShader.setFloatUniform("radius", radius);
                    runtimeShader.setFloatUniform("auraCol", rCol, gCol, bCol);
                    runtimeShader.setFloatUniform("maxAlpha", maxAlpha);
                    paint.setShader(runtimeShader);
                    canvas.drawRect(bounds, paint);
                    return;
                } catch (Throwable t) {
                    // Any failure switches this instance to the gradient permanently and falls
                    // through to it on the same frame.
                    shaderFailed = true;
                }
            }

            // The gradient bakes in cx, cy and radius, so it is rebuilt when the size changes.
            if (fallbackGradient == null || bounds.width() != lastW || bounds.height() != lastH) {
                lastW = bounds.width(); lastH = bounds.height();
                fallbackGradient = new RadialGradient(cx, cy, radius, stopColors, FALLBACK_STOPS, Shader.TileMode.CLAMP);
            }
            paint.setShader(fallbackGradient);
            canvas.drawRect(bounds, paint);
        }

        /**
         * Invalidates so the change shows without waiting for another redraw.
         */
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
        @Override public void setColorFilter(ColorFilter cf) { paint.setColorFilter(cf); invalidateSelf(); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /**
     * Selects which rim variant drawEdgeMicroGlow renders; NONE turns the rim off. CAPSULE uses
     * the parameter set shared by every style other than CIRCLE and CARD.
     */
    public enum EdgeStyle {
        NONE,
        CAPSULE,
        CIRCLE,
        CARD
    }

    // ───────────────────────────────────────────────────────────────────────
    // NavBarElasticController
    // ───────────────────────────────────────────────────────────────────────
    public static final class NavBarElasticController {
        /**
         * View whose scale, translation and pivot this controller writes.
         */
        private final View target;
        private final float density;

        /**
         * Press-scale spring: fromCoui(0.30, 0) gives stiffness (2π / 0.30)² ≈ 439 and damping
         * ratio 1, so the press dips without bouncing.
         */
        private final FluidSpring pressSpring = FluidSpring.fromCoui(0.30f, 0.0f).setThresholds(0.0005f, 0.005f);
        /**
         * Translation springs in pixels. Response 0.15 gives stiffness ≈ 1755 and damping ratio
         * 0.85, which is above 1100, so every frame integrates in three substeps. Thresholds are
         * 0.12 px and 1.5 px per second.
         */
        private final FluidSpring txSpring = FluidSpring.fromCoui(0.15f, 0.15f).setThresholds(0.12f, 1.5f);
        private final FluidSpring tySpring = FluidSpring.fromCoui(0.15f, 0.15f).setThresholds(0.12f, 1.5f);

        /**
         * Directional stretch factors around 1 for each axis, multiplied into the press scale.
         */
        private final FluidSpring deformXSpring = FluidSpring.fromCoui(0.15f, 0.15f).setThresholds(0.0005f, 0.005f);
        private final FluidSpring deformYSpring = FluidSpring.fromCoui(0.15f, 0.15f).setThresholds(0.0005f, 0.005f);

        /**
         * Latest values of the three scale springs. They are cached because each listener sees
         * only its own spring, while the view's scale needs the product of all three.
         */
        private float curPress = 1.0f;
        private float curDeformX = 1.0f;
        private float curDeformY = 1.0f;

        /**
         * Springs are seeded before their listeners are attached, so construction writes nothing
         * to the view.
         */
        public NavBarElasticController(View target) {
            this.target = target;
            this.density = target.getResources().getDisplayMetrics().density;

            pressSpring.setValue(1.0f);
            txSpring.setValue(0.0f);
            tySpring.setValue(0.0f);
            deformXSpring.setValue(1.0f);
            deformYSpring.setValue(1.0f);

            pressSpring.setListener((v) -> { curPress = v; applyScale(); }, null);
            deformXSpring.setListener((v) -> { curDeformX = v; applyScale(); }, null);
            deformYSpring.setListener((v) -> { curDeformY = v; applyScale(); }, null);

            txSpring.setListener((v) -> target.setTranslationX(v), null);
            tySpring.setListener((v) -> target.setTranslationY(v), null);
        }

        /**
         * Final scale per axis is press × directional deform.
         */
        private void applyScale() {
            target.setScaleX(curPress * curDeformX);
            target.setScaleY(curPress * curDeformY);
        }

        /**
         * Returns how strongly a drag may stretch the view, larger for small, near-square views.
         * It subtracts from 1 the term 0.35 × ln(max(1, area / 38416)), plus 0.015 per unit of
         * aspect ratio above 1, then clamps the result to 0..1. That result maps to a max scale of
         * 1.03 to 1.20, and the gain is 65% of the excess. Example 300×100: area term 0, penalty
         * 0.03, max scale 1.1949, gain ≈ 0.126. A zero or negative size returns 0.055.
         */
        private static float computeOfficialDeformGain(int width, int height) {
            int minEdge = Math.min(width, height);
            int maxEdge = Math.max(width, height);
            if (minEdge <= 0 || maxEdge <= 0) {
                return 0.055f;
            }
            double areaFactor = (double) width * height / 38416d;
            double sizeFactor = Math.log(Math.max(1d, areaFactor)) * 0.35d;
            double aspectFactor = Math.max(0d, (double) maxEdge / minEdge - 1d);
            double aspectPenalty = aspectFactor * 0.015d;
            float scale = (float) (1d - Math.min(1d, sizeFactor + aspectPenalty));
            float maxScale = Math.max(1.03f, 1.03f + 0.17f * scale);
            return (maxScale - 1f) * 0.65f;
        }

        /**
         * Centres the pivot so scaling shrinks the view toward its middle; an unmeasured view
         * keeps its current pivot. Translation and deform targets are reset in case a previous
         * gesture's springs are still returning.
         */
        public void onDown() {
            int width = target.getWidth();
            int height = target.getHeight();
            if (width > 0 && height > 0) {
                target.setPivotX(width * 0.5f);
                target.setPivotY(height * 0.5f);
            }
            // Press-time parameters are reapplied on each down because onRelease switches the same
            // springs to softer settings.
            pressSpring.setCouiParams(0.30f, 0.0f).animateTo(0.97f);
            txSpring.setCouiParams(0.15f, 0.15f).animateTo(0f);
            tySpring.setCouiParams(0.15f, 0.15f).animateTo(0f);
            deformXSpring.setCouiParams(0.15f, 0.15f).animateTo(1f);
            deformYSpring.setCouiParams(0.15f, 0.15f).animateTo(1f);
        }

        /**
         * rawDx and rawDy are the finger's offset from the down point in pixels. Offsets within
         * 5dp count as no drag and send everything back to rest.
         */
        public void onMove(float rawDx, float rawDy) {
            float threshold = 5f * density;
            float distance = (float) Math.hypot(rawDx, rawDy);
            if (distance <= threshold) {
                txSpring.animateTo(0f);
                tySpring.animateTo(0f);
                deformXSpring.animateTo(1f);
                deformYSpring.animateTo(1f);
                return;
            }

            // Only the part beyond the dead zone drives the effect, so motion starts from zero
            // instead of jumping at the threshold.
            float effectiveDistance = distance - threshold;
            float bottomLimit = 12f * density;
            float pScale = Math.min(1f, effectiveDistance / bottomLimit);
            // Press scale eases from 0.97 back toward 0.985 over the first 12dp past the dead
            // zone. Example at density 3: distance 33px gives effective 18px, pScale 0.5 and
            // target 0.9775.
            float targetScale = 0.97f + (0.985f - 0.97f) * pScale;
            pressSpring.animateTo(targetScale);

            // Shortens the offset vector by the dead zone while keeping its direction.
            float scaleFactor = effectiveDistance / distance;
            float dx = rawDx * scaleFactor;
            float dy = rawDy * scaleFactor;

            float maxDragX = 28f * density;
            float maxDragY = 24f * density;
            // Rubber banding at rate 0.05 keeps travel below 28dp horizontally and 24dp
            // vertically. At density 3, a 100px drag moves the view 84 × (1 − 1/1.0595) ≈ 4.7px.
            float translateX = FluidSpring.couiRubberBand(dx, 0.05f, maxDragX);
            float translateY = FluidSpring.couiRubberBand(dy, 0.05f, maxDragY);
            txSpring.animateTo(translateX);
            tySpring.animateTo(translateY);

            float bottomDeform = 150f * density;
            float absDx = Math.abs(dx);
            float absDy = Math.abs(dy);
            // Normalised stretch per axis in 0..1, from a 150dp band at rate 0.55: it grows almost
            // linearly for short drags and levels off for long ones.
            float normX = FluidSpring.couiRubberBand(absDx, 0.55f, bottomDeform) / bottomDeform;
            float normY = FluidSpring.couiRubberBand(absDy, 0.55f, bottomDeform) / bottomDeform;
            
            float gain = computeOfficialDeformGain(target.getWidth(), target.getHeight());
            float dxDynamic = normX * gain;
            float scaleX = 1.0f + dxDynamic;
            // The vertical stretch gets 88% of the horizontal gain.
            float scaleY = 1.0f + gain * 0.88f * normY;
            
            float invScaleX = 1.0f / scaleX;
            float invScaleY = 1.0f / scaleY;

            // These defaults leave the view undeformed while the total drag is 0.5px or less.
            float targetDeformX = 1.0f;
            float targetDeformY = 1.0f;
            float totalAbs = absDx + absDy;
            if (totalAbs > 0.5f) {
                float ratioX = absDx / totalAbs;
                float ratioY = 1.0f - ratioX;
                // Blends in log space by drag direction: deformX = scaleX^ratioX ×
                // (1/scaleY)^ratioY and deformY = (1/scaleX)^ratioX × scaleY^ratioY. Their product
                // is always 1, so area is preserved. A purely horizontal drag stretches x by
                // scaleX and narrows y by 1/scaleX.
                targetDeformX = (float) Math.exp(ratioX * Math.log(scaleX) + ratioY * Math.log(invScaleY));
                targetDeformY = (float) Math.exp(ratioX * Math.log(invScaleX) + ratioY * Math.log(scaleY));
            }

            deformXSpring.animateTo(targetDeformX);
            deformYSpring.animateTo(targetDeformY);
        }

        /**
         * Softer return springs: response 0.52 gives stiffness ≈ 146, and damping ratios of 0.82
         * and 0.80 let the view settle with a small overshoot.
         */
        public void onRelease() {
            pressSpring.setCouiParams(0.52f, 0.18f).animateTo(1.0f);
            txSpring.setCouiParams(0.52f, 0.20f).animateTo(0f);
            tySpring.setCouiParams(0.52f, 0.20f).animateTo(0f);
            deformXSpring.setCouiParams(0.52f, 0.20f).animateTo(1f);
            deformYSpring.setCouiParams(0.52f, 0.20f).animateTo(1f);
        }

        /**
         * Stops all springs and snaps the view to its rest transform at once. The cached factors
         * are reset so a later single-spring update does not multiply in stale values.
         */
        public void cancel() {
            pressSpring.cancel();
            txSpring.cancel();
            tySpring.cancel();
            deformXSpring.cancel();
            deformYSpring.cancel();
            curPress = 1.0f;
            curDeformX = 1.0f;
            curDeformY = 1.0f;
            target.setScaleX(1.0f);
            target.setScaleY(1.0f);
            target.setTranslationX(0f);
            target.setTranslationY(0f);
        }
    }

    // ───────────────────────────────────────────────────────────────────────
    // FluidSpring Physics Engine (Dynamic Substepping)
    // ───────────────────────────────────────────────────────────────────────
    public static final class FluidSpring {
        /**
         * Spring constant for a unit mass; higher values pull harder toward the target.
         */
        private float stiffness;
        /**
         * 1 is critical damping; values below 1 overshoot, and values above 1 approach more slowly
         * without overshooting.
         */
        private float dampingRatio;

        private float value;
        private float velocity;
        /**
         * Value the spring is pulled toward; it may change while a run is in progress.
         */
        private float target;
        /**
         * Settling needs both the distance to target and the speed to be within these limits, in
         * the animated value's own units. The defaults suit pixel-scale values.
         */
        private float settleThreshold = 0.05f;
        private float velocityThreshold = 0.4f;

        private OnUpdateListener updateListener;
        private OnEndListener endListener;

        /**
         * True while a frame callback is posted; it prevents one spring from posting two
         * callbacks.
         */
        private boolean running;
        /**
         * Timestamp of the previous frame; 0 means the next frame is the first of a run.
         */
        private long lastFrameNs;

        /**
         * One step per display frame: it measures the elapsed time, integrates, notifies the
         * listener, then either settles or posts itself again.
         */
        private final Choreographer.FrameCallback frameCallback = new Choreographer.FrameCallback() {
            @Override
            public void doFrame(long frameTimeNanos) {
                // A callback already queued when cancel ran still arrives here and returns without
                // touching state.
                if (!running) return;

                float dtSec;
                if (lastFrameNs == 0) {
                    // With no previous timestamp, the first frame assumes 1/120 s.
                    dtSec = 1f / 120f;
                } else {
                    dtSec = (frameTimeNanos - lastFrameNs) / 1_000_000_000f;
                    // dt is clamped to 1–32 ms, so a stall or a repeated timestamp neither jumps
                    // the animation forward nor freezes it.
                    if (dtSec < 0.001f) dtSec = 0.001f;
                    if (dtSec > 0.032f) dtSec = 0.032f;
                }
                lastFrameNs = frameTimeNanos;

                // 🌟 Dynamic Substepping for ultra-high stiffness values (stiffness > 1100 or frame drop)
                int subSteps = 1;
                // Springs from fromCoui(0.15, …) have stiffness ≈ 1755, so they always take three
                // substeps; a 30 ms frame becomes three 10 ms steps.
                if (stiffness > 1100f || dtSec > 0.012f) {
                    subSteps = 3; // subdivide jank/high-precision gaps into 3 integration frames
                }
                float subDt = dtSec / subSteps;
                // Damping coefficient for a unit mass is 2ζ√k; stiffness 300 with ratio 0.88 gives
                // 2 × 0.88 × 17.32 ≈ 30.5.
                float damping = dampingRatio * 2f * (float) Math.sqrt(stiffness);

                for (int i = 0; i < subSteps; i++) {
                    float displacement = value - target;
                    float springForce = -stiffness * displacement;
                    float dampingForce = -damping * velocity;
                    float acceleration = springForce + dampingForce;

                    // Velocity is updated first, and the new velocity then moves the value
                    // (semi-implicit Euler), which keeps spring motion stable where updating both
                    // from old values would gain energy.
                    velocity += acceleration * subDt;
                    value += velocity * subDt;
                }

                // The listener sees every frame's value, including any overshoot past the target.
                if (updateListener != null) updateListener.onUpdate(value);

                boolean isSettledPos = Math.abs(value - target) <= settleThreshold;
                boolean isSettledVel = Math.abs(velocity) <= velocityThreshold;

                // On settling, the value snaps to the exact target and the listener is called once
                // more, so consumers end on the precise resting value; the end listener then fires
                // once.
                if (isSettledPos && isSettledVel) {
                    value = target;
                    velocity = 0f;
                    running = false;
                    lastFrameNs = 0;
                    if (updateListener != null) updateListener.onUpdate(value);
                    if (endListener != null) endListener.onEnd(value);
                    return;
                }

                // Re-posts itself; the loop ends only by settling or by cancel.
                Choreographer.getInstance().postFrameCallback(this);
            }
        };

        /**
         * Takes raw parameters: stiffness for a unit mass and a damping ratio.
         */
        public FluidSpring(float stiffness, float dampingRatio) { this.stiffness = stiffness; this.dampingRatio = dampingRatio; }
        
        /**
         * Response acts as the undamped period in seconds: stiffness = (2π / response)² and
         * damping ratio = 1 − damping, each with a floor of 0.05. Example: response 0.30 with
         * damping 0 gives stiffness ≈ 438.6 and ratio 1.
         */
        public static FluidSpring fromCoui(float response, float damping) {
            float stiffnessCalc = (float) Math.pow((2.0 * Math.PI) / Math.max(0.05f, response), 2.0);
            float dampingRatioCalc = Math.max(0.05f, 1.0f - damping);
            return new FluidSpring(stiffnessCalc, dampingRatioCalc);
        }

        /**
         * Same conversion as fromCoui, applied in place; during a run it takes effect on the next
         * frame.
         */
        public FluidSpring setCouiParams(float response, float damping) {
            this.stiffness = (float) Math.pow((2.0 * Math.PI) / Math.max(0.05f, response), 2.0);
            this.dampingRatio = Math.max(0.05f, 1.0f - damping);
            return this;
        }

        /**
         * Resistive mapping for drag offsets: dimension × (1 − 1/(rate·|x|/dimension + 1)),
         * carrying the sign of x. Near zero it is about rate·x, and it approaches dimension
         * without reaching it. Offsets under 0.01 and a non-positive rate or dimension return 0.
         */
        public static float couiRubberBand(float rawOffset, float rate, float dimension) {
            if (dimension <= 0 || rate <= 0 || Math.abs(rawOffset) < 0.01f) return 0f;
            float abs = Math.abs(rawOffset);
            float banded = dimension * (1f - 1f / (rate * abs / dimension + 1f));
            return rawOffset >= 0 ? banded : -banded;
        }

        /**
         * Presets with raw stiffness and damping; the 0.35 and 4 thresholds suit pixel values, the
         * smaller ones suit fractional values.
         */
        public static FluidSpring navPill() { FluidSpring s = new FluidSpring(380f, 0.78f); s.setThresholds(0.35f, 4f); return s; }
        public static FluidSpring touchPress() { FluidSpring s = FluidSpring.fromCoui(0.13f, 0.18f); s.setThresholds(0.0005f, 0.005f); return s; }
        public static FluidSpring pageTransition() { FluidSpring s = new FluidSpring(320f, 0.86f); s.setThresholds(0.002f, 0.015f); return s; }
        public static FluidSpring ancSegment() { FluidSpring s = new FluidSpring(440f, 0.80f); s.setThresholds(0.35f, 4f); return s; }
        /**
         * Set thresholds before animateTo, because animateTo uses them to decide whether to snap
         * straight to the target.
         */
        public FluidSpring setThresholds(float pos, float vel) { this.settleThreshold = pos; this.velocityThreshold = vel; return this; }
        public FluidSpring setSpringParams(float stiffness, float dampingRatio) { this.stiffness = stiffness; this.dampingRatio = dampingRatio; return this; }
        /**
         * Replaces both listeners; passing null for either one removes it.
         */
        public void setListener(OnUpdateListener updateListener, OnEndListener endListener) { this.updateListener = updateListener; this.endListener = endListener; }
        public float getValue() { return value; }
        public float getVelocity() { return velocity; }
        public float getTarget() { return target; }
        public boolean isRunning() { return running; }

        /**
         * Jumps immediately: stops any run, makes value and target equal with zero velocity, and
         * reports the value to the update listener but not to the end listener.
         */
        public void setValue(float v) {
            cancel();
            value = v;
            target = v;
            velocity = 0f;
            if (updateListener != null) updateListener.onUpdate(v);
        }

        /**
         * Lets a caller inject an initial velocity before animateTo; animateTo then sees the speed
         * and animates instead of snapping.
         */
        public void setVelocity(float vv) { velocity = vv; }

        /**
         * If the spring is already within both thresholds of the new target, it snaps there and
         * fires the end listener synchronously. If a run is in progress, only the target changes
         * and the current velocity carries over, so retargeting mid-motion stays continuous.
         * Otherwise a run starts on the calling thread's Choreographer, which needs a Looper
         * thread, normally the main thread.
         */
        public void animateTo(float t) {
            target = t;
            if (Math.abs(value - target) <= settleThreshold && Math.abs(velocity) <= velocityThreshold) {
                setValue(target);
                if (endListener != null) endListener.onEnd(value);
                return;
            }
            if (running) return;
            running = true;
            lastFrameNs = 0;
            Choreographer.getInstance().postFrameCallback(frameCallback);
        }

        /**
         * Stops a run in place without snapping to the target or calling any listener; value and
         * velocity keep their last values.
         */
        public void cancel() {
            if (!running) return;
            running = false;
            lastFrameNs = 0;
            Choreographer.getInstance().removeFrameCallback(frameCallback);
        }

        public interface OnUpdateListener { void onUpdate(float value); }
        public interface OnEndListener { void onEnd(float value); }
    }

    /**
     * Static entry points that attach press, drift and deform behaviour to a view through a Holder
     * stored as a view tag.
     */
    public static final class TouchFeedback {
        private TouchFeedback() {}

        /**
         * Presets chosen in attach: GLASS_CIRCLE and PRIMARY_BUTTON get a foreground light, and
         * only GLASS_CIRCLE can drift and deform.
         */
        public enum Profile {
            GLASS_CIRCLE, HERO_CARD, PRIMARY_BUTTON, ACTION_ROW
        }

        /**
         * Undoes attach: the Holder resets the view and unregisters itself, then the tag is
         * cleared. Does nothing when no Holder is stored.
         */
        public static void detach(View target) {
            if (target == null) return;
            Object feedback = target.getTag(TAG_TOUCH_FEEDBACK);
            if (feedback instanceof Holder) {
                ((Holder) feedback).release();
                target.setTag(TAG_TOUCH_FEEDBACK, null);
            }
        }

        /**
         * Same as the full overload with drift enabled.
         */
        public static SpotLightDrawable attach(View target, Profile profile, boolean dark, float cornerRadiusDp, boolean isCircle, boolean isCapsule) {
            return attach(target, profile, dark, cornerRadiusDp, isCircle, isCapsule, true);
        }

        /**
         * Replaces any earlier feedback on the view, derives per-profile parameters, and installs
         * a SpotLightDrawable as foreground when the profile needs one. It registers a Holder as
         * the view's touch listener, replacing any existing one, and as an attach-state listener.
         * Returns the drawable, or null when target is null or the profile has no light.
         */
        public static SpotLightDrawable attach(View target, Profile profile, boolean dark, float cornerRadiusDp, boolean isCircle, boolean isCapsule, boolean enableDrift) {
            if (target == null) return null;
            // Detaching first prevents two Holders from animating the same view properties.
            detach(target);

            float density = target.getResources().getDisplayMetrics().density;
            boolean hardwareMaterialSupported = ColorOsLivingFlowEngine.isHardwareMaterialSupported();

            boolean needsForeground = false;
            float maxIntensity = 0f, maxRadius = 0f;
            float pressedScale = 0.99f;
            // pressDamp stays 0 for every profile, so the press always runs at damping ratio 1 and
            // dips without bouncing.
            float pressRate = 0.25f, pressDamp = 0.0f;
            float maxDrift = 0f, maxDeform = 0f;
            float releaseRate = 0.45f, releaseDamp = 0.0f;
            ColorOsLivingFlowEngine.HapticKind hapticKind = ColorOsLivingFlowEngine.HapticKind.TICK;
            EdgeStyle edgeStyle = EdgeStyle.NONE;

            // A null profile makes this switch throw a NullPointerException.
            switch (profile) {
                case GLASS_CIRCLE:
                    needsForeground = true; maxIntensity = dark ? 0.24f : 0.28f; maxRadius = 76f;
                    edgeStyle = hardwareMaterialSupported ? EdgeStyle.NONE : EdgeStyle.CIRCLE;
                    // With enableDrift false, GLASS_CIRCLE keeps its light and press but loses
                    // both drift and deformation.
                    maxDrift = enableDrift ? 28f * density : 0f; maxDeform = enableDrift ? 0.04f : 0f;
                    // releaseDamp 0.24 becomes damping ratio 0.76, so the circle springs back with
                    // a visible overshoot; press response 0.27 gives stiffness ≈ 542.
                    pressedScale = 0.93f; pressRate = 0.27f; releaseRate = 0.50f; releaseDamp = 0.24f;
                    hapticKind = ColorOsLivingFlowEngine.HapticKind.TAP;
                    break;
                case PRIMARY_BUTTON:
                    needsForeground = true; maxIntensity = dark ? 0.18f : 0.20f; maxRadius = 96f;
                    edgeStyle = hardwareMaterialSupported ? EdgeStyle.NONE : EdgeStyle.CAPSULE;
                    pressedScale = 0.97f; pressRate = 0.27f; releaseRate = 0.48f; releaseDamp = 0.18f;
                    hapticKind = ColorOsLivingFlowEngine.HapticKind.TAP;
                    break;
                case HERO_CARD:
                    pressedScale = 0.985f; pressRate = 0.30f; releaseRate = 0.52f; releaseDamp = 0.12f;
                    // A null haptic kind means no haptic fires on press.
                    hapticKind = null;
                    break;
                // ACTION_ROW and any unlisted value share these settings.
                case ACTION_ROW: default:
                    pressedScale = 0.99f; pressRate = 0.25f; releaseRate = 0.45f; releaseDamp = 0.08f;
                    hapticKind = ColorOsLivingFlowEngine.HapticKind.TICK;
                    break;
            }

            SpotLightDrawable drawable = null;
            if (needsForeground) {
                // Radius values here are in dp; the drawable converts them with density.
                drawable = new SpotLightDrawable(dark, density, cornerRadiusDp, isCircle, isCapsule, maxIntensity, maxRadius, edgeStyle);
                int accent = DynamicThemeHelper.getAccent(target.getContext());
                if (profile == Profile.PRIMARY_BUTTON) drawable.setLightColor(Color.WHITE);
                else if (profile == Profile.GLASS_CIRCLE) drawable.setLightColor(blendColor(dark ? 0xFFEAF0FF : Color.WHITE, accent, dark ? 0.28f : 0.16f));
                target.setForeground(drawable);
            }

            // The Holder is tagged before the listeners are registered, so detach can always find
            // it and undo them.
            Holder holder = new Holder(target, drawable, pressedScale, pressRate, pressDamp, releaseRate, releaseDamp, maxDrift, maxDeform, hapticKind, density);
            target.setTag(TAG_TOUCH_FEEDBACK, holder);
            target.setOnTouchListener(holder);
            target.addOnAttachStateChangeListener(holder);
            return drawable;
        }

        /**
         * Linear per-channel mix on the 0..255 scale with an opaque result: fraction 0 gives base
         * and 1 gives accent. Example: base 255, accent 0, fraction 0.16 gives 214.
         */
        private static int blendColor(int base, int accent, float fraction) {
            float inv = 1f - fraction;
            return Color.rgb(Math.round(Color.red(base) * inv + Color.red(accent) * fraction), Math.round(Color.green(base) * inv + Color.green(accent) * fraction), Math.round(Color.blue(base) * inv + Color.blue(accent) * fraction));
        }

        /**
         * Per-view touch state: turns touch events into spring targets for press scale, drift and
         * deformation, and forwards positions to the spotlight.
         */
        private static final class Holder implements View.OnTouchListener, View.OnAttachStateChangeListener {
            private final View target;
            private final SpotLightDrawable spot;
            /**
             * deformRange is the drag distance, 72dp, over which deformation builds up.
             */
            private final float pressedScale, pressRate, pressDamp, releaseRate, releaseDamp, maxDrift, maxDeform, deformRange;
            private final ColorOsLivingFlowEngine.HapticKind hapticKind;

            /**
             * Press spring from touchPress, fromCoui(0.13, 0.18): stiffness ≈ 2336, ratio 0.82.
             * Its parameters are overwritten on every down and release.
             */
            private final FluidSpring scaleSpring = FluidSpring.touchPress();
            /**
             * Drift springs in pixels, settling within 0.15 px and below 1.5 px per second.
             */
            private final FluidSpring txSpring = FluidSpring.fromCoui(0.15f, 0.15f).setThresholds(0.15f, 1.50f);
            private final FluidSpring tySpring = FluidSpring.fromCoui(0.15f, 0.15f).setThresholds(0.15f, 1.50f);
            
            private final FluidSpring deformXSpring = FluidSpring.fromCoui(0.15f, 0.15f).setThresholds(0.0005f, 0.005f);
            private final FluidSpring deformYSpring = FluidSpring.fromCoui(0.15f, 0.15f).setThresholds(0.0005f, 0.005f);

            /**
             * Cached spring values: the view's scale on each axis is press × deform, so every
             * listener needs all three.
             */
            private float curPress = 1.0f;
            private float curDeformX = 1.0f;
            private float curDeformY = 1.0f;

            /**
             * Raw screen position of the down event. Drift uses raw coordinates because, unlike
             * getX and getY, they do not shift with the view's own translation and scale.
             */
            private float downRawX;
            private float downRawY;

            /**
             * Springs are seeded before their listeners are attached, so constructing a Holder
             * writes nothing to the view.
             */
            Holder(View target, SpotLightDrawable spot, float pressedScale, float pressRate, float pressDamp, float releaseRate, float releaseDamp, float maxDrift, float maxDeform, ColorOsLivingFlowEngine.HapticKind hapticKind, float density) {
                this.target = target;
                this.spot = spot;
                this.pressedScale = pressedScale;
                this.pressRate = pressRate;
                this.pressDamp = pressDamp;
                this.releaseRate = releaseRate;
                this.releaseDamp = releaseDamp;
                this.maxDrift = maxDrift;
                this.maxDeform = maxDeform;
                this.deformRange = 72f * density;
                this.hapticKind = hapticKind;

                scaleSpring.setValue(1.0f);
                txSpring.setValue(0f);
                tySpring.setValue(0f);
                deformXSpring.setValue(1.0f);
                deformYSpring.setValue(1.0f);

                scaleSpring.setListener((v) -> { curPress = v; applyScale(); }, null);
                deformXSpring.setListener((v) -> { curDeformX = v; applyScale(); }, null);
                deformYSpring.setListener((v) -> { curDeformY = v; applyScale(); }, null);
                txSpring.setListener((v) -> target.setTranslationX(v), null);
                tySpring.setListener((v) -> target.setTranslationY(v), null);
            }

            private void applyScale() {
                target.setScaleX(curPress * curDeformX);
                target.setScaleY(curPress * curDeformY);
            }

            @Override
            public boolean onTouch(View touchedView, MotionEvent event) {
                int action = event.getActionMasked();
                // Remember the last raw touch point on the view.
                if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
                    touchedView.setTag(TAG_TOUCH_POINT, new float[]{event.getRawX(), event.getRawY()});
                }
                // A disabled view records the touch point but gets no animation; returning false
                // still lets the view's own handling see the event.
                if (!touchedView.isEnabled()) return false;
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        downRawX = event.getRawX();
                        downRawY = event.getRawY();
                        // The pivot is centred so the press shrinks the view toward its middle;
                        // this is skipped before layout.
                        if (touchedView.getWidth() > 0 && touchedView.getHeight() > 0) {
                            touchedView.setPivotX(touchedView.getWidth() * 0.5f);
                            touchedView.setPivotY(touchedView.getHeight() * 0.5f);
                        }
                        // Applies the profile's press parameters each time, since release switches
                        // the same spring to release parameters.
                        scaleSpring.setCouiParams(pressRate, pressDamp).animateTo(pressedScale);
                        // Only re-tunes the drift springs; they begin moving on the first MOVE.
                        if (maxDrift > 0) { txSpring.setCouiParams(0.15f, 0.15f); tySpring.setCouiParams(0.15f, 0.15f); }
                        // Sends any deformation left from an earlier gesture back to rest.
                        if (maxDeform > 0) { deformXSpring.setCouiParams(0.15f, 0.15f).animateTo(1.0f); deformYSpring.setCouiParams(0.15f, 0.15f).animateTo(1.0f); }
                        // The spotlight takes view-local coordinates, matching the drawable's
                        // bounds.
                        if (spot != null) spot.onPress(event.getX(), event.getY());
                        if (hapticKind != null) ColorOsLivingFlowEngine.performHaptic(touchedView, hapticKind);
                        break;
                    case MotionEvent.ACTION_MOVE: {
                        // Offset from the down point in screen pixels.
                        float rawDx = event.getRawX() - downRawX;
                        float rawDy = event.getRawY() - downRawY;

                        if (maxDrift > 0) {
                            // After 4px of movement on either axis the parent is asked not to
                            // intercept, so a scrolling container does not take the drag while the
                            // view drifts.
                            if ((Math.abs(rawDx) > 4f || Math.abs(rawDy) > 4f) && touchedView.getParent() != null) {
                                touchedView.getParent().requestDisallowInterceptTouchEvent(true);
                            }
                            // Drift stays below maxDrift; at 28dp and density 3 (84px), a 100px
                            // drag gives ≈ 4.7px.
                            txSpring.animateTo(FluidSpring.couiRubberBand(rawDx, 0.05f, maxDrift));
                            tySpring.animateTo(FluidSpring.couiRubberBand(rawDy, 0.05f, maxDrift));
                        }

                        if (maxDeform > 0) {
                            float absDx = Math.abs(rawDx);
                            float absDy = Math.abs(rawDy);
                            float totalAbs = absDx + absDy;
                            // Under 2px of combined motion the deform targets are left as they
                            // are.
                            if (totalAbs > 2f) {
                                // Same area-preserving log blend as
                                // NavBarElasticController.onMove, with stretch up to 1 +
                                // maxDeform. For a purely horizontal drag with normX 0.5 and
                                // maxDeform 0.04, x scales to 1.02 and y to 1/1.02 ≈ 0.980.
                                float normX = FluidSpring.couiRubberBand(absDx, 0.55f, deformRange) / deformRange;
                                float normY = FluidSpring.couiRubberBand(absDy, 0.55f, deformRange) / deformRange;
                                float scaleX = 1.0f + normX * maxDeform;
                                float scaleY = 1.0f + normY * maxDeform;
                                float invScaleX = 1.0f / scaleX;
                                float invScaleY = 1.0f / scaleY;
                                float ratioX = absDx / totalAbs;
                                float ratioY = 1.0f - ratioX;
                                deformXSpring.animateTo((float) Math.exp(ratioX * Math.log(scaleX) + ratioY * Math.log(invScaleY)));
                                deformYSpring.animateTo((float) Math.exp(ratioX * Math.log(invScaleX) + ratioY * Math.log(scaleY)));
                            }
                        }

                        // The light follows the finger; onMove redraws only while the glow is
                        // visible.
                        if (spot != null) spot.onMove(event.getX(), event.getY());
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // CANCEL shares the UP handling so an intercepted gesture still springs
                        // back. The drift and deform return uses stiffness ≈ 158 with ratio 0.78.
                        scaleSpring.setCouiParams(releaseRate, releaseDamp).animateTo(1.0f);
                        if (maxDrift > 0) { txSpring.setCouiParams(0.50f, 0.22f).animateTo(0f); tySpring.setCouiParams(0.50f, 0.22f).animateTo(0f); }
                        if (maxDeform > 0) { deformXSpring.setCouiParams(0.50f, 0.22f).animateTo(1.0f); deformYSpring.setCouiParams(0.50f, 0.22f).animateTo(1.0f); }
                        if (spot != null) spot.onRelease();
                        break;
                }
                return false;
            }

            /**
             * Full teardown used by detach. It stops the springs and resets the transform, and
             * removes the foreground only if it is still this spotlight. Then it unregisters both
             * listeners.
             */
            void release() {
                scaleSpring.cancel(); txSpring.cancel(); tySpring.cancel();
                deformXSpring.cancel(); deformYSpring.cancel();
                curPress = 1.0f; curDeformX = 1.0f; curDeformY = 1.0f;
                if (spot != null) {
                    spot.cancel();
                    if (target.getForeground() == spot) target.setForeground(null);
                }
                target.setOnTouchListener(null);
                target.removeOnAttachStateChangeListener(this);
                target.setScaleX(1.0f); target.setScaleY(1.0f);
                target.setTranslationX(0f); target.setTranslationY(0f);
            }

            @Override public void onViewAttachedToWindow(View v) {}
            /**
             * Stops every spring so no frame callbacks run for a detached view. The transform
             * stays as it was and the Holder remains attached, so touch handling resumes on
             * reattach.
             */
            @Override public void onViewDetachedFromWindow(View v) {
                scaleSpring.cancel(); txSpring.cancel(); tySpring.cancel();
                deformXSpring.cancel(); deformYSpring.cancel();
                if (spot != null) spot.cancel();
            }
        }
    }

    /**
     * Per-pixel rim. A rounded-box signed distance d, negative inside, gives an anti-aliased shape
     * mask and two inward bands, near and far, with reach from u_nearFar. distance_near measures,
     * folded to at most w + h, how far the pixel's projection onto the box edge lies from a
     * reference point. The near band fades out as that distance grows, and the far band fades
     * toward the opposite side. A constant rim is added, the sum is scaled by the press boost, and
     * a bevel adds colourless alpha in the outermost 0.85dp.
     */
    private static final String AGSL_EDGE_GLOW =
            "uniform float4 u_sizeRadius;\n" +
                    "uniform float4 u_nearFar;\n" +
                    "uniform float4 u_fade;\n" +
                    "uniform float4 u_alphaPower;\n" +
                    "uniform float4 u_angleBoost;\n" +
                    "float rBoxSdf(float2 p, float2 b, float r) {\n" +
                    "    float rr = min(r, min(b.x, b.y));\n" +
                    "    float2 q = abs(p) - b + float2(rr);\n" +
                    "    return min(max(q.x, q.y), 0.0) + length(max(q, 0.0)) - rr;\n" +
                    "}\n" +
                    "half4 main(float2 fragCoord) {\n" +
                    "    float w = u_sizeRadius.x;\n" +
                    "    float h = u_sizeRadius.y;\n" +
                    "    float2 halfSize = float2(w, h) * 0.5;\n" +
                    "    if (halfSize.x <= 1.0 || halfSize.y <= 1.0) { return half4(0.0); }\n" +
                    "    float2 pos = float2(fragCoord.x, h - fragCoord.y) - halfSize;\n" +
                    "    float d = rBoxSdf(pos, halfSize, u_sizeRadius.z);\n" +
                    "    float shape = 1.0 - smoothstep(-1.0, 1.0, d);\n" +
                    "    if (shape < 0.001) { return half4(0.0); }\n" +
                    "    float nMax = max(0.5, u_nearFar.y);\n" +
                    "    float fMax = max(0.5, u_nearFar.w);\n" +
                    "    float maxReach = max(nMax, fMax) + 1.5;\n" +
                    "    if (d < -maxReach) { return half4(0.0); }\n" +
                    "    float nMin = min(nMax - 0.1, u_nearFar.x);\n" +
                    "    float fMin = min(fMax - 0.1, u_nearFar.z);\n" +
                    "    float distanceAll = (halfSize.x + halfSize.y) * 2.0;\n" +
                    "    float ratio = mod(u_angleBoost.x + halfSize.x / distanceAll * 0.5 + 0.5, 1.0);\n" +
                    "    float2 safePos = (abs(pos.x) + abs(pos.y) < 0.001) ? float2(1.0, 0.0) : pos;\n" +
                    "    float2 dir_pos = normalize(safePos);\n" +
                    "    float2 dirAbs_pos = abs(dir_pos);\n" +
                    "    float2 pos_n = min(dirAbs_pos * halfSize.yx / max(float2(0.001), dirAbs_pos.yx), halfSize) * sign(dir_pos);\n" +
                    "    float2 halfSize_sym = float2(-halfSize.y, halfSize.x);\n" +
                    "    float flag = mix(-1.0, 1.0, step(ratio, 0.5)) * dot(halfSize_sym, pos_n);\n" +
                    "    float dis_point = distanceAll * min(ratio, 1.0 - ratio) * 2.0;\n" +
                    "    float dis_pos = abs(pos_n.x - halfSize.x) + abs(pos_n.y - halfSize.y);\n" +
                    "    float distance_near = mix(dis_point + dis_pos, abs(dis_point - dis_pos), step(0.0, flag));\n" +
                    "    distance_near = min(2.0 * distanceAll - distance_near, distance_near);\n" +
                    "    float nLo = u_fade.x * distanceAll;\n" +
                    "    float nHi = max(nLo + 1.0, u_fade.y * distanceAll);\n" +
                    "    float fLo = u_fade.z * distanceAll;\n" +
                    "    float fHi = max(fLo + 1.0, u_fade.w * distanceAll);\n" +
                    "    float lineNearAlpha = u_alphaPower.x * (1.0 - smoothstep(nLo, nHi, distance_near));\n" +
                    "    float lineFarAlpha = u_alphaPower.y * (1.0 - smoothstep(fLo, fHi, distanceAll - distance_near));\n" +
                    "    float nBand = smoothstep(-nMax, -nMin, d);\n" +
                    "    float fBand = smoothstep(-fMax, -fMin, d);\n" +
                    "    float lineNearSdf = pow(nBand, 2.8) * 0.78 + 0.22 * nBand;\n" +
                    "    float lineFarSdf = pow(fBand, 2.8) * 0.78 + 0.22 * fBand;\n" +
                    "    float continuousRim = u_alphaPower.z * lineFarSdf;\n" +
                    "    float whiteAlpha = clamp((lineNearAlpha * lineNearSdf + lineFarAlpha * lineFarSdf + continuousRim) * u_angleBoost.y, 0.0, 1.0);\n" +
                    "    float rimOut = whiteAlpha * shape;\n" +
                    "    float bevelOut = 0.0;\n" +
                    "    if (u_angleBoost.z > 0.001) {\n" +
                    "        float outerBand = smoothstep(-0.85 * u_sizeRadius.w, 0.0, d);\n" +
                    "        bevelOut = u_angleBoost.z * outerBand * (1.0 - rimOut) * shape;\n" +
                    "    }\n" +
                    "    return half4(rimOut, rimOut, rimOut, clamp(rimOut + bevelOut, 0.0, 1.0));\n" +
                    "}\n";

    /**
     * Lights each pixel within the radius by (ambient + diffuse × L.z) × att² × 1.45 × intensity.
     * L.z equals lightH / √(dist² + lightH²), which is 1 under the touch point and 0.707 at dist =
     * lightH; att falls smoothly to 0 at the radius. At the centre with the defaults this is 1.305
     * × intensity, or 0.287 at intensity 0.22. Hash noise of ±ditherN/255 breaks up banding, and
     * the output is premultiplied.
     */
    private static final String AGSL_SPOTLIGHT =
            "uniform vec4 u_lightPosAndHeight;\n" +
                    "uniform vec4 u_lightColorAndAmbient;\n" +
                    "uniform vec4 u_lightingParams;\n" +
                    "uniform vec2 resolution;\n" +
                    "float dither(vec2 coord, float ditherN) {\n" +
                    "    float n1 = fract(sin(dot(coord, vec2(12.9898, 78.233))) * 43758.5453);\n" +
                    "    float n2 = fract(sin(dot(coord + vec2(1.0), vec2(12.9898, 78.233))) * 43758.5453);\n" +
                    "    return (n1 + n2 - 1.0) * ditherN / 255.0;\n" +
                    "}\n" +
                    "half4 main(float2 fragCoord) {\n" +
                    "    float2 lightP = u_lightPosAndHeight.xy;\n" +
                    "    float radius = max(1.0, u_lightPosAndHeight.z);\n" +
                    "    float intensity = u_lightPosAndHeight.w;\n" +
                    "    if (intensity <= 0.002) { return half4(0.0); }\n" +
                    "    vec2 delta = fragCoord - lightP;\n" +
                    "    float dist2d = length(delta);\n" +
                    "    if (dist2d >= radius) { return half4(0.0); }\n" +
                    "    vec3 lightCol = u_lightColorAndAmbient.rgb;\n" +
                    "    float ambientStr = u_lightColorAndAmbient.w;\n" +
                    "    float diffuseStr = u_lightingParams.x;\n" +
                    "    float lightH = u_lightingParams.y;\n" +
                    "    float ditherN = u_lightingParams.w;\n" +
                    "    vec3 L = normalize(vec3(delta, lightH));\n" +
                    "    float diff = max(L.z, 0.0);\n" +
                    "    float att = smoothstep(1.0, 0.0, dist2d / radius);\n" +
                    "    float glow = clamp((ambientStr + diffuseStr * diff) * att * att * 1.45 * intensity, 0.0, 1.0);\n" +
                    "    glow = clamp(glow + dither(fragCoord, ditherN), 0.0, 1.0);\n" +
                    "    return half4(lightCol * glow, glow);\n" +
                    "}\n";
}
