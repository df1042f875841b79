/*
 * Drives the custom views of the living-flow layout directly, under native graphics, so drawing
 * produces real pixels. The tests check a seek bar's measured width, the header blur's progressive
 * blur bound to views by id, and the edge-swipe report from the swipeable frame. The swipe helper
 * is shared with MainActivityTest.
 */
package io.github.melvovio.c17fpoverlap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/** The living-flow layout's own views, as MainActivity's living-flow layout uses them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LivingFlowViewsTest {
    /**
     * A plain activity that serves only as the views' context.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static void layOut(View view, int w, int h) {
        // Exact specs force the view to exactly w × h, so pixel positions in the tests are fixed.
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, w, h);
    }

    /** A finger down at the first x, moving through the others 100 ms apart, and up at the last. */
    static void swipe(View view, float y, float... xs) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xs.length; i++) {
            // The first point is always a down, even when it is the only one, in which case no up
            // is sent; the last point is an up, and everything between is a move.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // The events share a down time and are 100 ms apart, so the finger's speed is steady.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100L * i, action, xs[i], y, 0));
        }
    }

    @Test
    public void aWrapContentSeekBarTakesTheWidthItIsAllowed() {
        CouiPillSeekBar bar = new CouiPillSeekBar(activity);
        bar.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Measured with AT_MOST 500, the bar takes all 500 px instead of something smaller.
        assertEquals(500, bar.getMeasuredWidth());
    }

    @Test
    public void headerBlurBoundByIdsBlursItsTargetAndLeavesClearAreasClear() {
        // Bound before the children exist, as a layout may be bound before it is filled.
        ProgressiveBlurFrameLayout root = new ProgressiveBlurFrameLayout(activity);
        // Ids that are bound first are resolved later, once views with those ids have been added.
        root.bindProgressiveBlur(R.id.layoutPageContainer, R.id.vTopHeaderBlur);
        View target = new View(activity);
        target.setId(R.id.layoutPageContainer);
        target.setBackgroundColor(Color.RED);
        TopGradientBlurView overlay = new TopGradientBlurView(activity);
        overlay.setId(R.id.vTopHeaderBlur);
        overlay.setDynamicBackdrop(true);
        root.addView(target);
        root.addView(overlay);
        layOut(root, 400, 400);
        // Tells the root the target changed, so the overlay has fresh content to blur.
        root.onDescendantInvalidated(target, target);

        // The dynamic mask is strongest at 0.68 of the height.
        Bitmap out = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        out.eraseColor(Color.WHITE);
        overlay.draw(new Canvas(out));
        // y = 272 is 0.68 × 400, the row where the mask is strongest.
        int blurred = out.getPixel(200, 272);
        // Mostly red over the white base means the red target has been blurred into the overlay
        // there.
        assertTrue(Integer.toHexString(blurred), Color.red(blurred) > 200 && Color.green(blurred) < 100);

        // A target with nothing drawn leaves what lies beneath as it was.
        target.setBackground(null);
        out.eraseColor(Color.WHITE);
        overlay.draw(new Canvas(out));
        // With the background removed, the overlay adds nothing at the strongest row.
        assertEquals(Color.WHITE, out.getPixel(200, 272));
    }

    @Test
    public void anEdgeSwipeOverNoTouchableChildIsReported() {
        SwipeableBlurFrameLayout root = new SwipeableBlurFrameLayout(activity);
        layOut(root, 1000, 2000);
        List<Boolean> ends = new ArrayList<>();
        root.setEdgeSwipeEnabled(true);
        root.setOnEdgeSwipeListener(new SwipeableBlurFrameLayout.OnEdgeSwipeListener() {
            @Override
            public void onSwipeStart() {
            }

            @Override
            public void onSwipeDrag(float dx, float fraction) {
            }

            @Override
            public void onSwipeEnd(boolean completed) {
                ends.add(completed);
            }
        });
        // Starting at x = 2, at the left edge, and ending at 600 of 1000 counts as one completed
        // swipe; ends must hold exactly one true.
        swipe(root, 1000, 2, 60, 300, 600);
        assertEquals(List.of(true), ends);
    }
}
