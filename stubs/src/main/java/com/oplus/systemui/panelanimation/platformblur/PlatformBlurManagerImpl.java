/*
 * Stand-in for SystemUI's platform blur manager: pauseBlur and resumeBlur pause and resume the
 * window blur, and updatePlatformBlurState resumes it on the keyguard when no resume is recorded.
 */
package com.oplus.systemui.panelanimation.platformblur;

import android.content.Context;

import com.android.systemui.statusbar.StatusBarStateControllerImpl;
import com.android.systemui.statusbar.policy.KeyguardStateControllerImpl;
import com.oplus.posteffect.Blur;
import com.oplus.posteffect.manager.BlurDrawableManager;

import dagger.Lazy;

public class PlatformBlurManagerImpl {
    public final Context context;
    public final Lazy<KeyguardStateControllerImpl> keyguardStateController;
    public final StatusBarStateControllerImpl statusBarStateController;
    public Boolean isBlurResumed;
    public boolean unsupportBlur;

    public PlatformBlurManagerImpl(Context context, KeyguardStateControllerImpl keyguardState,
            StatusBarStateControllerImpl statusBarState) {
        this.context = context;
        this.keyguardStateController = () -> keyguardState;
        this.statusBarStateController = statusBarState;
    }

    public void updatePlatformBlurState(String reason) {
        if (isBlurResumed == null && keyguardStateController.get().isShowing()) {
            resumeBlur(reason);
        }
    }

    public void pauseBlur(String reason, boolean pauseWindow) {
        if (pauseWindow) BlurDrawableManager.Companion.getInstance(context).windowBlurPaused = true;
        isBlurResumed = false;
    }

    public void resumeBlur(String reason) {
        Blur.resumeWindowBlur(context);
        isBlurResumed = true;
    }

    public boolean isUnsupportBlur() {
        return unsupportBlur;
    }
}
