/*
 * Draws a rounded color track with a circular thumb, either as a fixed color preview or as a
 * draggable slider for hue, saturation, value or alpha. Callers supply the surrounding HSV context
 * and preview color; the mode then picks the track gradient, the thumb dot color and the value
 * range. Touch input maps the finger's x position to a value, redraws and reports it to the
 * listener. Gradient and checker shaders are cached and rebuilt only when the inputs they depend
 * on change. Touch and drawing compute the same inset, so the thumb sits under the finger.
 */
package io.github.melvovio.c17fpoverlap;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

public class CouiColorSliderView extends View {

	/**
	 * The mode sets the value range: hue runs from 0 to 360 degrees, and the other slider modes
	 * run from 0 to 1.
	 */
	public static final int MODE_PREVIEW = 0;
	public static final int MODE_HUE = 1;
	public static final int MODE_SATURATION = 2;
	public static final int MODE_VALUE = 3;
	public static final int MODE_ALPHA = 4;

	private static final  float TRACK_HEIGHT_DP = 30f;
	/**
	 * Slider modes are taller than the 30dp track to leave room for the pressed thumb: a 12.5dp
	 * radius scaled by 1.12 gives 14dp, plus 1.6dp of shadow and a 0.8dp offset makes 16.4dp,
	 * which fits inside the 18dp half-height.
	 */
	private static final  float SLIDER_VIEW_HEIGHT_DP = 36f;

	private static final int[] HUE_SPECTRUM = new int[]{
			0xFFFF0000,
			0xFFFFFF00,
			0xFF00FF00,
			0xFF00FFFF,
			0xFF0000FF,
			0xFFFF00FF,
			0xFFFF0000
	};

	/**
	 * Seven stops, one sixth apart, matching the seven spectrum colors so the hue gradient lines
	 * up with degrees (0.5 is 180).
	 */
	private static final float[] HUE_POSITIONS = new float[]{0f, 0.16666667f, 0.33333334f, 0.5f, 0.6666667f, 0.8333333f, 1f};

	private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint checkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint shadowOuterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint shadowInnerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint thumbFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint thumbStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint dotFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint dotStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF trackRect = new RectF();
	private final RectF strokeRect = new RectF();
	/**
	 * Reusable scratch array for Color.HSVToColor, so drawing does not allocate.
	 */
	private final float[] hsvTmp = new float[3];

	private BitmapShader checkerShader;
	private LinearGradient cachedGradient;
	private int mode = MODE_PREVIEW;
	/**
	 * Used as the preview fill, as the RGB source for the alpha gradient, and as the target color
	 * of the alpha-mode thumb dot.
	 */
	private int previewColor = 0xFF989898;
	private float hue = 0f;
	private float sat = 0f;
	private float val = 0.6f;
	private int alpha = 255;
	private float value = 0f;
	private boolean showCheckerboard;
	private boolean pressed;
	private OnValueChangeListener listener;
	private LivingFlowEffects.FluidSpring thumbScaleSpring;
	/**
	 * Holds the last value times 20, rounded, so a tick fires only when that step changes during a
	 * drag.
	 */
	private int lastHapticStep = Integer.MIN_VALUE;
	/**
	 * This and the following fields are the inputs the cached gradient was built from; -1 and
	 * MIN_VALUE never match real inputs, so the first draw always builds it.
	 */
	private int lastW = -1;
	private int lastH = -1;
	private int lastMode = -1;
	private float lastGradHue = -1f;
	private float lastGradSat = -1f;
	private int lastGradRgb = Integer.MIN_VALUE;
	private boolean lastRtl;
	private boolean lastCheckerDark;
	private boolean lastGradientDark;

	public interface OnValueChangeListener {
		void onValueChanged(float value, boolean fromUser);

		void onTrackingStopped(float value);
	}

	public CouiColorSliderView(Context context) {
		this(context, null);
	}

	public CouiColorSliderView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CouiColorSliderView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		float density = getResources().getDisplayMetrics().density;
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(density * 0.75f);
		shadowOuterPaint.setStyle(Paint.Style.FILL);
		shadowOuterPaint.setColor(0x10000000);
		shadowInnerPaint.setStyle(Paint.Style.FILL);
		shadowInnerPaint.setColor(0x18000000);
		thumbFillPaint.setStyle(Paint.Style.FILL);
		thumbFillPaint.setColor(0xFFFFFFFF);
		thumbStrokePaint.setStyle(Paint.Style.STROKE);
		thumbStrokePaint.setStrokeWidth(density * 0.75f);
		thumbStrokePaint.setColor(0x26000000);
		dotFillPaint.setStyle(Paint.Style.FILL);
		dotStrokePaint.setStyle(Paint.Style.STROKE);
		dotStrokePaint.setStrokeWidth(density * 0.6f);
		dotStrokePaint.setColor(0x1F000000);
	}

	/**
	 * Resets lastW to force a gradient rebuild, and requests layout because onMeasure gives
	 * preview and slider modes different heights.
	 */
	public void setMode(int mode) {
		if (this.mode != mode) {
			this.mode = mode;
			lastW = -1;
			requestLayout();
			invalidate();
		}
	}

	public void setShowCheckerboard(boolean show) {
		if (showCheckerboard != show) {
			showCheckerboard = show;
			invalidate();
		}
	}

	public void setPreviewColor(int color) {
		if (previewColor != color) {
			previewColor = color;
			invalidate();
		}
	}

	/**
	 * Always invalidates; whether the gradient must be rebuilt is decided later in
	 * ensureTrackGradient by comparing hue and saturation.
	 */
	public void setHsvContext(float h, float s, float v, int a) {
		hue = clampHue(h);
		sat = clamp01(s);
		val = clamp01(v);
		alpha = Math.max(0, Math.min(255, a));
		invalidate();
	}

	/**
	 * Clamps with the current mode's range, so set the mode first; does not notify the listener,
	 * and changes under 0.0001 are ignored.
	 */
	public void setValue(float newValue) {
		float clamped = clampModeValue(newValue);
		if (Math.abs(value - clamped) > 0.0001f) {
			value = clamped;
			invalidate();
		}
	}

	public void setOnValueChangeListener(OnValueChangeListener l) {
		listener = l;
	}

	/**
	 * Created lazily with a scale of 1; every spring step invalidates so the thumb redraws at the
	 * new scale.
	 */
	private LivingFlowEffects.FluidSpring ensureThumbSpring() {
		if (thumbScaleSpring == null) {
			thumbScaleSpring = LivingFlowEffects.FluidSpring.touchPress();
			thumbScaleSpring.setValue(1f);
			thumbScaleSpring.setListener(progress -> invalidate(), null);
		}
		return thumbScaleSpring;
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stops the spring so it does not keep invalidating a detached view.
		if (thumbScaleSpring != null) {
			thumbScaleSpring.cancel();
		}
		super.onDetachedFromWindow();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		int desiredHeight = Math.round((mode == MODE_PREVIEW ? TRACK_HEIGHT_DP : SLIDER_VIEW_HEIGHT_DP) * density);
		int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = resolveSize(desiredHeight, heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false in preview mode or when disabled leaves the gesture to other views.
		if (!isEnabled() || mode == MODE_PREVIEW) {
			return false;
		}
		int w = getWidth();
		int h = getHeight();
		if (w <= 0 || h <= 0) {
			return false;
		}
		float density = getResources().getDisplayMetrics().density;
		// Equals the inset onDraw computes, min(15dp, h/2, w/4). Example: w=300, h=108, density 3
		// gives min(45, 54, 75) = 45 and a 210px touch track.
		float inset = Math.min(15f * density, Math.min(h * 0.5f, w * 0.25f));
		float trackWidthTouch = Math.max(1f, w - inset * 2f);
		boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
		ViewParent parent;
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				parent = getParent();
				if (parent != null) {
					// Keeps a scrolling parent from taking over the gesture while dragging.
					parent.requestDisallowInterceptTouchEvent(true);
				}
				pressed = true;
				updateValueFromTouchX(event.getX(), inset, trackWidthTouch, rtl);
				// Seeds the haptic step from the new value so the first draw does not tick again
				// right after the down tick.
				lastHapticStep = Math.round(value * 20f);
				if (ConfigStore.isLivingFlowUi(getContext())) {
					ensureThumbSpring().animateTo(1.12f);
					ColorOsLivingFlowEngine.performHaptic(this, ColorOsLivingFlowEngine.HapticKind.TICK);
				} else {
					ensureThumbSpring().setValue(1.07f);
				}
				return true;
			case MotionEvent.ACTION_MOVE:
				parent = getParent();
				if (parent != null) {
					parent.requestDisallowInterceptTouchEvent(true);
				}
				updateValueFromTouchX(event.getX(), inset, trackWidthTouch, rtl);
				return true;
			case MotionEvent.ACTION_UP:
				pressed = false;
				if (ConfigStore.isLivingFlowUi(getContext())) {
					ensureThumbSpring().animateTo(1f);
				} else {
					ensureThumbSpring().setValue(1f);
				}
				invalidate();
				if (listener != null) {
					listener.onTrackingStopped(value);
				}
				// Called only on a completed lift, not on cancel, so accessibility click handling
				// matches a real tap.
				performClick();
				return true;
			case MotionEvent.ACTION_CANCEL:
				pressed = false;
				if (ConfigStore.isLivingFlowUi(getContext())) {
					ensureThumbSpring().animateTo(1f);
				} else {
					ensureThumbSpring().setValue(1f);
				}
				invalidate();
				if (listener != null) {
					listener.onTrackingStopped(value);
				}
				return true;
			default:
				return super.onTouchEvent(event);
		}
	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}

	private void updateValueFromTouchX(float x, float inset, float trackWidth, boolean rtl) {
		// Example: x=150, inset 45, width 210 gives (150-45)/210 = 0.5; hue mode stores 180, and
		// RTL maps it to 1-0.5 = 0.5.
		float ratio = clamp01((x - inset) / trackWidth);
		if (rtl) {
			ratio = 1f - ratio;
		}
		float newValue = mode == MODE_HUE ? ratio * 360f : ratio;
		if (Math.abs(value - newValue) > 0.0001f) {
			value = newValue;
			invalidate();
			if (listener != null) {
				listener.onValueChanged(value, true);
			}
		} else {
			// Still redraws when the value is unchanged, so state such as the pressed flag on the
			// first down is drawn.
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		if (w <= 0 || h <= 0) {
			return;
		}
		float density = getResources().getDisplayMetrics().density;
		// Capped at the view height so a short view still gets a track that fits.
		float trackHeight = Math.min(TRACK_HEIGHT_DP * density, h);
		float trackHR = trackHeight * 0.5f;
		float inset = Math.min(trackHR, w * 0.25f);
		float cy = h * 0.5f;
		// The track spans the full width; inset is the corner radius and equals half the track
		// height unless the view is narrow, giving rounded ends.
		trackRect.set(0f, cy - trackHR, w, cy + trackHR);
		boolean dark = ConfigStore.isDarkThemeActive(getContext());
		boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
		// The checkerboard is drawn first so transparent parts of the alpha gradient or a
		// translucent preview color show it.
		if (mode == MODE_ALPHA || (mode == MODE_PREVIEW && showCheckerboard)) {
			ensureCheckerShader(density, dark);
			canvas.drawRoundRect(trackRect, inset, inset, checkerPaint);
		}
		if (mode == MODE_PREVIEW) {
			trackPaint.setShader(null);
			trackPaint.setColor(previewColor);
		} else {
			ensureTrackGradient(w, h, inset, rtl, dark);
			trackPaint.setShader(cachedGradient);
			// Opaque white paint color so the shader is drawn with its own alpha and not scaled by
			// the paint's alpha.
			trackPaint.setColor(0xFFFFFFFF);
		}
		canvas.drawRoundRect(trackRect, inset, inset, trackPaint);
		float strokeHalf = borderPaint.getStrokeWidth() * 0.5f;
		// Pulls the border in by half its stroke so the whole stroke lies inside the track edge.
		strokeRect.set(trackRect.left + strokeHalf, trackRect.top + strokeHalf, trackRect.right - strokeHalf, trackRect.bottom - strokeHalf);
		borderPaint.setColor(dark ? 0x24FFFFFF : 0x16000000);
		float strokeRadius = Math.max(0f, inset - strokeHalf);
		canvas.drawRoundRect(strokeRect, strokeRadius, strokeRadius, borderPaint);
		if (mode == MODE_PREVIEW) {
			return;
		}
		float ratio = clamp01(mode == MODE_HUE ? value / 360f : value);
		float trackWidth = Math.max(0f, w - inset * 2f);
		// In RTL the position is measured from the right edge, mirroring updateValueFromTouchX.
		float centerX = rtl ? w - inset - ratio * trackWidth : inset + ratio * trackWidth;
		// Haptic ticks are raised while drawing, once per change of the 20-step bucket, during a
		// drag in living-flow UI.
		if (pressed && ConfigStore.isLivingFlowUi(getContext())) {
			int tickStep = Math.round(value * 20f);
			if (tickStep != lastHapticStep) {
				lastHapticStep = tickStep;
				ColorOsLivingFlowEngine.performHaptic(this, ColorOsLivingFlowEngine.HapticKind.TICK);
			}
		}
		float thumbScale = ensureThumbSpring().getValue();
		// At least 4dp so the thumb stays visible on very small tracks.
		float thumbRadius = Math.max(4f * density, inset - 2.5f * density);
		float thumbDrawR = thumbRadius * thumbScale;
		float shadowOffY = 0.8f * density;
		// Two offset, translucent circles under the thumb form a soft drop shadow before the white
		// fill and thin outline are drawn.
		canvas.drawCircle(centerX, cy + shadowOffY, thumbDrawR + 1.6f * density, shadowOuterPaint);
		canvas.drawCircle(centerX, cy + density * 0.5f, thumbDrawR + shadowOffY, shadowInnerPaint);
		canvas.drawCircle(centerX, cy, thumbDrawR, thumbFillPaint);
		canvas.drawCircle(centerX, cy, thumbDrawR, thumbStrokePaint);
		float dotR = thumbDrawR * 0.42f;
		dotFillPaint.setColor(computeThumbDotColor());
		canvas.drawCircle(centerX, cy, dotR, dotFillPaint);
		canvas.drawCircle(centerX, cy, dotR, dotStrokePaint);
	}

	private void ensureCheckerShader(float density, boolean dark) {
		// Rebuilt only when the dark theme state changes; a size change needs no rebuild because
		// the shader repeats.
		if (checkerShader != null && lastCheckerDark == dark) {
			return;
		}
		lastCheckerDark = dark;
		// Each cell is 5dp but at least 4px; at density 3 that is 15px cells in a 30x30 tile of
		// two light and two dark squares.
		int size = Math.max(4, Math.round(5f * density));
		Bitmap bitmap = Bitmap.createBitmap(size * 2, size * 2, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		int lightCell = dark ? 0xFF3A3A3E : 0xFFFFFFFF;
		int darkCell = dark ? 0xFF242428 : 0xFFD4D4DA;
		paint.setColor(lightCell);
		canvas.drawRect(0f, 0f, size, size, paint);
		canvas.drawRect(size, size, size * 2f, size * 2f, paint);
		paint.setColor(darkCell);
		canvas.drawRect(size, 0f, size * 2f, size, paint);
		canvas.drawRect(0f, size, size, size * 2f, paint);
		checkerShader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		checkerPaint.setShader(checkerShader);
	}

	private void ensureTrackGradient(int w, int h, float inset, boolean rtl, boolean dark) {
		// Drops the alpha byte so the alpha gradient depends only on the color channels.
		int rgb = previewColor & 0x00FFFFFF;
		boolean sameBounds = w == lastW && h == lastH && rtl == lastRtl && mode == lastMode && dark == lastGradientDark;
		// Hue gradients depend only on bounds; saturation also on hue, value on hue and
		// saturation, alpha on the RGB.
		boolean sameMode = (mode != MODE_SATURATION && mode != MODE_VALUE && mode != MODE_ALPHA)
				|| (mode == MODE_SATURATION && Math.abs(hue - lastGradHue) < 0.001f)
				|| (mode == MODE_VALUE && Math.abs(hue - lastGradHue) < 0.001f && Math.abs(sat - lastGradSat) < 0.0005f)
				|| (mode == MODE_ALPHA && rgb == lastGradRgb);
		if (cachedGradient != null && sameBounds && sameMode) {
			return;
		}
		lastW = w;
		lastH = h;
		lastMode = mode;
		lastRtl = rtl;
		lastGradientDark = dark;
		lastGradHue = hue;
		lastGradSat = sat;
		lastGradRgb = rgb;
		// RTL swaps the ends so the gradient runs in the same direction as the value.
		float startX = rtl ? w - inset : inset;
		float endX = rtl ? inset : w - inset;
		if (mode == MODE_HUE) {
			cachedGradient = new LinearGradient(startX, 0f, endX, 0f, HUE_SPECTRUM, HUE_POSITIONS, Shader.TileMode.CLAMP);
		} else if (mode == MODE_SATURATION) {
			hsvTmp[0] = hue;
			hsvTmp[1] = 1f;
			hsvTmp[2] = 1f;
			int c = Color.HSVToColor(255, hsvTmp);
			cachedGradient = new LinearGradient(startX, 0f, endX, 0f, 0xFFFFFFFF, c, Shader.TileMode.CLAMP);
		} else if (mode == MODE_VALUE) {
			hsvTmp[0] = hue;
			hsvTmp[1] = sat;
			hsvTmp[2] = 1f;
			int c = Color.HSVToColor(255, hsvTmp);
			cachedGradient = new LinearGradient(startX, 0f, endX, 0f, 0xFF000000, c, Shader.TileMode.CLAMP);
		} else {
			// Runs from the fully transparent form of the RGB to its opaque form, over the
			// checkerboard.
			cachedGradient = new LinearGradient(startX, 0f, endX, 0f, rgb, rgb | 0xFF000000, Shader.TileMode.CLAMP);
		}
	}

	/**
	 * Returns the color at the thumb's position, shown as the dot in the thumb's center.
	 */
	private int computeThumbDotColor() {
		if (mode == MODE_HUE) {
			hsvTmp[0] = clampHue(value);
			hsvTmp[1] = 1f;
			hsvTmp[2] = 1f;
			return Color.HSVToColor(255, hsvTmp);
		}
		if (mode == MODE_SATURATION) {
			hsvTmp[0] = hue;
			hsvTmp[1] = clamp01(value);
			hsvTmp[2] = 1f;
			return Color.HSVToColor(255, hsvTmp);
		}
		if (mode == MODE_VALUE) {
			hsvTmp[0] = hue;
			hsvTmp[1] = sat;
			hsvTmp[2] = clamp01(value);
			return Color.HSVToColor(255, hsvTmp);
		}
		if (mode == MODE_ALPHA) {
			float ratio = clamp01(value);
			// Blends from light gray (224, 224, 228) toward the preview color; example: ratio 0.5
			// and red 0 give round(224 - 112) = 112.
			int r = Math.round(224f + (Color.red(previewColor) - 224) * ratio);
			int g = Math.round(224f + (Color.green(previewColor) - 224) * ratio);
			int b = Math.round(228f + (Color.blue(previewColor) - 228) * ratio);
			return Color.rgb(r, g, b);
		}
		return previewColor;
	}

	private float clampModeValue(float newValue) {
		// Depends on the current mode, so the same input is clamped to 360 in hue mode and to 1
		// otherwise.
		return mode == MODE_HUE ? clampHue(newValue) : clamp01(newValue);
	}

	private static float clampHue(float h) {
		// NaN is handled first because Math.min and Math.max would pass it through.
		if (Float.isNaN(h)) {
			return 0f;
		}
		float result = h;
		result = Math.max(0f, Math.min(360f, result));
		return result;
	}

	private static float clamp01(float v) {
		if (Float.isNaN(v)) {
			return 0f;
		}
		float result = v;
		result = Math.max(0f, Math.min(1f, result));
		return result;
	}
}
