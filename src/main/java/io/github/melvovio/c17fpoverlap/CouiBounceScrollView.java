/*
 * A vertical ScrollView whose child is stretched by translation past either end, with a
 * rubber-band curve, then brought back by a critically damped spring. Touch events flow from
 * dispatchTouchEvent through onInterceptTouchEvent into onTouchEvent, which splits each finger
 * delta between real scrolling and the overscroll offset. On release, either a spring starts from
 * the current stretch or an OverScroller fling starts. A fling that runs past an end becomes a
 * spring with the impact speed. The spring and the fling are mutually exclusive: every start goes
 * through stopAnimations, and each frame is driven by postOnAnimation with one Runnable per
 * animation.
 */
package io.github.melvovio.c17fpoverlap;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.OverScroller;
import android.widget.ScrollView;

/**
 * Bounce scroller:
 * - pull beyond top/bottom shows rubber-band overscroll
 * - release bounces back with damped spring
 * - scroll fling uses OverScroller
 * - fling into top/bottom end maps to the same edge bounce
 */
public class CouiBounceScrollView extends ScrollView {
    /**
     * Receives every new value of the visual offset: positive while content is pulled down past
     * the top, negative past the bottom, zero at rest.
     */
    public interface OnOverscrollListener {
        void onOverscrollChanged(float visualY);
    }

    /**
     * Slope of the rubber-band curve near zero: the first pixels of overscroll move the content
     * about 0.52 px per finger pixel.
     */
    private static final float RUBBER_DAMP_COEFF = 0.52f;
    /**
     * Fraction of the view height used as the stretch asymptote when it exceeds 160 dp.
     */
    private static final float MAX_STRETCH_RATIO = 0.42f;
    /**
     * Spring angular frequency in 1/s; the offset decays roughly as e^(-11.5 t), so by 0.2 s a
     * still release keeps about 10% of the stretch multiplied by (1 + 11.5 t).
     */
    private static final float SPRING_OMEGA = 11.5f;
    /**
     * Offsets at or below this many pixels count as rest: no spring, no drag grab.
     */
    private static final float SETTLE_THRESHOLD_PX = 0.4f;
    /**
     * Fraction of an edge-hitting fling velocity handed to the spring as its start velocity.
     */
    private static final float WALL_IMPACT_VEL_SCALE = 0.46f;


    private final int touchSlop;
    private final int minFlingVel;
    private final int maxFlingVel;

    private final OverScroller scroller;

    private VelocityTracker velocityTracker;

    private float downX;
    private float downY;
    private float lastY;
    /**
     * Unscaled finger travel beyond the edge, sign as in overscrollVisualY; rubberBand maps it to
     * the visual value, and inverseRubberBand recovers it when a bounce is grabbed.
     */
    private float overscrollRawY;
    /**
     * Current translation of the child; nonzero means the content is displaced and scrolling is
     * frozen until it returns to zero.
     */
    private float overscrollVisualY;

    private int activePointerId = MotionEvent.INVALID_POINTER_ID;
    private boolean isDragging;
    /**
     * Set through setDisallowParentOnDown; read in dispatchTouchEvent.
     */
    private boolean disallowParentOnDown;

    /**
     * Spring state: the offset and velocity (px, px/s) at springStartMs, from which each frame
     * evaluates the closed-form solution.
     */
    private boolean springRunning;
    private float springX0;
    private float springV0;
    private long springStartMs;

    /**
     * Allows one haptic tick per stretch; it re-arms once the offset returns within 0.5 px of
     * zero.
     */
    private boolean overscrollHapticArmed = true;

    /**
     * Fling state; lastFlingY avoids redundant scrollTo calls when the scroller position has not
     * changed between frames.
     */
    private boolean flingRunning;
    private int lastFlingY;

    private OnOverscrollListener overscrollListener;


    public CouiBounceScrollView(Context context) {
        this(context, null);
    }

    public CouiBounceScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CouiBounceScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The platform edge glow is disabled because the overscroll is drawn by translating the
        // child instead.
        setOverScrollMode(View.OVER_SCROLL_NEVER);
        ViewConfiguration cfg = ViewConfiguration.get(context);
        touchSlop = cfg.getScaledTouchSlop();
        minFlingVel = cfg.getScaledMinimumFlingVelocity();
        maxFlingVel = cfg.getScaledMaximumFlingVelocity();
        scroller = new OverScroller(context);
    }

    public void setOnOverscrollListener(OnOverscrollListener listener) {
        overscrollListener = listener;
    }

    /**
     * When true, all ancestors are asked not to intercept touch events
     * from the first DOWN frame on.
     */
    public void setDisallowParentOnDown(boolean disallow) {
        disallowParentOnDown = disallow;
    }

    /**
     * Walks the whole ancestor chain, not just the direct parent, so nested scrolling containers
     * above this view also stop intercepting.
     */
    private void requestDisallowAllParents(boolean disallow) {
        android.view.ViewParent p = getParent();
        while (p != null) {
            p.requestDisallowInterceptTouchEvent(disallow);
            p = p.getParent();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Runs before any intercept decision, so ancestors are told on DOWN itself rather than
        // only once a drag is recognised.
        if (ev != null && ev.getActionMasked() == MotionEvent.ACTION_DOWN && disallowParentOnDown) {
            requestDisallowAllParents(true);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Cancels both animations and clears drag state before jumping to the top, so no pending frame
     * can reapply an old offset afterward.
     */
    public void resetScrollAndBounce() {
        stopAnimations();
        isDragging = false;
        overscrollHapticArmed = true;
        activePointerId = MotionEvent.INVALID_POINTER_ID;
        overscrollRawY = 0f;
        setOverscrollVisualY(0f);
        scrollTo(0, 0);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Pending frame callbacks are removed here so neither runnable keeps firing after the view
        // leaves the window; the tracker is returned to its pool.
        stopAnimations();
        recycleVelocityTracker();
        super.onDetachedFromWindow();
    }

    @Override
    public void fling(int velocityY) {
        // External fling requests take the same path as a released drag, including the
        // edge-to-spring conversion.
        startFling(velocityY);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getActionMasked();
        // Once a drag is recognised, MOVE events are claimed so they go to onTouchEvent instead of
        // the children.
        if (action == MotionEvent.ACTION_MOVE && isDragging) {
            return true;
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                activePointerId = ev.getPointerId(0);
                downX = ev.getX();
                lastY = downY = ev.getY();
                initOrResetVelocityTracker();
                velocityTracker.addMovement(ev);

                // Stop spring/fling and keep gesture only if touch grabs stretched content.
                boolean grabBouncing = springRunning && Math.abs(overscrollVisualY) > 1f;
                stopAnimations();
                if (grabBouncing) {
                    // The touch resumes the stretch where the spring left it: the visible offset
                    // is converted back to raw travel so the next finger delta continues smoothly.
                    overscrollRawY = inverseRubberBand(overscrollVisualY);
                    isDragging = true;
                    return true;
                }

                // Let children receive DOWN first.
                isDragging = false;
                return false;
            }

            case MotionEvent.ACTION_MOVE: {
                if (activePointerId == MotionEvent.INVALID_POINTER_ID) {
                    return false;
                }
                int pointerIndex = ev.findPointerIndex(activePointerId);
                if (pointerIndex < 0) {
                    return false;
                }
                float x = ev.getX(pointerIndex);
                float y = ev.getY(pointerIndex);
                float dyTotal = Math.abs(y - downY);
                float dxTotal = Math.abs(x - downX);
                // A drag starts only past the touch slop and when vertical travel exceeds 1.05
                // times horizontal travel; mostly horizontal moves stay with the children.
                if (dyTotal > touchSlop && dyTotal > dxTotal * 1.05f) {
                    isDragging = true;
                    lastY = y;
                    initVelocityTrackerIfNotExists();
                    velocityTracker.addMovement(ev);
                    android.view.ViewParent vp = getParent();
                    if (vp != null) {
                        // Only the direct parent is asked here; onTouchEvent asks every ancestor
                        // when it recognises the drag itself.
                        vp.requestDisallowInterceptTouchEvent(true);
                    }
                    return true;
                }
                return false;
            }

            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(ev);
                return false;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isDragging = false;
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                recycleVelocityTracker();
                // The gesture ended before this view took it, but a leftover stretch still has to
                // spring back with no added velocity.
                if (Math.abs(overscrollVisualY) > SETTLE_THRESHOLD_PX) {
                    startSpring(overscrollVisualY, 0f);
                }
                return false;

            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Every event, including DOWN, is fed to the tracker so the release velocity covers the
        // whole gesture.
        initVelocityTrackerIfNotExists();
        velocityTracker.addMovement(ev);

        final int action = ev.getActionMasked();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Without a child there is nothing to scroll or stretch, so the gesture is not
                // consumed.
                if (getChildCount() == 0) {
                    return false;
                }
                activePointerId = ev.getPointerId(0);
                downX = ev.getX();
                lastY = downY = ev.getY();
                stopAnimations();
                overscrollRawY = Math.abs(overscrollVisualY) > SETTLE_THRESHOLD_PX
                        ? inverseRubberBand(overscrollVisualY)
                        : 0f;
                // Touching stretched content counts as an immediate drag, so the first MOVE
                // adjusts the stretch without waiting for the slop.
                isDragging = Math.abs(overscrollVisualY) > SETTLE_THRESHOLD_PX;
                return true;

            case MotionEvent.ACTION_POINTER_DOWN: {
                int actionIndex = ev.getActionIndex();
                // The newest finger becomes the active one and its position resets the reference
                // points, so the switch causes no jump.
                activePointerId = ev.getPointerId(actionIndex);
                downX = ev.getX(actionIndex);
                lastY = downY = ev.getY(actionIndex);
                return true;
            }

            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(ev);
                // After a possible pointer switch, lastY is re-read from the active pointer so the
                // next delta is measured from the right finger.
                int idx = ev.findPointerIndex(activePointerId);
                if (idx >= 0) {
                    lastY = ev.getY(idx);
                }
                return true;

            case MotionEvent.ACTION_MOVE: {
                int pointerIndex = ev.findPointerIndex(activePointerId);
                if (pointerIndex < 0) {
                    // If the active pointer is missing from this event, the first pointer takes
                    // over.
                    activePointerId = ev.getPointerId(0);
                    pointerIndex = 0;
                }
                float x = ev.getX(pointerIndex);
                float y = ev.getY(pointerIndex);
                // Before the slop is crossed, moves only test for a drag and change nothing.
                if (!isDragging) {
                    float dyTotal = Math.abs(y - downY);
                    float dxTotal = Math.abs(x - downX);
                    if (dyTotal > touchSlop && dyTotal > dxTotal * 1.05f) {
                        isDragging = true;
                        lastY = y;
                        requestDisallowAllParents(true);
                    }
                    return true;
                }

                // Finger moving up gives positive dy, which scrolls content toward larger scrollY.
                float dy = lastY - y;
                lastY = y;
                applyVerticalDragDelta(dy);
                return true;
            }

            case MotionEvent.ACTION_UP: {
                float velY = 0f;
                if (velocityTracker != null && activePointerId != MotionEvent.INVALID_POINTER_ID) {
                    // Velocity is in px/s, capped at the system maximum fling velocity, and read
                    // for the active pointer only.
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVel);
                    velY = velocityTracker.getYVelocity(activePointerId);
                }
                recycleVelocityTracker();
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                boolean wasDragging = isDragging;
                isDragging = false;

                if (Math.abs(overscrollVisualY) > SETTLE_THRESHOLD_PX) {
                    // Spring start speed is limited to 2400 dp/s; the finger velocity is scaled by
                    // 0.45 before clamping.
                    float max = getResources().getDisplayMetrics().density * 2400f;
                    // Follow release velocity, clamped.
                    float releaseVel = Math.max(-max, Math.min(max, velY * 0.45f));
                    // Cap velocity pointing back toward the rest position.
                    if ((overscrollVisualY > 0f && releaseVel < 0f)
                            || (overscrollVisualY < 0f && releaseVel > 0f)) {
                        // Speed toward rest is capped at 0.75 * omega * offset. Example: offset
                        // 100 px, finger flicking back at -1500 px/s becomes -862.5 px/s, avoiding
                        // a hard overshoot.
                        float counterVel = -overscrollVisualY * SPRING_OMEGA * 0.75f;
                        if (overscrollVisualY > 0f) {
                            releaseVel = Math.max(releaseVel, counterVel);
                        } else {
                            releaseVel = Math.min(releaseVel, counterVel);
                        }
                    }
                    startSpring(overscrollVisualY, releaseVel);
                } else if (wasDragging && Math.abs(velY) >= minFlingVel) {
                    // Scroll velocity is opposite to finger velocity.
                    startFling(-Math.round(velY));
                }
                return true;
            }

            case MotionEvent.ACTION_CANCEL:
                recycleVelocityTracker();
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                isDragging = false;
                if (Math.abs(overscrollVisualY) > SETTLE_THRESHOLD_PX) {
                    startSpring(overscrollVisualY, 0f);
                }
                return true;

            default:
                return true;
        }
    }

    /**
     * Only acts when the lifted finger is the active one; another remaining pointer then takes
     * over, and the tracker is cleared so the old finger's motion does not skew the release
     * velocity.
     */
    private void onSecondaryPointerUp(MotionEvent ev) {
        int idx = ev.getActionIndex();
        int pointerId = ev.getPointerId(idx);
        if (pointerId != activePointerId) {
            return;
        }
        int newIdx = idx == 0 ? 1 : 0;
        activePointerId = ev.getPointerId(newIdx);
        lastY = downY = ev.getY(newIdx);
        downX = ev.getX(newIdx);
        if (velocityTracker != null) {
            velocityTracker.clear();
        }
    }

    /**
     * While stretched at the top (visual > 0), moving the finger down adds raw travel, and moving
     * it up removes raw travel first. Any remainder then scrolls. Example: raw 30, dy 50 gives raw
     * 0 and 20 px of scroll. The bottom branch mirrors this with negative raw.
     */
    private void applyVerticalDragDelta(float dy) {
        if (overscrollVisualY > 0f) {
            if (dy < 0f) {
                overscrollRawY += -dy;
                dy = 0f;
            } else if (dy <= overscrollRawY) {
                overscrollRawY -= dy;
                dy = 0f;
            } else {
                dy -= overscrollRawY;
                overscrollRawY = 0f;
            }
            setOverscrollVisualY(overscrollRawY > 0f ? rubberBand(overscrollRawY) : 0f);
        } else if (overscrollVisualY < 0f) {
            if (dy > 0f) {
                overscrollRawY -= dy;
                dy = 0f;
            } else if (-dy <= -overscrollRawY) {
                overscrollRawY += -dy;
                dy = 0f;
            } else {
                dy += -overscrollRawY;
                overscrollRawY = 0f;
            }
            setOverscrollVisualY(overscrollRawY < 0f ? -rubberBand(-overscrollRawY) : 0f);
        }

        // Scrolling happens only once the offset is back to zero; sub-half-pixel deltas are
        // dropped because they would round to no scroll.
        if (overscrollVisualY != 0f || Math.abs(dy) < 0.5f) {
            return;
        }

        int currentScroll = getScrollY();
        int maxScroll = getMaxScrollY();
        // A delta that would pass an end scrolls exactly to that end, and the excess becomes raw
        // overscroll. Example: scrollY 10, dy -40 gives desired -30, so scroll to 0 and raw 30.
        int desiredY = currentScroll + Math.round(dy);

        if (desiredY < 0) {
            if (currentScroll != 0) {
                scrollTo(getScrollX(), 0);
            }
            overscrollRawY = -desiredY;
            setOverscrollVisualY(rubberBand(overscrollRawY));
        } else if (desiredY > maxScroll) {
            if (currentScroll != maxScroll) {
                scrollTo(getScrollX(), maxScroll);
            }
            // Past the bottom, raw is stored negative, so the visual offset is the negated
            // rubber-band of its magnitude.
            overscrollRawY = -(desiredY - maxScroll);
            setOverscrollVisualY(-rubberBand(-overscrollRawY));
        } else {
            scrollTo(getScrollX(), desiredY);
        }
    }

    private void startFling(int velY) {
        stopAnimations();
        if (getChildCount() == 0) {
            return;
        }

        int currentY = getScrollY();
        int range = getMaxScrollY();
        // Flinging further into an end that is already reached scrolls nothing; it becomes a
        // spring from zero stretch, pushing content away from that edge.
        if ((currentY <= 0 && velY < 0) || (currentY >= range && velY > 0)) {
            float max = getResources().getDisplayMetrics().density * 2400f;
            startSpring(0f, Math.max(-max, Math.min(max, -velY * WALL_IMPACT_VEL_SCALE)));
            return;
        }

        // Bounds are widened 18000 dp beyond both ends so the scroller runs past them;
        // stepFlingFrame detects that crossing and turns it into a bounce.
        int flingMax = Math.round(getResources().getDisplayMetrics().density * 18000f);
        int minY = -flingMax;
        int maxY = range + flingMax;
        lastFlingY = currentY;
        flingRunning = true;
        scroller.fling(getScrollX(), currentY, 0, velY, 0, 0, minY, maxY);
        postOnAnimation(flingFrameRunnable);
    }

    private final Runnable flingFrameRunnable = new Runnable() {
        @Override
        public void run() {
            stepFlingFrame();
        }
    };

    private void stepFlingFrame() {
        if (!flingRunning) {
            return;
        }

        // computeScrollOffset returns false once the scroller is finished, which ends the fling
        // without a bounce.
        if (!scroller.computeScrollOffset()) {
            flingRunning = false;
            return;
        }

        int y = scroller.getCurrY();
        int range = getMaxScrollY();

        if (y < 0) {
            // On crossing the top, the current scroller speed, scaled and capped at 2400 dp/s,
            // becomes a positive spring velocity, and the scroll is pinned to 0.
            float impact = Math.abs(scroller.getCurrVelocity());
            scrollTo(getScrollX(), 0);
            scroller.abortAnimation();
            flingRunning = false;
            float springVel = Math.min(getResources().getDisplayMetrics().density * 2400f,
                    impact * WALL_IMPACT_VEL_SCALE);
            // Impacts slower than 40 px/s just stop at the edge without a visible bounce.
            if (springVel > 40f) {
                startSpring(0f, springVel);
            }
            return;
        }
        if (y > range) {
            float impact = Math.abs(scroller.getCurrVelocity());
            scrollTo(getScrollX(), range);
            scroller.abortAnimation();
            flingRunning = false;
            float springVel = -Math.min(getResources().getDisplayMetrics().density * 2400f,
                    impact * WALL_IMPACT_VEL_SCALE);
            if (Math.abs(springVel) > 40f) {
                startSpring(0f, springVel);
            }
            return;
        }

        if (y != lastFlingY) {
            lastFlingY = y;
            scrollTo(getScrollX(), y);
        }
        if (!scroller.isFinished()) {
            postOnAnimation(flingFrameRunnable);
        } else {
            flingRunning = false;
        }
    }

    private void startSpring(float x0, float velocity) {
        stopAnimations();

        // Nothing to animate: the offset is cleared at once instead of posting a frame.
        if (Math.abs(x0) <= SETTLE_THRESHOLD_PX && Math.abs(velocity) <= 40f) {
            overscrollRawY = 0f;
            setOverscrollVisualY(0f);
            return;
        }

        springX0 = x0;
        springV0 = velocity;
        springStartMs = SystemClock.uptimeMillis();
        springRunning = true;
        postOnAnimation(springFrameRunnable);
    }

    private final Runnable springFrameRunnable = new Runnable() {
        @Override
        public void run() {
            stepSpringFrame();
        }
    };

    private void stepSpringFrame() {
        if (!springRunning) {
            return;
        }

        // Time comes from the clock rather than a frame count, so dropped frames do not slow the
        // spring.
        float t = Math.max(0f, (SystemClock.uptimeMillis() - springStartMs) / 1000f);
        float decay = (float) Math.exp(-SPRING_OMEGA * t);
        // Critically damped solution x(t) = (x0 + (v0 + omega * x0) t) e^(-omega t) and its
        // derivative. Example: x0 100, v0 0, t 0.2 s gives about 33 px.
        float x = (springX0 + (springV0 + SPRING_OMEGA * springX0) * t) * decay;
        float v = decay * (springV0 - (springX0 * SPRING_OMEGA + springV0) * SPRING_OMEGA * t);

        // Settles when near rest after at least 40 ms, which lets a spring starting at zero with a
        // push move first, or in any case after 1.2 s.
        if ((t > 0.04f && Math.abs(x) <= SETTLE_THRESHOLD_PX && Math.abs(v) <= 25f) || t > 1.2f) {
            springRunning = false;
            overscrollRawY = 0f;
            setOverscrollVisualY(0f);
            return;
        }

        setOverscrollVisualY(x);
        postOnAnimation(springFrameRunnable);
    }

    private void stopAnimations() {
        removeCallbacks(springFrameRunnable);
        removeCallbacks(flingFrameRunnable);
        springRunning = false;
        // The scroller is aborted only when a fling is active, so an idle scroller is left as it
        // is.
        if (flingRunning) {
            flingRunning = false;
            scroller.abortAnimation();
        }
    }

    private void setOverscrollVisualY(float y) {
        overscrollVisualY = y;
        // Tiny offsets re-arm the haptic; the tick fires only while dragging, once the stretch
        // reaches 6 dp, and only when ConfigStore.isLivingFlowUi is true.
        if (Math.abs(y) <= 0.5f) {
            overscrollHapticArmed = true;
        } else if (isDragging && overscrollHapticArmed) {
            float density = getResources().getDisplayMetrics().density;
            if (Math.abs(y) >= density * 6f) {
                overscrollHapticArmed = false;
                if (ConfigStore.isLivingFlowUi(getContext())) {
                    ColorOsLivingFlowEngine.performHaptic(this, ColorOsLivingFlowEngine.HapticKind.TICK);
                }
            }
        }
        View child = getChildCount() > 0 ? getChildAt(0) : null;
        if (child != null) {
            // Only the first child is translated; that translation is the whole visible stretch.
            child.setTranslationY(y);
        }
        if (overscrollListener != null) {
            overscrollListener.onOverscrollChanged(y);
        }
    }

    private int getMaxScrollY() {
        View child = getChildCount() > 0 ? getChildAt(0) : null;
        if (child == null) {
            return 0;
        }
        int parentH = Math.max(0, getHeight() - getPaddingTop() - getPaddingBottom());
        // Scroll range is child height minus inner height after padding, never negative, so
        // content shorter than the view cannot scroll but can still stretch.
        return Math.max(0, child.getHeight() - parentH);
    }

    private float getMaxStretchPx() {
        // Asymptote of the rubber-band curve: the larger of 160 dp and 42% of the view height.
        // Example: density 3 and height 2000 give 840 px.
        float base = 160f * getResources().getDisplayMetrics().density;
        return Math.max(base, getHeight() * MAX_STRETCH_RATIO);
    }

    private float rubberBand(float raw) {
        if (raw <= 0f) {
            return 0f;
        }
        float max = getMaxStretchPx();
        // Saturating curve c*raw*max / (max + c*raw), which approaches max but never reaches it.
        // Example: max 840, raw 200 gives about 92.5 px.
        return (raw * RUBBER_DAMP_COEFF * max) / (max + RUBBER_DAMP_COEFF * raw);
    }

    private float inverseRubberBand(float visual) {
        float absVisual = Math.abs(visual);
        if (absVisual <= 0f) {
            return 0f;
        }
        float max = getMaxStretchPx();
        // The input is clamped to 96% of max because the inverse diverges as visual nears max;
        // otherwise raw = visual*max / (c*(max - visual)), so 92.5 maps back to 200.
        float clamped = Math.min(absVisual, max * 0.96f);
        float raw = (clamped * max) / (RUBBER_DAMP_COEFF * (max - clamped));
        return visual >= 0f ? raw : -raw;
    }

    /**
     * On DOWN the tracker is cleared so velocity from an earlier gesture is not mixed in.
     */
    private void initOrResetVelocityTracker() {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        } else {
            velocityTracker.clear();
        }
    }

    private void initVelocityTrackerIfNotExists() {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
    }

    /**
     * Called on every gesture end and on detach; the null check makes repeated calls harmless.
     */
    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

}
