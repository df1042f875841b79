/*
 * Stand-in for SystemUI's biometric auth controller: the immersive flag, the fingerprint icon's
 * visibility and hit area, the pending fingerprint show requests, and whether notifications may
 * overlay the fingerprint icon (stock: no). NativeOverlapHook and ImmersiveFpHook use these.
 */
package com.oplus.systemui.biometrics;

import android.graphics.Rect;

public class OplusBiometricAuthController {
    public boolean isImmersed;
    public boolean fpIconVisible = true;
    /** The fingerprint icon's area on screen. */
    public final Rect fingerViewArea = new Rect(480, 2000, 600, 2120);
    public boolean pendingFpShow;
    public boolean pendingFpState;

    public boolean isNeedNotificationOverlayFingerPrint() {
        return false;
    }

    public void setImmersed(boolean immersed) {
        isImmersed = immersed;
    }

    public boolean isImmersedState() {
        return isImmersed;
    }

    public boolean isFpIconVisible() {
        return fpIconVisible;
    }

    public boolean isInFingerViewArea(int x, int y) {
        return fingerViewArea.contains(x, y);
    }

    public void setPendingFpShow(boolean show) {
        pendingFpShow = show;
    }

    public void setPendingFpState(boolean state) {
        pendingFpState = state;
    }
}
