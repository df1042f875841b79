/*
 * Stand-in for SystemUI's immersive lockscreen touch handler, which consumes every touch while the
 * lockscreen is immersive.
 */
package com.oplus.systemui.notification.lockscreen.immersive;

import android.view.MotionEvent;

public class OplusImmersiveTouchHandler {
    public int handledTouches;

    public boolean onTouchEvent(MotionEvent event) {
        handledTouches++;
        return true;
    }
}
