/*
 * Stand-in for SystemUI's unlock animation controller extension: whether the unlock animation
 * runs, and the preemptive blur it sets for the panoramic AOD.
 */
package com.oplus.keyguard;

import android.content.Context;

import com.oplus.posteffect.Blur;

public class OplusKeyguardUnlockAnimationControllerExImpl {
    public final Context context;
    public boolean unlockAnimationRunning;
    public boolean blurPreemptiveStateOnlyInPanoramicAod;

    public OplusKeyguardUnlockAnimationControllerExImpl(Context context) {
        this.context = context;
    }

    public void onUnlockAnimationStarted() {
        unlockAnimationRunning = true;
    }

    public void onUnlockAnimationFinished() {
        unlockAnimationRunning = false;
    }

    public void setBlurPreemptive(boolean preemptive) {
        blurPreemptiveStateOnlyInPanoramicAod = preemptive;
        Blur.setBlurPreemptive(context, preemptive);
    }
}
