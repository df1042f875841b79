/*
 * A FrameLayout that asks a TopGradientBlurView overlay to refresh when a bound target child
 * redraws. Target and overlay are bound either by view ids, which are looked up again later while
 * still unresolved, or by direct references. Every descendant invalidation passes through
 * onDescendantInvalidated, which calls notifyTargetInvalidated only when the invalidated direct
 * child is the target and the overlay is visible.
 */
package io.github.melvovio.c17fpoverlap;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class ProgressiveBlurFrameLayout extends FrameLayout {
    /**
     * -1 means no id binding; the id fields are used only to retry lookups while the cached views
     * are null.
     */
    private int blurOverlayId = -1;

    private int blurTargetId = -1;

    private TopGradientBlurView cachedOverlay;

    private View cachedTarget;

    public ProgressiveBlurFrameLayout(Context context) {
        super(context);
    }

    public ProgressiveBlurFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgressiveBlurFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Either view may not exist yet; a null cache is retried in onDescendantInvalidated, and the
     * overlay is kept only if it is a TopGradientBlurView.
     */
    public void bindProgressiveBlur(int targetId, int overlayId) {
        this.blurTargetId = targetId;
        this.blurOverlayId = overlayId;
        this.cachedTarget = findViewById(targetId);
        View overlay = findViewById(overlayId);
        this.cachedOverlay = (overlay instanceof TopGradientBlurView) ? (TopGradientBlurView)overlay : null;
        if (this.cachedOverlay != null && this.cachedTarget != null)
            this.cachedOverlay.setBlurTargetView(this.cachedTarget);
    }

    public void bindProgressiveBlur(View target, TopGradientBlurView overlay) {
        // Reference binding clears the ids, so a null target or overlay passed here is never
        // looked up later.
        this.blurTargetId = -1;
        this.blurOverlayId = -1;
        this.cachedTarget = target;
        this.cachedOverlay = overlay;
        if (this.cachedOverlay != null && this.cachedTarget != null)
            this.cachedOverlay.setBlurTargetView(this.cachedTarget);
    }

    @Override
    public void onDescendantInvalidated(View child, View target) {
        super.onDescendantInvalidated(child, target);
        // Nothing is bound, so there is nothing to notify.
        if (this.cachedTarget == null && this.blurTargetId == -1)
            return;
        boolean lookedUp = false;
        if (this.cachedTarget == null && this.blurTargetId != -1) {
            this.cachedTarget = findViewById(this.blurTargetId);
            lookedUp = true;
        }
        View overlay;
        TopGradientBlurView topGradientBlurView = this.cachedOverlay;
        if (topGradientBlurView == null && this.blurOverlayId != -1) {
            overlay = findViewById(this.blurOverlayId);
            topGradientBlurView = (overlay instanceof TopGradientBlurView) ? (TopGradientBlurView)overlay : null;
            this.cachedOverlay = topGradientBlurView;
            lookedUp = true;
        }
        // A late lookup hands the overlay its target, as binding does when both already exist.
        if (lookedUp && this.cachedTarget != null && topGradientBlurView != null)
            topGradientBlurView.setBlurTargetView(this.cachedTarget);
        // child is the direct child on the invalidation path, so only a target that is a direct
        // child of this layout triggers a refresh; 0 is View.VISIBLE.
        if (this.cachedTarget != null && topGradientBlurView != null && child == this.cachedTarget && topGradientBlurView.getVisibility() == 0)
            topGradientBlurView.notifyTargetInvalidated();
    }
}
