/*
 * Stand-in for SystemUI's on-screen fingerprint icon view, which knows its UI mechanism.
 */
package com.oplus.systemui.biometrics.finger.udfps;

import android.content.Context;
import android.view.View;

public class OnScreenFingerprintIcon extends View {
    public final OnScreenFingerprintUiMech onScreenFingerprintUiMech;

    public OnScreenFingerprintIcon(Context context, OnScreenFingerprintUiMech mech) {
        super(context);
        onScreenFingerprintUiMech = mech;
    }

    /** Declared here, as in SystemUI, so that it can be hooked on this class. */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
    }
}
