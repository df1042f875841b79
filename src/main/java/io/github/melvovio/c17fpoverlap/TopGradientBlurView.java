/*
 * Draws a blurred copy of a target view's pixels inside this view's bounds, and can add a
 * background-colored scrim over it. onDraw first calls ensureShadersAndEffects, which rebuilds the
 * gradients and effects only when the size, status-bar inset, background color or backdrop flags
 * have changed. The setters force that rebuild by resetting lastW to -1. onDraw then takes the
 * RenderNode path on API 31+ with a hardware canvas, and the downsampled bitmap box-blur path
 * otherwise. While the target is drawn into a capture canvas, isCapturing is set, so re-entrant
 * onDraw calls and notifyTargetInvalidated calls do nothing.
 */
package io.github.melvovio.c17fpoverlap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlendMode;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RecordingCanvas;
import android.graphics.RenderEffect;
import android.graphics.RenderNode;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

/**
 * 顶部渐进式模糊：把 targetView 录制进源 RenderNode，再由两个绑定 RenderEffect 的子节点
 * 分别做软、强两级模糊，各自用渐变遮罩（DST_IN）限定作用区域，最后叠加背景色暗化渐变。
 * 子节点开启 clipToBounds，并在绘制时裁剪到本 View 的边界。
 *
 * <p>低于 API 31 或画布未硬件加速时，改用降采样位图 + 盒式模糊的软件路径。
 */
public class TopGradientBlurView extends View {

    /** 软层模糊半径（dp）。 */
    private static final float SOFT_BLUR_DP = 4.5f;
    /** 强层模糊半径（dp）。 */
    private static final float STRONG_BLUR_DP = 11.5f;
    /** 源录制时在视图高度之外额外捕获的高度（dp）。 */
    private static final float BLUR_PAD_DP = 32f;
    /**
     * Never negative. It shifts the blur and scrim gradient stops down so they clear the inset.
     */
    private int statusBarTopPx;
    /**
     * The 1/8-scale capture buffer for the software path, paired with fallbackCaptureCanvas. Both
     * are reallocated when the size changes and released on detach.
     */
    private Bitmap fallbackCaptureBmp;
    private Canvas fallbackCaptureCanvas;
    /**
     * Set only by setSurfaceColor when the color's alpha is zero. Capture then clears to
     * transparent instead of filling with bgColor, and the scrim uses a lower peak alpha.
     */
    private boolean translucentBackdrop = false;
    private boolean dynamicBackdrop = false;

    /**
     * Its shader is built in ensureShadersAndEffects and it is drawn last in both paths. Its alpha
     * stays at 0xFF so the gradient's own alphas are not scaled.
     */
    private final Paint scrimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fallbackBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * DST_IN keeps the blurred bitmap already in the layer, scaled by this paint's gradient alpha.
     */
    private final Paint fallbackMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TopGradientBlurView(Context context) {
        super(context);
        init();
    }

    public TopGradientBlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TopGradientBlurView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        scrimPaint.setDither(true);
        fallbackMaskPaint.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.DST_IN));
        // Resolves bgColor before the first draw. Any failure leaves it at 0.
        refreshThemeSurfaceColor();
    }

    private RenderNode sourceNode;
    private RenderNode softBlurNode;
    private RenderNode strongBlurNode;
    private RenderEffect softMaskedEffect;
    private RenderEffect strongMaskedEffect;
    /**
     * -1 never matches a real width, so assigning it guarantees the next ensureShadersAndEffects
     * call rebuilds everything.
     */
    private int lastW = -1;
    private int lastH = -1;
    private int lastStatusTop = -1;
    private int lastBgColor;
    private int bgColor;
    private boolean lastTranslucent = false;
    private boolean lastDynamicBackdrop = false;

    private View targetView;
    /**
     * For example, a 1080x300 view is captured into a 135x37 bitmap.
     */
    private static final int FALLBACK_DOWNSAMPLE = 8;
    private boolean isCapturing;

    /**
     * While the target is null, onDraw draws nothing.
     */
    public void setBlurTargetView(View view) {
        this.targetView = view;
        invalidate();
    }

    /**
     * @param topPx 状态栏顶部高度（px），负值按 0 处理。
     */
    public void setStatusBarTopPx(int topPx) {
        int safe = Math.max(0, topPx);
        // Only a real change forces a rebuild and a redraw.
        if (this.statusBarTopPx != safe) {
            this.statusBarTopPx = safe;
            this.lastW = -1;
            invalidate();
        }
    }

    /**
     * 根据当前主题重新解析背景色，并取消透明背景模式。
     */
    public void refreshThemeSurfaceColor() {
        // Any exception, including from the theme lookup, is swallowed and the current color is
        // kept.
        try {
            int resolved = ConfigStore.resolveThemeColor(getContext(), R.attr.couiBg, R.color.coui_bg);
            // The check also passes when translucent mode is on, so calling this always leaves
            // translucent mode even if the color is unchanged.
            if (bgColor != resolved || translucentBackdrop) {
                bgColor = resolved;
                translucentBackdrop = false;
                lastW = -1;
                invalidate();
            }
        } catch (Throwable ignored) {
        }
    }

    public void setSurfaceColor(int color) {
        // Only zero alpha selects translucent mode. A partly transparent color such as 0x80FFFFFF
        // stays opaque mode, and bgColor keeps that alpha for the capture fill.
        boolean translucent = android.graphics.Color.alpha(color) == 0;
        int resolved = translucent ? (color & 0x00FFFFFF) : color;
        // An unchanged color skips invalidation.
        if (translucentBackdrop == translucent && bgColor == resolved) return;
        translucentBackdrop = translucent;
        bgColor = resolved;
        lastW = -1;
        invalidate();
    }

    /**
     * 为 true 时不绘制暗化层，源录制保持透明背景，并使用固定的遮罩渐变。
     */
    public void setDynamicBackdrop(boolean dynamic) {
        if (dynamicBackdrop != dynamic) {
            dynamicBackdrop = dynamic;
            lastW = -1;
            invalidate();
        }
    }

    /**
     * 当本 View 正在把 targetView 渲染进其录制画布时为 true。
     */
    public boolean isCapturingTarget() {
        return isCapturing;
    }

    /**
     * 不在捕获过程中时请求重绘。
     */
    public void notifyTargetInvalidated() {
        // Invalidations raised while the target draws into a capture canvas are dropped, so a
        // capture cannot schedule another frame by itself.
        if (!isCapturing) {
            invalidate();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The bitmap is recreated lazily by drawSoftwareFallbackBlur on the next software draw.
        if (fallbackCaptureBmp != null && !fallbackCaptureBmp.isRecycled()) {
            fallbackCaptureBmp.recycle();
        }
        fallbackCaptureBmp = null;
        fallbackCaptureCanvas = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // isCapturing is true here when this view is drawn as part of the target during capture.
        // Returning stops the recursion.
        if (isCapturing || targetView == null) {
            return;
        }

        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) return;

        // Must run before either path, since both read scrimPaint and the masks built there.
        ensureShadersAndEffects(w, h);

        // RenderNode and RenderEffect need API 31, and drawRenderNode needs a hardware-accelerated
        // canvas. A software canvas on a newer API also takes the bitmap path.
        boolean canUseHwRenderNode = Build.VERSION.SDK_INT >= 31 && canvas.isHardwareAccelerated();
        if (canUseHwRenderNode) {
            drawHardwareProgressiveBlur(canvas, w, h);
        } else {
            drawSoftwareFallbackBlur(canvas, w, h);
        }
    }

    private void ensureShadersAndEffects(int w, int h) {
        // These six values form the cache key for all gradients and effects.
        if (w == lastW && h == lastH && statusBarTopPx == lastStatusTop && bgColor == lastBgColor
                && translucentBackdrop == lastTranslucent && dynamicBackdrop == lastDynamicBackdrop) {
            return;
        }
        lastW = w;
        lastH = h;
        lastStatusTop = statusBarTopPx;
        lastBgColor = bgColor;
        lastTranslucent = translucentBackdrop;
        lastDynamicBackdrop = dynamicBackdrop;

        float density = getResources().getDisplayMetrics().density;
        boolean noStatus = statusBarTopPx <= 0;
        // A fraction of the height. For example, with density 3, an inset of 72px and h 600, this
        // is (72+48)/600 = 0.20. It is capped at 0.46, and 0.30 is used without an inset.
        float softPosRaw = noStatus ? 0.30f : Math.min(0.46f, (statusBarTopPx + 16f * density) / (float) h);

        // With a dynamic backdrop the scrim is transparent, and both draw paths also skip drawing
        // it.
        if (dynamicBackdrop) {
            scrimPaint.setShader(null);
            scrimPaint.setColor(Color.TRANSPARENT);
        } else {
        // The opaque surface gets a denser scrim than the translucent one, and the strongest scrim
        // is used when there is no status-bar inset.
        int peakAlpha;
        if (noStatus) {
            peakAlpha = translucentBackdrop ? 0xCC : 0xFA;
        } else {
            peakAlpha = translucentBackdrop ? 0x78 : 0xAC;
        }
        // Same formula as softPosRaw but with 10dp and a 0.42 cap, so the color peak ends slightly
        // above the blur peak.
        float colorPeakPos = noStatus ? 0.26f : Math.min(0.42f, (statusBarTopPx + 10f * density) / (float) h);
        int flatRgb = bgColor & 0x00FFFFFF;
        // 暗化渐变：峰值后按余弦缓动衰减到全透明，色标位置保持单调不减。
        float[] stops = new float[12];
        int[] colors = new int[12];
        // For example, peak 0xAC (172) gives a shoulder of 155.
        int shoulderAlpha = Math.round(peakAlpha * 0.90f);
        stops[0] = 0f;
        colors[0] = (peakAlpha << 24) | flatRgb;
        stops[1] = clampPos(colorPeakPos);
        colors[1] = (shoulderAlpha << 24) | flatRgb;
        // Ten stops are spread from the color peak to 1. For example, i=5 gives t=0.5,
        // eased≈0.555, cos(0.555π)≈-0.17, so alpha≈155×0.5×0.83≈64. i=10 is forced to 0.
        for (int i = 1; i <= 10; i++) {
            float t = i / 10f;
            float pos = colorPeakPos + (1f - colorPeakPos) * t;
            int alpha = 0;
            if (i != 10) {
                double eased = Math.pow(t, 0.85);
                alpha = Math.round(shoulderAlpha * 0.5f * (1f + (float) Math.cos(eased * Math.PI)));
            }
            // Clamping and monotonic correction keep the positions in 0..1 and non-decreasing, as
            // LinearGradient expects.
            stops[i + 1] = ensureMonotonicStop(clampPos(pos), stops[i]);
            colors[i + 1] = (Math.max(0, Math.min(255, alpha)) << 24) | flatRgb;
        }
        // Forces the final stop to exactly 1 with zero alpha, overriding any float rounding from
        // the loop.
        stops[11] = 1f;
        colors[11] = flatRgb;
        scrimPaint.setColor(0xFF000000);
        scrimPaint.setShader(new LinearGradient(0, 0, 0, h, colors, stops, Shader.TileMode.CLAMP));
        }

        // The fallback mask serves the software path, which a canvas without hardware acceleration
        // takes on any API. Below API 31 it is all that is needed, and returning avoids the
        // RenderEffect calls, which do not exist on those versions.
        {
            float softPos = softPosRaw;
            // Halfway between softPos and the bottom, so 0.30 gives 0.65.
            float strongPos = softPos + (1f - softPos) * 0.50f;
            float softFade = 0.98f;
            float[] fbStops;
            int[] fbColors;
            if (dynamicBackdrop) {
                // The dynamic mask is transparent down to 0.38, peaks at 0xD8 at 0.68, then fades
                // out by the bottom.
                fbStops = new float[] { 0f, 0.38f, 0.68f, 0.88f, 1f };
                fbColors = new int[] {
                        0x00FFFFFF, 0x00FFFFFF, 0xD8FFFFFF, 0x60FFFFFF, 0x00FFFFFF
                };
            } else {
                // The mask is opaque at the top, about 90% at softPos and 40% at strongPos, and
                // zero from 0.98 down. Stops stay ordered because softPos ≤ 0.46 and strongPos ≤
                // 0.73.
                fbStops = new float[] { 0f, clampPos(softPos), clampPos(strongPos), softFade, 1f };
                fbColors = new int[] {
                        0xFFFFFFFF, 0xE6FFFFFF, 0x66FFFFFF, 0x00FFFFFF, 0x00FFFFFF
                };
            }
            fallbackMaskPaint.setShader(new LinearGradient(0, 0, 0, h, fbColors, fbStops, Shader.TileMode.CLAMP));
            if (Build.VERSION.SDK_INT < 31) return;
        }

        // At least 1px. At density 3 the radii are 13.5px and 34.5px.
        float softBlurPx = Math.max(1f, density * SOFT_BLUR_DP);
        float strongBlurPx = Math.max(1f, density * STRONG_BLUR_DP);

        LinearGradient softMask;
        LinearGradient strongMask;
        if (dynamicBackdrop) {
            // Fixed bands: the strong mask peaks at 0.72 and the soft mask at 0.82. Both are
            // transparent at the top and bottom.
            float[] softStops = new float[] { 0f, 0.46f, 0.64f, 0.82f, 0.94f, 1f };
            int[] softColors = new int[] {
                    0x00FFFFFF, 0x00FFFFFF, 0x78FFFFFF, 0xFFFFFFFF, 0x70FFFFFF, 0x00FFFFFF
            };
            float[] strongStops = new float[] { 0f, 0.36f, 0.54f, 0.72f, 0.88f, 1f };
            int[] strongColors = new int[] {
                    0x00FFFFFF, 0x00FFFFFF, 0xA8FFFFFF, 0xFFFFFFFF, 0x40FFFFFF, 0x00FFFFFF
            };
            softMask = new LinearGradient(0, 0, 0, h, softColors, softStops, Shader.TileMode.CLAMP);
            strongMask = new LinearGradient(0, 0, 0, h, strongColors, strongStops, Shader.TileMode.CLAMP);
        } else {
            // For example, softPeak 0.30 gives strongPeak 0.804 and softFade 0.412. The strong
            // blur is full to 0.30 and gone by 0.804. The soft blur is full to 0.412 and gone by
            // 0.98.
            float softPeak = softPosRaw;
            float strongPeak = softPeak + (1f - softPeak) * 0.72f;
            float softFade = softPeak + (1f - softPeak) * 0.16f;
            // 7 segments give 7+3 = 10 stops, matching the 10 colors. LinearGradient needs equal
            // array lengths.
            float[] softStops = buildCosineMaskStops(softFade, 0.98f, 7);
            int[] softColors = buildCosineMaskColors(10);
            float[] strongStops = buildCosineMaskStops(softPeak, strongPeak, 7);
            int[] strongColors = buildCosineMaskColors(10);
            softMask = new LinearGradient(0, 0, 0, h, softColors, softStops, Shader.TileMode.CLAMP);
            strongMask = new LinearGradient(0, 0, 0, h, strongColors, strongStops, Shader.TileMode.CLAMP);
        }
        // DST_IN with a shader source keeps the blurred pixels only where the mask has alpha,
        // scaled by it.
        RenderEffect softBlur = RenderEffect.createBlurEffect(softBlurPx, softBlurPx, Shader.TileMode.CLAMP);
        softMaskedEffect = RenderEffect.createBlendModeEffect(
                softBlur, RenderEffect.createShaderEffect(softMask), BlendMode.DST_IN);

        RenderEffect strongBlur = RenderEffect.createBlurEffect(strongBlurPx, strongBlurPx, Shader.TileMode.CLAMP);
        strongMaskedEffect = RenderEffect.createBlendModeEffect(
                strongBlur, RenderEffect.createShaderEffect(strongMask), BlendMode.DST_IN);

        // The nodes exist only after the first hardware draw. Until then the effects are attached
        // when the nodes are created.
        if (softBlurNode != null) softBlurNode.setRenderEffect(softMaskedEffect);
        if (strongBlurNode != null) strongBlurNode.setRenderEffect(strongMaskedEffect);
    }

    private void drawHardwareProgressiveBlur(Canvas canvas, int w, int h) {
        if (Build.VERSION.SDK_INT < 31) return;
        float padPx = BLUR_PAD_DP * getResources().getDisplayMetrics().density;
        int captureH = h + Math.round(padPx);

        if (sourceNode == null) {
            sourceNode = new RenderNode("C17FpTopBlurSource");
            softBlurNode = new RenderNode("C17FpTopBlurSoft");
            strongBlurNode = new RenderNode("C17FpTopBlurStrong");
            softBlurNode.setRenderEffect(softMaskedEffect);
            strongBlurNode.setRenderEffect(strongMaskedEffect);
        }

        sourceNode.setPosition(0, 0, w, captureH);
        sourceNode.setClipToBounds(true);
        // Transparent and dynamic modes clear the capture. Otherwise bgColor fills it so
        // transparent target areas blur against the surface color.
        boolean preserveAlpha = dynamicBackdrop || translucentBackdrop;

        isCapturing = true;
        try {
            RecordingCanvas rc = sourceNode.beginRecording(w, captureH);
            if (preserveAlpha) {
                rc.drawColor(Color.TRANSPARENT, android.graphics.PorterDuff.Mode.CLEAR);
            } else {
                rc.drawColor(bgColor);
            }
            // getLeft and getTop are parent-relative, so this offset lines up only when both views
            // share a parent. Subtracting scroll mirrors the translation a parent applies before
            // drawing a child.
            float dx = targetView.getLeft() - getLeft() + targetView.getTranslationX() - targetView.getScrollX();
            float dy = targetView.getTop() - getTop() + targetView.getTranslationY() - targetView.getScrollY();
            if (dx != 0f || dy != 0f) {
                rc.translate(dx, dy);
            }
            targetView.draw(rc);
            sourceNode.endRecording();
        } catch (Throwable t) {
            try {
                isCapturing = false;
                if (!dynamicBackdrop) canvas.drawRect(0, 0, w, h, scrimPaint);
                return;
            } finally {
                isCapturing = false;
            }
        }
        isCapturing = false;

        // Both child nodes replay the same source recording, and each applies its own masked blur.
        softBlurNode.setPosition(0, 0, w, captureH);
        softBlurNode.setClipToBounds(true);
        RecordingCanvas softRc = softBlurNode.beginRecording(w, captureH);
        softRc.drawRenderNode(sourceNode);
        softBlurNode.endRecording();

        strongBlurNode.setPosition(0, 0, w, captureH);
        strongBlurNode.setClipToBounds(true);
        RecordingCanvas strongRc = strongBlurNode.beginRecording(w, captureH);
        strongRc.drawRenderNode(sourceNode);
        strongBlurNode.endRecording();

        // The strong layer is drawn over the soft one, then the scrim. Everything is clipped to
        // the view's own height.
        int save = canvas.save();
        canvas.clipRect(0, 0, w, h);
        canvas.drawRenderNode(softBlurNode);
        canvas.drawRenderNode(strongBlurNode);
        if (!dynamicBackdrop) canvas.drawRect(0, 0, w, h, scrimPaint);
        canvas.restoreToCount(save);
    }

    private void drawSoftwareFallbackBlur(Canvas canvas, int w, int h) {
        int sw = Math.max(1, w / FALLBACK_DOWNSAMPLE);
        int sh = Math.max(1, h / FALLBACK_DOWNSAMPLE);
        // The buffer is reallocated only when the downsampled size changes.
        if (fallbackCaptureBmp == null || fallbackCaptureBmp.getWidth() != sw || fallbackCaptureBmp.getHeight() != sh) {
            if (fallbackCaptureBmp != null && !fallbackCaptureBmp.isRecycled()) {
                fallbackCaptureBmp.recycle();
            }
            fallbackCaptureBmp = Bitmap.createBitmap(sw, sh, Bitmap.Config.ARGB_8888);
            fallbackCaptureCanvas = new Canvas(fallbackCaptureBmp);
        }

        boolean preserveAlpha = dynamicBackdrop || translucentBackdrop;
        isCapturing = true;
        try {
            fallbackCaptureCanvas.save();
            // The full-size target is drawn into the 1/8 buffer. save and restore keep the scale
            // and translate from piling up on this reused canvas.
            fallbackCaptureCanvas.scale(1f / FALLBACK_DOWNSAMPLE, 1f / FALLBACK_DOWNSAMPLE);
            if (preserveAlpha) {
                fallbackCaptureCanvas.drawColor(Color.TRANSPARENT, android.graphics.PorterDuff.Mode.CLEAR);
            } else {
                fallbackCaptureCanvas.drawColor(bgColor);
            }
            float dx = targetView.getLeft() - getLeft() + targetView.getTranslationX() - targetView.getScrollX();
            float dy = targetView.getTop() - getTop() + targetView.getTranslationY() - targetView.getScrollY();
            if (dx != 0f || dy != 0f) fallbackCaptureCanvas.translate(dx, dy);
            targetView.draw(fallbackCaptureCanvas);
            fallbackCaptureCanvas.restore();

            // Radius 4 averages up to 9 samples, which is about 72 view pixels at 8× downsampling.
            boxBlurInPlace(fallbackCaptureBmp, 4);
        } catch (Throwable t) {
            try {
                isCapturing = false;
                if (!dynamicBackdrop) canvas.drawRect(0, 0, w, h, scrimPaint);
                return;
            } finally {
                isCapturing = false;
            }
        }
        isCapturing = false;

        // The layer confines the DST_IN mask to the upscaled bitmap, so pixels already drawn
        // beneath this view are untouched.
        int save = canvas.saveLayer(0, 0, w, h, null);
        canvas.save();
        canvas.scale((float) w / sw, (float) h / sh);
        canvas.drawBitmap(fallbackCaptureBmp, 0, 0, fallbackBitmapPaint);
        canvas.restore();
        canvas.drawRect(0, 0, w, h, fallbackMaskPaint);
        canvas.restoreToCount(save);

        // The scrim is drawn after the layer is restored, so the blur mask does not affect it.
        if (!dynamicBackdrop) canvas.drawRect(0, 0, w, h, scrimPaint);
    }

    /**
     * Box-averages A, R, G and B with a window that shrinks at the edges, so x=0 with radius 4
     * averages 5 pixels. R, G and B are weighted by alpha, so transparent pixels keep their
     * neighbours' colors and stay transparent on their own.
     */
    private static void boxBlurInPlace(Bitmap bmp, int radius) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        // A bitmap 1 pixel wide or tall is left unchanged.
        if (w <= 1 || h <= 1) return;
        int[] px = new int[w * h];
        int[] tmp = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        // 串行行方向 + 列方向平均 = 近似二维盒滤波；简单且在 8 倍降采样缓冲上足够廉价。
        for (int pass = 0; pass < 2; pass++) {
            for (int y = 0; y < h; y++) {
                int row = y * w;
                for (int x = 0; x < w; x++) {
                    int aSum = 0, rSum = 0, gSum = 0, bSum = 0, cnt = 0;
                    int x0 = Math.max(0, x - radius);
                    int x1 = Math.min(w - 1, x + radius);
                    for (int xx = x0; xx <= x1; xx++) {
                        int c = px[row + xx];
                        int a = c >>> 24;
                        aSum += a;
                        rSum += ((c >> 16) & 0xFF) * a;
                        gSum += ((c >> 8) & 0xFF) * a;
                        bSum += (c & 0xFF) * a;
                        cnt++;
                    }
                    int div = Math.max(1, aSum);
                    tmp[row + x] = ((aSum / cnt) << 24)
                            | ((rSum / div) << 16)
                            | ((gSum / div) << 8)
                            | (bSum / div);
                }
            }
            for (int x = 0; x < w; x++) {
                for (int y = 0; y < h; y++) {
                    int aSum = 0, rSum = 0, gSum = 0, bSum = 0, cnt = 0;
                    int y0 = Math.max(0, y - radius);
                    int y1 = Math.min(h - 1, y + radius);
                    for (int yy = y0; yy <= y1; yy++) {
                        int c = tmp[yy * w + x];
                        int a = c >>> 24;
                        aSum += a;
                        rSum += ((c >> 16) & 0xFF) * a;
                        gSum += ((c >> 8) & 0xFF) * a;
                        bSum += (c & 0xFF) * a;
                        cnt++;
                    }
                    int div = Math.max(1, aSum);
                    px[y * w + x] = ((aSum / cnt) << 24)
                            | ((rSum / div) << 16)
                            | ((gSum / div) << 8)
                            | (bSum / div);
                }
            }
        }
        bmp.setPixels(px, 0, w, 0, 0, w, h);
    }

    private static float clampPos(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    /**
     * Clamps to at most 1 and never below the previous stop.
     */
    private static float ensureMonotonicStop(float value, float previous) {
        return Math.max(previous, Math.min(1f, value));
    }

    /**
     * Returns segments+3 stops: 0, start, then segments evenly spaced stops up to end, then 1. end
     * is capped at 0.995 and never goes below start.
     */
    private static float[] buildCosineMaskStops(float peakPos, float fadePos, int segments) {
        float start = clampPos(peakPos);
        float end = Math.max(start, Math.min(0.995f, fadePos));
        float[] stops = new float[segments + 3];
        stops[0] = 0f;
        stops[1] = start;
        for (int i = 1; i <= segments; i++) {
            float pos = start + (end - start) * (i / (float) segments);
            stops[i + 1] = ensureMonotonicStop(pos, stops[i]);
        }
        stops[segments + 2] = 1f;
        return stops;
    }

    /**
     * Indices 0 and 1 are opaque, then a cosine falloff ends at 0 and the last entry is
     * transparent. For stopCount 10: last=7, i=1 gives 127.5×(1+cos(π/7))≈242, and i=7 gives 0.
     */
    private static int[] buildCosineMaskColors(int stopCount) {
        int[] colors = new int[stopCount];
        colors[0] = 0xFFFFFFFF;
        colors[1] = 0xFFFFFFFF;
        int last = stopCount - 3;
        for (int i = 1; i <= last; i++) {
            int alpha = i == last ? 0 : Math.round(127.5f * (1f + (float) Math.cos((i / (float) last) * Math.PI)));
            colors[i + 1] = (Math.max(0, Math.min(255, alpha)) << 24) | 0x00FFFFFF;
        }
        colors[stopCount - 1] = 0x00FFFFFF;
        return colors;
    }

}
