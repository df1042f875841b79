/*
 * Renders a fixed mock of a lock screen so the FluidCloud settings can be judged before they are
 * applied. The mock has a diagonal gradient backdrop with three glow circles, a wide rounded card
 * with sample artwork, text bars and a pause glyph, and a centred capsule with a green dot and a
 * bar. updateParams clamps and stores each setting through ConfigStore and then requests a redraw.
 * onDraw reads those fields, and while fcEnabled is false it falls back to fixed defaults.
 * onSizeChanged must run with a positive size before the backdrop gradient exists. All drawing
 * shares one fill Paint and one stroke Paint, so steps that set a shader or dither clear it again.
 */
package io.github.melvovio.c17fpoverlap;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * Static preview mock for FluidCloud.
 * Draws a gradient backdrop with glow spots, a frosted island card and a frosted capsule,
 * each with optional masks and bottom brightening.
 */
public class FluidCloudPreviewView extends View {

    /**
     * Shared fill paint. Its colour, alpha and shader carry over from one drawing step to the
     * next, so each step sets what it needs before drawing.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bgRect = new RectF();
    private final RectF islandRect = new RectF();
    private final RectF capsuleRect = new RectF();
    /**
     * Scratch rectangle that is reused in turn for the artwork tile, the two text bars, the
     * capsule dot and the capsule bar. Several of these placements read the previous values, so
     * the order of steps in onDraw matters.
     */
    private final RectF subRect = new RectF();
    private final Path clipPath = new Path();
    /**
     * Scratch clip paths. drawBottomBrightening rebuilds whichever one it is passed, so their
     * contents only hold within a single drawing step.
     */
    private final Path islandClip = new Path();
    private final Path capsuleClip = new Path();
    /**
     * Stays null until onSizeChanged sees a positive size. Until then the backdrop is filled with
     * the paint's current colour instead of the gradient.
     */
    private Shader bgShader;

    /**
     * These defaults are shown until updateParams is first called. Most of the ints are
     * percentages that ConfigStore clamps.
     */
    private boolean fcEnabled = true;
    private int fcOpacity = 100;
    private int fcIslandOpacity = 45;
    private int fcBlur = 100;
    private int fcBottomGlow = 0;
    private int fcBottomGlowChroma = 0;
    private int fcSingleGlow = 0;
    private int fcSingleGlowChroma = 0;
    private boolean fcColorEnabled = false;
    private int fcColor = 0;
    private boolean fcCustomMaskEnabled = false;
    private int fcCustomMaskColor = 0;
    private boolean fcCustomGlowEnabled = false;
    private int fcCustomGlowColor = 0;
    private boolean fcRemoveIslandMask = true;
    private boolean fcMatchCard = true;
    private boolean fcMaskFollowMedia = false;
    private int fcMaskBrightness = 35;
    private int fcMaskChroma = 70;
    private int fcMaskStrength = 100;
    private boolean fcNonMediaMaskEnabled = false;
    private int fcNonMediaMaskColor = 0xFF4FC3F7;
    private int fcNonMediaMaskOpacity = 100;
    private int fcNonMediaFollowMaskOpacity = 100;
    /**
     * Start, end and mid positions of the mask gradient. updateParams normalizes the three
     * together, so none of them is set on its own.
     */
    private int fcMaskGradStart = 0;
    private int fcMaskGradEnd = 80;
    private int fcMaskGradMid = 50;
    private int fcMaskGradStrength = 100;

    public FluidCloudPreviewView(Context context) {
        super(context);
    }

    public FluidCloudPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FluidCloudPreviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The desired height is 148dp; for example, at a density of 2.75 that is round(407.0) =
        // 407 px. EXACTLY uses the given size, AT_MOST caps 148dp at the given size, and
        // UNSPECIFIED takes 148dp.
        float density = getResources().getDisplayMetrics().density;
        int desiredHeight = Math.round(148 * density);
        int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int height;
        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            height = Math.min(desiredHeight, heightSize);
        } else {
            height = desiredHeight;
        }
        // The measured height is kept at least 1 px even when a zero height is offered.
        setMeasuredDimension(width, Math.max(1, height));
    }

    public void updateParams(boolean enabled, int opacity, int islandOpacity, int blur,
            int glow, int glowChroma, int singleGlow, int singleGlowChroma,
            boolean colorEnabled, int color,
            boolean customMaskEnabled, int customMaskColor,
            boolean customGlowEnabled, int customGlowColor,
            boolean removeIslandMask,
            boolean matchCard,
            boolean maskFollowMedia,
            int maskBrightness,
            int maskChroma,
            int maskStrength,
            boolean nonMediaMaskEnabled,
            int nonMediaMaskColor,
            int nonMediaMaskOpacity,
            int nonMediaFollowMaskOpacity,
            int maskGradStart,
            int maskGradEnd,
            int maskGradMid,
            int maskGradStrength) {
        fcEnabled = enabled;
        // Opacities, glow values and mask percentages are clamped here. The custom colours are
        // stored unchanged, and the non-media mask colour goes through normalizePickerColor.
        fcOpacity = ConfigStore.clampOpacity(opacity);
        fcIslandOpacity = ConfigStore.clampOpacity(islandOpacity);
        fcBlur = ConfigStore.clampBlur(blur);
        fcBottomGlow = ConfigStore.clampBottomGlow(glow);
        fcBottomGlowChroma = ConfigStore.clampBottomGlowChroma(glowChroma);
        fcSingleGlow = ConfigStore.clampBottomGlow(singleGlow);
        fcSingleGlowChroma = ConfigStore.clampBottomGlowChroma(singleGlowChroma);
        fcColorEnabled = colorEnabled;
        fcColor = color;
        fcCustomMaskEnabled = customMaskEnabled;
        fcCustomMaskColor = customMaskColor;
        fcCustomGlowEnabled = customGlowEnabled;
        fcCustomGlowColor = customGlowColor;
        fcRemoveIslandMask = removeIslandMask;
        fcMatchCard = matchCard;
        fcMaskFollowMedia = maskFollowMedia;
        fcMaskBrightness = ConfigStore.clampMaskPercent(maskBrightness);
        fcMaskChroma = ConfigStore.clampMaskPercent(maskChroma);
        fcMaskStrength = ConfigStore.clampMaskStrength(maskStrength);
        fcNonMediaMaskEnabled = nonMediaMaskEnabled;
        fcNonMediaMaskColor = ConfigStore.normalizePickerColor(nonMediaMaskColor);
        fcNonMediaMaskOpacity = ConfigStore.clampMaskStrength(nonMediaMaskOpacity);
        fcNonMediaFollowMaskOpacity = ConfigStore.clampMaskStrength(nonMediaFollowMaskOpacity);
        // The result array is read in the order start, end, mid.
        int[] previewGrad = ConfigStore.normalizeGradientPct(maskGradStart, maskGradEnd, maskGradMid);
        fcMaskGradStart = previewGrad[0];
        fcMaskGradEnd = previewGrad[1];
        fcMaskGradMid = previewGrad[2];
        fcMaskGradStrength = ConfigStore.clampMaskStrength(maskGradStrength);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The gradient is rebuilt only for positive sizes, so a collapse to zero keeps the
        // previous shader. It runs diagonally from the top-left to the bottom-right corner, with
        // its middle stop at 55%.
        if (w > 0 && h > 0) {
            bgShader = new LinearGradient(
                    0f, 0f, w, h,
                    new int[]{0xFF235CFF, 0xFF5D5CE6, 0xFFE26BA5},
                    new float[]{0f, 0.55f, 1f},
                    Shader.TileMode.CLAMP);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) return;

        float density = getResources().getDisplayMetrics().density;
        float radiusBg = 16 * density;

        bgRect.set(0, 0, w, h);
        clipPath.reset();
        clipPath.addRoundRect(bgRect, radiusBg, radiusBg, Path.Direction.CW);

        // This outer save and clip are paired with the final restore, so every later layer is
        // rounded to the backdrop's 16dp corners.
        canvas.save();
        canvas.clipPath(clipPath);

        paint.setShader(bgShader);
        paint.setStyle(Paint.Style.FILL);
        // The alpha is forced to opaque because the paint may still carry alpha from the last
        // colour it was given, which would fade the gradient.
        paint.setAlpha(255);
        canvas.drawRect(bgRect, paint);
        paint.setShader(null);

        // For example, with fcBlur at 100 the scale is 1, glowAlpha is 140 and the first two
        // circles get radii of 0.24h and 0.29h. With fcBlur at 0 the alpha is 170. The 55..200
        // clamp bounds very large blur values.
        float blurScale = fcEnabled ? fcBlur / 100f : 1f;
        int glowAlpha = Math.max(55, Math.min(200, Math.round(170f - 30f * blurScale)));
        paint.setColor(Color.argb(glowAlpha, 255, 226, 130));
        canvas.drawCircle(w * 0.18f, h * 0.28f, h * (0.20f + 0.04f * blurScale), paint);
        paint.setColor(Color.argb(glowAlpha, 90, 232, 255));
        canvas.drawCircle(w * 0.78f, h * 0.62f, h * (0.24f + 0.05f * blurScale), paint);
        paint.setColor(Color.argb(Math.round(glowAlpha * 0.7f), 255, 140, 200));
        canvas.drawCircle(w * 0.48f, h * 0.45f, h * 0.16f, paint);

        // While disabled, every factor falls back to full strength, the gradient to 0/80/50 and
        // the bottom glows to 0.
        float cloudAlpha = fcEnabled ? fcOpacity / 100f : 1f;
        float islandAlpha = fcEnabled ? fcIslandOpacity / 100f : 1f;
        float gradStrength = fcEnabled ? fcMaskGradStrength / 100f : 1f;
        int previewGradStart = fcEnabled ? fcMaskGradStart : 0;
        int previewGradEnd = fcEnabled ? fcMaskGradEnd : 80;
        int previewGradMid = fcEnabled ? fcMaskGradMid : 50;
        float mediaMaskStrength = (fcEnabled ? fcMaskStrength / 100f : 1f) * gradStrength;
        int islandBottomGlow = fcEnabled ? fcBottomGlow : 0;
        int islandBottomChroma = fcEnabled ? fcBottomGlowChroma : 0;
        int capsuleBottomGlow = fcEnabled ? fcSingleGlow : 0;
        int capsuleBottomChroma = fcEnabled ? fcSingleGlowChroma : 0;
        // The non-media mask takes precedence, so the custom card colour only applies when that
        // mask is off.
        boolean showNonMedia = fcEnabled && fcNonMediaMaskEnabled;
        boolean customSageActive = !showNonMedia && fcEnabled && fcColorEnabled;
        int cardBg = customSageActive ? fcColor : 0xFF1A1C22;
        if (customSageActive) {
            // The custom colour's own alpha is applied through ConfigStore.colorAlphaScale,
            // because only its RGB parts are used below.
            cloudAlpha *= ConfigStore.colorAlphaScale(cardBg);
        }
        int ar = Color.red(cardBg);
        int ag = Color.green(cardBg);
        int ab = Color.blue(cardBg);

        float pad = 14 * density;
        float islandH = h * 0.48f;
        float islandTop = 12f * density;
        // The island spans 48% of the view height, starting 12dp from the top with 14dp of side
        // padding. It is always drawn in the fixed dark colour with islandAlpha, and the custom
        // colour does not apply to it.
        islandRect.set(pad, islandTop, w - pad, islandTop + islandH);
        drawFrostedCard(canvas, islandRect, radiusBg, 0x1A, 0x1C, 0x22, islandAlpha, blurScale);

        // When disabled, the default mask is always shown. Otherwise it is shown only if the
        // island mask is kept and the combined strength is not effectively zero.
        if (!fcEnabled || (!fcRemoveIslandMask && mediaMaskStrength > 0.001f)) {
            boolean islandFollowMedia = fcEnabled && fcMaskFollowMedia;
            // For example, a mask strength of 100 and a gradient strength of 50 give 0.5, so the
            // alpha is round(97.5) = 98, or round(102.5) = 103 when following media. The alpha is
            // capped at 245.
            int islandMaskAlpha = fcEnabled
                    ? Math.min(245, Math.round((islandFollowMedia ? 205f : 195f) * mediaMaskStrength))
                    : 210;
            // 0xFFE9546B is the sample artwork color of the mock media card.
            int islandTint = islandFollowMedia
                    ? computePreviewMaskRgb(0xFFE9546B, fcMaskBrightness, fcMaskChroma) : 0;
            // A tint of 0 gives a black mask.
            ConfigStore.SmoothGradientSpec maskGrad = ConfigStore.buildSmoothGradient(
                    islandTint, islandMaskAlpha, previewGradStart, previewGradEnd, previewGradMid);
            islandClip.reset();
            islandClip.addRoundRect(islandRect, radiusBg, radiusBg, Path.Direction.CW);
            canvas.save();
            // The rectangle fill is clipped to the rounded island so that the mask does not spill
            // past its corners.
            canvas.clipPath(islandClip);
            Shader maskShader = new LinearGradient(0, islandRect.top, 0, islandRect.bottom,
                    maskGrad.colors, maskGrad.positions, Shader.TileMode.CLAMP);
            // Dither is enabled only for the gradient and is turned off afterwards so that later
            // solid fills do not use it.
            paint.setDither(true);
            paint.setShader(maskShader);
            canvas.drawRect(islandRect, paint);
            paint.setShader(null);
            paint.setDither(false);
            canvas.restore();
        }

        // This runs even at a glow of 0, because drawBottomBrightening has base alphas of 28 and
        // 56. The result is a faint highlight tinted toward the artwork colour.
        drawBottomBrightening(canvas, islandRect, islandClip, radiusBg, islandBottomGlow, islandBottomChroma, 0xFFE9546B);

        // The artwork tile is a square whose side is the island height minus 18dp. The title bar
        // starts 10dp right of the tile's right edge.
        float subH = islandH - 18f * density;
        float subPad = 10f * density;
        float ty = islandTop + 9f * density;
        subRect.set(pad + subPad, ty, pad + subPad + subH, ty + subH);
        paint.setColor(0xFFE9546B);
        canvas.drawRoundRect(subRect, 9f * density, 9f * density, paint);
        paint.setColor(0xF0FFFFFF);
        subRect.set(subRect.right + subPad, islandTop + pad, subRect.right + subPad + 104 * density, islandTop + pad + 7 * density);
        canvas.drawRoundRect(subRect, 3.5f * density, 3.5f * density, paint);
        paint.setColor(0x9EFFFFFF);
        // This must follow the title bar, because it reuses that bar's left edge.
        subRect.set(subRect.left, islandTop + pad + 13 * density, subRect.left + 68 * density, islandTop + pad + 13 * density + 5 * density);
        canvas.drawRoundRect(subRect, 2.5f * density, 2.5f * density, paint);

        // Pause glyph: a translucent circle 22dp in from the island's right edge and vertically
        // centred, holding two bars that run from 3.5dp to 1dp on either side of the centre.
        float orbR = 11f * density;
        float orbCx = islandRect.right - 22f * density;
        float orbCy = islandRect.centerY();
        paint.setColor(0x40FFFFFF);
        canvas.drawCircle(orbCx, orbCy, orbR, paint);
        paint.setColor(0xF0FFFFFF);
        float barH = 9f * density;
        float barTop = orbCy - barH / 2f;
        float barBottom = orbCy + barH / 2f;
        float barPadX = density;
        canvas.drawRoundRect(orbCx - 3.5f * density, barTop, orbCx - barPadX, barBottom, barPadX, barPadX, paint);
        canvas.drawRoundRect(orbCx + barPadX, barTop, orbCx + 3.5f * density, barBottom, barPadX, barPadX, paint);

        // The capsule is at most 168dp wide, or the padded width if that is narrower. It is
        // centred horizontally and sits 12dp above the bottom. Its radius of half the height makes
        // it a pill.
        float capsuleW = Math.min(w - pad * 2f, 168f * density);
        float capsuleH = 34f * density;
        float capsuleLeft = (w - capsuleW) / 2f;
        float capsuleTop = h - islandTop - capsuleH;
        capsuleRect.set(capsuleLeft, capsuleTop, capsuleLeft + capsuleW, capsuleTop + capsuleH);
        float capsuleRadius = capsuleH / 2f;

        // Unlike the island, the capsule uses the card colour and cloudAlpha.
        drawFrostedCard(canvas, capsuleRect, capsuleRadius, ar, ag, ab, cloudAlpha, blurScale);

        // The follow opacity applies while the non-media mask is shown; otherwise the non-media
        // mask opacity is used.
        int capsuleMaskOpacity = showNonMedia ? fcNonMediaFollowMaskOpacity : fcNonMediaMaskOpacity;
        float capsuleMaskAlpha = fcEnabled ? capsuleMaskOpacity / 100f * gradStrength : 1f;
        // While disabled, the capsule is always masked in black at alpha 115. While enabled,
        // matchCard or a near-zero alpha skips the mask.
        boolean singleNoMask = fcEnabled && (fcMatchCard || capsuleMaskAlpha <= 0.001f);
        if (!singleNoMask) {
            boolean singleCustomMask = !showNonMedia && fcEnabled && fcCustomMaskEnabled;
            float singleMaskFade = singleCustomMask ? ConfigStore.colorAlphaScale(fcCustomMaskColor) : 1f;
            // For example, a mask alpha of 1 and a fade of 1 give 115. The result is capped at
            // 235.
            int singleMaskAlpha = fcEnabled ? Math.min(235, Math.round(115f * capsuleMaskAlpha * singleMaskFade)) : 115;
            // The custom mask colour's alpha is dropped here because it already acts through
            // singleMaskFade.
            int singleMaskTint = showNonMedia
                    ? computePreviewMaskRgb(0xFFE9546B, fcMaskBrightness, fcMaskChroma)
                    : singleCustomMask ? (fcCustomMaskColor & 0xFFFFFF) : 0x000000;
            // This skips the work when the alpha rounds down to 0.
            if (singleMaskAlpha > 0) {
                ConfigStore.SmoothGradientSpec singleGrad = ConfigStore.buildSmoothGradient(
                        singleMaskTint, singleMaskAlpha, previewGradStart, previewGradEnd, previewGradMid);
                capsuleClip.reset();
                capsuleClip.addRoundRect(capsuleRect, capsuleRadius, capsuleRadius, Path.Direction.CW);
                canvas.save();
                canvas.clipPath(capsuleClip);
                Shader maskShader = new LinearGradient(0, capsuleRect.top, 0, capsuleRect.bottom,
                        singleGrad.colors, singleGrad.positions, Shader.TileMode.CLAMP);
                paint.setStyle(Paint.Style.FILL);
                paint.setDither(true);
                paint.setShader(maskShader);
                canvas.drawRect(capsuleRect, paint);
                paint.setShader(null);
                paint.setDither(false);
                canvas.restore();
            }
        }

        // A white base disables tinting in drawBottomBrightening. Only a custom glow passes its
        // colour's alpha scale as the fade and asks for the stronger clear tint.
        boolean singleCustomGlow = !showNonMedia && fcEnabled && fcCustomGlowEnabled;
        int singleGlowRgb = showNonMedia ? 0xE9546B
                : singleCustomGlow ? (fcCustomGlowColor & 0xFFFFFF) : 0xFFFFFF;
        float singleGlowFade = singleCustomGlow ? ConfigStore.colorAlphaScale(fcCustomGlowColor) : 1f;
        drawBottomBrightening(canvas, capsuleRect, capsuleClip, capsuleRadius,
                capsuleBottomGlow, capsuleBottomChroma, singleGlowRgb, singleGlowFade, singleCustomGlow);

        // An 18dp green dot sits 8dp inside the capsule's left edge. A 6dp bar runs from 8dp right
        // of the dot to the capsule's right edge minus the padding.
        float trackH = 18f * density;
        subRect.set(capsuleRect.left + 8f * density, capsuleRect.centerY() - trackH / 2f,
                capsuleRect.left + 8f * density + trackH, capsuleRect.centerY() + trackH / 2f);
        paint.setColor(0xFF38D49C);
        canvas.drawRoundRect(subRect, trackH / 2f, trackH / 2f, paint);
        paint.setColor(0xEBFFFFFF);
        barH = 6f * density;
        subRect.set(subRect.right + 8f * density, capsuleRect.centerY() - barH / 2f,
                capsuleRect.right - pad, capsuleRect.centerY() + barH / 2f);
        canvas.drawRoundRect(subRect, barH / 2f, barH / 2f, paint);

        // Ends the backdrop clip opened at the start of onDraw.
        canvas.restore();
    }

    /**
     * Draws three layers in order: a white haze, the colour fill and a thin outline. The haze
     * alpha is 14 + min(3, blur)*14, so a blur of 1 gives 28 and a blur of 3 or more gives 56. The
     * fill alpha is alpha*235 clamped to 0..235; for example, 0.45 gives round(105.75) = 106. The
     * outline width is reset to 1.1dp on every call, because drawBottomBrightening leaves the
     * stroke paint at 2dp.
     */
    private void drawFrostedCard(Canvas canvas, RectF rect, float radius, int r, int g, int b,
            float alpha, float blur) {
        int tintAlpha = Math.round(14 + Math.min(3f, blur) * 14f);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(tintAlpha, 255, 255, 255));
        canvas.drawRoundRect(rect, radius, radius, paint);

        int fillAlpha = Math.max(0, Math.min(235, Math.round(alpha * 235f)));
        paint.setColor(Color.argb(fillAlpha, r, g, b));
        canvas.drawRoundRect(rect, radius, radius, paint);

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(1.1f * getResources().getDisplayMetrics().density);
        strokePaint.setColor(0x4DFFFFFF);
        canvas.drawRoundRect(rect, radius, radius, strokePaint);
    }

    /**
     * Rounds to the nearest integer and clamps to the 0..255 colour channel range.
     */
    static int clampByte(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }

    /**
     * Alpha of the top highlight for a glow of 0..1, scaled by alphaMul: 28 at no glow, up to 126.
     */
    static int glowTopAlpha(float glow, float alphaMul) {
        return clampByte(alphaMul * (28f + (float) Math.pow(glow, 0.8) * 98f));
    }

    /**
     * The highlight colour (opaque RGB): white, moved toward baseRgb unless baseRgb is white.
     * tintMix moves the colour from white (0) toward the base colour (1). For example, with the
     * normal mix at a chroma of 0 (0.22), a red channel of 233 becomes round(250.16) = 250.
     */
    static int glowTint(int baseRgb, float chroma, boolean preferClearTint) {
        if ((baseRgb & 0xFFFFFF) == 0xFFFFFF) return 0xFFFFFFFF;
        float tintMix;
        if (preferClearTint) {
            tintMix = 0.68f + (float) Math.pow(chroma, 1.05) * 0.32f;
        } else {
            tintMix = 0.22f + (float) Math.pow(chroma, 1.05) * 0.72f;
        }
        return Color.rgb(clampByte(255f + (Color.red(baseRgb) - 255f) * tintMix),
                clampByte(255f + (Color.green(baseRgb) - 255f) * tintMix),
                clampByte(255f + (Color.blue(baseRgb) - 255f) * tintMix));
    }

    /**
     * Keeps only the input's hue, setting saturation to chromaPct and value to 0.10 + 0.82 *
     * brightnessPct. For example, a brightness of 35 and a chroma of 70 give S 0.7 and V 0.387.
     * The returned colour is fully opaque.
     */
    static int computePreviewMaskRgb(int sageRgb, int brightnessPct, int chromaPct) {
        float[] hsv = new float[3];
        Color.colorToHSV(0xFF000000 | (sageRgb & 0xFFFFFF), hsv);
        float value = Math.max(0f, Math.min(1f, brightnessPct / 100f));
        hsv[1] = Math.max(0f, Math.min(1f, chromaPct / 100f));
        hsv[2] = 0.10f + value * 0.82f;
        return Color.HSVToColor(hsv);
    }

    private void drawBottomBrightening(Canvas canvas, RectF rect, Path clip, float radius,
            int glowPct, int chromaPct, int baseRgb) {
        // Uses full strength and the ordinary tint mix.
        drawBottomBrightening(canvas, rect, clip, radius, glowPct, chromaPct, baseRgb, 1f, false);
    }

    /**
     * Adds two bottom highlights inside the rounded shape: a vertical gradient fill over the lower
     * part and a gradient-shaded outline. Glow and chroma map 0..200 onto 0..1. For example, a
     * glow of 100 gives 0.5, so topHi = round(28 + 0.574*98) = 84 and bottomHi = round(56 +
     * 0.595*124) = 130. cloudAlpha scales both values.
     */
    private void drawBottomBrightening(Canvas canvas, RectF rect, Path clip, float radius,
            int glowPct, int chromaPct, int baseRgb, float cloudAlpha, boolean preferClearTint) {
        if (rect.width() <= 0 || rect.height() <= 0 || cloudAlpha <= 0.001f) return;

        float alphaMul = Math.max(0f, Math.min(1f, cloudAlpha));
        float density = getResources().getDisplayMetrics().density;
        float glow = Math.max(0f, Math.min(1f, glowPct / 200f));
        float chroma = Math.max(0f, Math.min(1f, chromaPct / 200f));

        int topHi = glowTopAlpha(glow, alphaMul);
        int bottomHi = clampByte(alphaMul * (56f + (float) Math.pow(glow, 0.75) * 124f));
        // Because of the 28 and 56 offsets, this only returns when alphaMul is small enough to
        // round both values to 0.
        if (topHi <= 0 && bottomHi <= 0) return;

        int tint = glowTint(baseRgb, chroma, preferClearTint);
        int hr = Color.red(tint);
        int hg = Color.green(tint);
        int hb = Color.blue(tint);
        // The outline colour keeps 84% of the tint's distance from white, so it is slightly
        // lighter than the fill highlight.
        int hiR = clampByte(255f + (hr - 255f) * 0.84f);
        int hiG = clampByte(255f + (hg - 255f) * 0.84f);
        int hiB = clampByte(255f + (hb - 255f) * 0.84f);

        // This overwrites whatever path the caller passed in.
        clip.reset();
        clip.addRoundRect(rect, radius, radius, Path.Direction.CW);

        canvas.save();
        canvas.clipPath(clip);

        if (topHi > 0) {
            // The height is 22dp, held between 28% and 44% of the shape's height. For the 34dp
            // capsule, 22dp exceeds the 44% cap, so 14.96dp is used.
            float topHeight = Math.min(rect.height() * 0.44f, Math.max(rect.height() * 0.28f, 22f * density));
            float topTop = rect.bottom - topHeight;
            Shader topShader = new LinearGradient(0, topTop, 0, rect.bottom,
                    new int[]{
                            Color.argb(0, hr, hg, hb),
                            Color.argb(clampByte(topHi * 0.14f), hr, hg, hb),
                            Color.argb(clampByte(topHi * 0.48f), hr, hg, hb),
                            Color.argb(topHi, hr, hg, hb),
                    },
                    new float[]{0f, 0.45f, 0.78f, 1f},
                    Shader.TileMode.CLAMP);
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(topShader);
            canvas.drawRect(rect.left, topTop, rect.right, rect.bottom, paint);
            paint.setShader(null);
        }

        if (bottomHi > 0) {
            // The gradient covers the lower 55%, so only the bottom of the outline is lit. The
            // stroke is centred on the edge, so the clip removes its outer half.
            float bandH = rect.height() * 0.55f;
            float bandTop = rect.bottom - bandH;
            Shader shader = new LinearGradient(0, bandTop, 0, rect.bottom,
                    new int[]{
                            Color.argb(0, hiR, hiG, hiB),
                            Color.argb(clampByte(bottomHi * 0.35f), hiR, hiG, hiB),
                            Color.argb(bottomHi, hiR, hiG, hiB),
                    },
                    new float[]{0f, 0.58f, 1f},
                    Shader.TileMode.CLAMP);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(2f * density);
            strokePaint.setShader(shader);
            canvas.drawRoundRect(rect, radius, radius, strokePaint);
            strokePaint.setShader(null);
        }

        canvas.restore();
    }
}
