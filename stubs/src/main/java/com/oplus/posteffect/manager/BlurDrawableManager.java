/*
 * Stand-in for the vendor post-effect blur drawable manager (one per process, reached through its
 * Kotlin Companion): whether the window blur is paused.
 */
package com.oplus.posteffect.manager;

import android.content.Context;

public class BlurDrawableManager {
    public static final Companion Companion = new Companion();

    public boolean windowBlurPaused;

    public static final class Companion {
        private BlurDrawableManager instance;

        public synchronized BlurDrawableManager getInstance(Context context) {
            if (instance == null) instance = new BlurDrawableManager();
            return instance;
        }
    }
}
