/*
 * Stand-in for the vendor post-effect blur entry points: the preemptive-blur flag and resuming
 * the paused window blur.
 */
package com.oplus.posteffect;

import android.content.Context;

import com.oplus.posteffect.manager.BlurDrawableManager;

public final class Blur {
    private static boolean sPreemptive;

    private Blur() {
    }

    public static boolean isBlurPreemptive(Context context) {
        return sPreemptive;
    }

    public static void setBlurPreemptive(Context context, boolean preemptive) {
        sPreemptive = preemptive;
    }

    public static void resumeWindowBlur(Context context) {
        BlurDrawableManager.Companion.getInstance(context).windowBlurPaused = false;
    }
}
