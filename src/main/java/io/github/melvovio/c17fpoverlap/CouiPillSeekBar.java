/*
 * A SeekBar whose platform thumb and progress drawables are made transparent, while onDraw paints
 * a rounded track, a fill up to the progress, and a dot thumb. Colors come from the theme and
 * accent helpers unless setCustomPalette is active. A spring drives the dot's scale: in the
 * living-flow UI a press animates it to 1.1, and otherwise it stays at 1. The same UI gets a
 * haptic tick each time progress changes during a drag.
 */
package io.github.melvovio.c17fpoverlap;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

/**
 * 胶囊 SeekBar：轨道、填充、滑块三段式绘制。
 */
public class CouiPillSeekBar extends SeekBar {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private boolean lastPressedState;
    private boolean hasCustomPalette;
    private int customTrackColor;
    private int customAccentColor;
    private int customDotColor;
    private LivingFlowEffects.FluidSpring dotSpring;
    /**
     * Integer.MIN_VALUE acts as a sentinel until the first touch-down records a real progress.
     */
    private int lastHapticProgress = Integer.MIN_VALUE;

    public CouiPillSeekBar(Context context) {
        super(context);
        init();
    }

    public CouiPillSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CouiPillSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setThumb(new ColorDrawable(Color.TRANSPARENT));
        setProgressDrawable(new ColorDrawable(Color.TRANSPARENT));
        setBackground(null);
        setSplitTrack(false);
        // The base SeekBar maps touch position to progress using this 10dp side padding, whereas
        // onDraw ignores padding and paints edge to edge.
        int edge = Math.round(getResources().getDisplayMetrics().density * 10f);
        setPadding(edge, 0, edge, 0);
        dotSpring = LivingFlowEffects.FluidSpring.touchPress();
        dotSpring.setValue(1f);
        // Every spring step invalidates the view so the dot redraws at its new scale.
        dotSpring.setListener(s -> invalidate(), null);
    }

    /**
     * 使用自定义的轨道、填充与滑块颜色，不再跟随主题。
     */
    public void setCustomPalette(int trackColor, int accentColor, int dotColor) {
        this.hasCustomPalette = true;
        this.customTrackColor = trackColor;
        this.customAccentColor = accentColor;
        this.customDotColor = dotColor;
        invalidate();
    }

    /**
     * The custom colors are kept but ignored until setCustomPalette is called again.
     */
    public void clearCustomPalette() {
        this.hasCustomPalette = false;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels the spring so it stops invalidating a detached view.
        if (dotSpring != null) dotSpring.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height prefers 34dp, and width takes whatever the parent allows above the suggested
        // minimum.
        int preferredHeight = Math.round(getResources().getDisplayMetrics().density * 34f);
        setMeasuredDimension(
                getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(preferredHeight, heightMeasureSpec)
        );
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        boolean pressed = isPressed();
        // The spring reacts only when the pressed state actually flips, not on every
        // drawable-state change.
        if (pressed != lastPressedState) {
            lastPressedState = pressed;
            if (dotSpring != null) {
                boolean living = ConfigStore.isLivingFlowUi(getContext());
                // 非 LivingFlow 皮肤：滑块保持静止，不做弹簧缩放
                if (living) dotSpring.animateTo(pressed ? 1.1f : 1.0f);
                else dotSpring.setValue(1f);
            }
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A null event yields -1, which matches no action.
        int action = event != null ? event.getActionMasked() : -1;
        if (action == MotionEvent.ACTION_DOWN) {
            // Recording progress on down means a move triggers a tick only after the progress
            // really changes.
            lastHapticProgress = getProgress();
        }
        boolean handled = super.onTouchEvent(event);
        // Checked after super.onTouchEvent, so getProgress already reflects this move.
        if (action == MotionEvent.ACTION_MOVE) {
            int p = getProgress();
            if (p != lastHapticProgress) {
                lastHapticProgress = p;
                // 进度每变化一格触发一次轻震（仅 LivingFlow 皮肤）
                if (ConfigStore.isLivingFlowUi(getContext())) {
                    ColorOsLivingFlowEngine.performHaptic(this, ColorOsLivingFlowEngine.HapticKind.TICK);
                }
            }
        }
        return handled;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) return;

        float density = getResources().getDisplayMetrics().density;
        float height = 10f * density;
        // corner is half the bar's thickness, capped by half the view height and a quarter of the
        // width. At density 2, with h = 68 and w = 400, corner = min(20, 34, 100) = 20, so the bar
        // spans y 14 to 54.
        float corner = Math.min(height, Math.min(h * 0.5f, 0.25f * w));
        float top = h * 0.5f - corner;
        float bottom = h * 0.5f + corner;
        float fraction = 0f;
        int max = getMax();
        if (max > 0) {
            // Clamped to 0..1, and it stays 0 when max is 0 or less.
            fraction = Math.max(0f, Math.min(1f, getProgress() / (float) max));
        }

        Context context = getContext();
        int track = hasCustomPalette
                ? customTrackColor
                : ConfigStore.resolveThemeColor(context, R.attr.couiSeekbarTrack, R.color.coui_seekbar_track);
        int fill = hasCustomPalette
                ? customAccentColor
                : DynamicThemeHelper.getAccent(context);
        int thumb = hasCustomPalette
                ? customDotColor
                : DynamicThemeHelper.getOnAccent(context);
        if (!isEnabled()) {
            // When disabled, the fill's alpha is scaled to 42%, so 0xFF becomes round(107.1) =
            // 107.
            fill = (fill & 0x00FFFFFF) | (Math.round(Color.alpha(fill) * 0.42f) << 24);
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(track);
        rect.set(0, top, w, bottom);
        canvas.drawRoundRect(rect, corner, corner, paint);

        float thumbRadius = corner;
        // The dot centre travels from corner to w - corner. With w = 400, corner = 20 and fraction
        // 0.5, the centre is at 200.
        float usableWidth = Math.max(0f, w - thumbRadius * 2f);
        float centerX;
        // In RTL layouts the fill grows from the right edge toward the dot instead of from the
        // left.
        if (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            centerX = w - thumbRadius - usableWidth * fraction;
            rect.set(centerX - thumbRadius, top, w, bottom);
        } else {
            centerX = thumbRadius + usableWidth * fraction;
            rect.set(0, top, centerX + thumbRadius, bottom);
        }
        paint.setColor(fill);
        canvas.drawRoundRect(rect, corner, corner, paint);

        paint.setColor(thumb);
        // The dot radius is 55% of corner, multiplied by the spring's current scale.
        float r = thumbRadius * 0.55f;
        float scale = dotSpring != null ? dotSpring.getValue() : 1f;
        canvas.drawCircle(centerX, h * 0.5f, r * scale, paint);
    }
}
