/*
 * A frame layout that takes over horizontal drags which start near the left or right edge and
 * below a top band, and reports them to a listener instead of the children. onInterceptTouchEvent
 * records the down point, then on each move decides whether the gesture is vertical (left to the
 * children) or horizontal (intercepted). After interception, onTouchEvent reports distance and
 * fraction, then decides completion from distance or fling speed. Both methods share the down
 * coordinates, the tracking and dragging flags and the velocity tracker, which are reset on up,
 * cancel, disable and detach.
 */
package io.github.melvovio.c17fpoverlap;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Swipe-from-edge only: horizontal drags starting at the left or right edge are taken over.
 * Non-edge drags fall through to the child views.
 */
public class SwipeableBlurFrameLayout extends ProgressiveBlurFrameLayout {

    /**
     * onSwipeStart is called from onInterceptTouchEvent when the drag is claimed; onSwipeDrag and
     * onSwipeEnd come from onTouchEvent afterwards.
     */
    public interface OnEdgeSwipeListener {
        /** Horizontal drag started from an edge */
        void onSwipeStart();

        /** @param dx horizontal distance, 0..width; @param fraction 0..1 */
        void onSwipeDrag(float dx, float fraction);

        /** @param completed true to accept the swipe, false to cancel */
        void onSwipeEnd(boolean completed);
    }

    /** Detect a finger swipe on either screen edge */
    private float downX, downY;
    private int touchSlop;
    private boolean tracking;
    private boolean dragging;

    /** Off until enabled */
    private boolean edgeSwipeEnabled = false;

    private float edgeWidthPx;
    private float topBarSafeY; // above this, never swipe

    /**
     * Held only while an edge gesture is tracked; obtained on down and recycled when the gesture
     * ends.
     */
    private VelocityTracker vt;
    private OnEdgeSwipeListener edgeListener;

    public SwipeableBlurFrameLayout(@NonNull Context context) { super(context); init(context); }
    public SwipeableBlurFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) { super(context, attrs); init(context); }
    public SwipeableBlurFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); init(context); }

    private void init(@NonNull Context ctx) {
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        // At density 2.0 this is 72px, so on a 1080px-wide view a down at x ≤ 72 or x ≥ 1008
        // qualifies.
        edgeWidthPx = 36f * dm.density; // 36dp from either edge
        topBarSafeY  = 96f * dm.density;// default top safe area
        touchSlop    = ViewConfiguration.get(ctx).getScaledTouchSlop();
    }

    /**
     * Clearing the flags while disabling stops onTouchEvent from consuming the rest of a gesture
     * already in progress.
     */
    public void setEdgeSwipeEnabled(boolean enabled) {
        edgeSwipeEnabled = enabled;
        if (!enabled) {
            tracking = false;
            dragging = false;
            recycleVt();
        }
    }

    /**
     * Compared against ev.getY(), so the value is measured from this view's top, not from the
     * screen top.
     */
    public void setTopBarSafeY(float yPx) { this.topBarSafeY = yPx; }

    public void setOnEdgeSwipeListener(@Nullable OnEdgeSwipeListener l) { this.edgeListener = l; }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!edgeSwipeEnabled || edgeListener == null) {
            return super.onInterceptTouchEvent(ev);
        }

        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            int w = getWidth();
            float x = ev.getX();
            float y = ev.getY();

            boolean inSafe = (y <= topBarSafeY);
            // w > 0 skips a view with no width yet. The down is still passed to super, so the
            // children receive it either way.
            if (w > 0 && !inSafe && (x <= edgeWidthPx || x >= w - edgeWidthPx)) {
                tracking = true;
                dragging = false;
                downX = ev.getRawX();
                downY = ev.getRawY();
                initVt();
                vt.addMovement(ev);
            } else {
                tracking = false;
            }
            return super.onInterceptTouchEvent(ev);
        } else if (action == MotionEvent.ACTION_MOVE && tracking) {
            if (vt != null) vt.addMovement(ev);
            // Raw screen coordinates keep the distance independent of where this view sits.
            float dx = Math.abs(ev.getRawX() - downX);
            float dy = Math.abs(ev.getRawY() - downY);

            // Vertical dominance -> let children scroll
            if (dy > touchSlop && dy > dx * 1.15f) {
                // Once released, the gesture stays with the children until the next down. For
                // example, with slop 16, dy = 20 and dx = 10 give 20 > 16 and 20 > 11.5.
                tracking = false;
                recycleVt();
                return super.onInterceptTouchEvent(ev);
            }
            // Horizontal swipe from the edge -> take over
            float dxRL = ev.getRawX() - downX; // right->left: negative
            // With slop 16, dx = 30 and dy = 10 give 30 > 16 and 30 > 12, so the drag is claimed.
            // Moves that pass neither test are checked again on the next move.
            if (Math.abs(dxRL) > touchSlop && Math.abs(dxRL) > dy * 1.2f) {
                dragging = true;
                edgeListener.onSwipeStart();
                // Returning true sends ACTION_CANCEL to the child that held the gesture.
                return true; // intercept; move events go to onTouchEvent
            }
            return super.onInterceptTouchEvent(ev);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            tracking = false;
            dragging = false;
            recycleVt();
            return super.onInterceptTouchEvent(ev);
        }
        return super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Without a claimed drag, touches are handled as a normal frame layout.
        if (!dragging || edgeListener == null) {
            // When no child takes an edge down, the down and the moves after it come here without
            // passing onInterceptTouchEvent, so this view keeps the gesture and judges them there.
            if (tracking && edgeListener != null) {
                onInterceptTouchEvent(ev);
                return true;
            }
            return super.onTouchEvent(ev);
        }

        if (vt != null) vt.addMovement(ev);
        // A floor of 1 keeps the fraction from dividing by zero.
        int w = Math.max(1, getWidth());
        int action = ev.getActionMasked();

        if (action == MotionEvent.ACTION_MOVE) {
            // abs makes drags from both edges positive; the value is clamped to 0..w, so the
            // fraction stays within 0..1.
            float dx = Math.max(0, Math.min(w, Math.abs(ev.getRawX() - downX)));
            float fraction = dx / (float) w;
            edgeListener.onSwipeDrag(dx, fraction);
            return true;

        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Unlike the move case, this distance is not capped at the width.
            float dx = Math.max(0, Math.abs(ev.getRawX() - downX));
            float vx = 0f;
            if (vt != null) {
                // Units of 1000 give pixels per second; abs counts a fling in either direction.
                vt.computeCurrentVelocity(1000);
                vx = Math.abs(vt.getXVelocity());
            }
            recycleVt();
            tracking = false;
            dragging = false;

            // Threshold: 30% width or velocity above ~650dp/s
            float vThresh = 650f * getResources().getDisplayMetrics().density;
            // A cancel always reports false. At width 1080, dx > 324 completes; at density 2, the
            // speed threshold is 1300 px/s.
            boolean complete = (action == MotionEvent.ACTION_UP) && (dx > w * 0.30f || vx > vThresh);
            edgeListener.onSwipeEnd(complete);
            return true;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clears any gesture in progress so a later attach starts fresh.
        tracking = false;
        dragging = false;
        recycleVt();
        super.onDetachedFromWindow();
    }

    /**
     * An existing tracker is cleared and reused rather than obtained again.
     */
    private void initVt() {
        if (vt == null) {
            vt = VelocityTracker.obtain();
        } else {
            vt.clear();
        }
    }

    private void recycleVt() {
        // Setting the field to null makes repeated calls harmless and keeps the `vt != null`
        // checks from using a recycled tracker.
        if (vt != null) {
            vt.recycle();
            vt = null;
        }
    }
}
