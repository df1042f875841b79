/*
 * Stand-in for SystemUI's lockscreen notification capsule interactor: updatePosition(int) sets the
 * capsule's top margin, the argument CapsulePositionHook rewrites.
 */
package com.oplus.systemui.notification.lockscreen;

public class OplusNotificationCapsuleInteractorImpl {
    public int topMargin = -1;

    public void updatePosition(int topMargin) {
        this.topMargin = topMargin;
    }
}
