/*
 * Stand-in for SystemUI's keyguard state controller: notifyKeyguardState records whether the
 * keyguard shows and is occluded; the bouncer flag is set directly.
 */
package com.android.systemui.statusbar.policy;

public class KeyguardStateControllerImpl {
    public boolean mShowing;
    public boolean mOccluded;
    public boolean mPrimaryBouncerShowing;

    public void notifyKeyguardState(boolean showing, boolean occluded) {
        mShowing = showing;
        mOccluded = occluded;
    }

    public boolean isShowing() {
        return mShowing;
    }

    public boolean isVisible() {
        return mShowing && !mOccluded;
    }

    public boolean isOccluded() {
        return mOccluded;
    }
}
