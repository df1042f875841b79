/*
 * Stand-in for SystemUI's on-screen fingerprint control: fpModeForCustom picks the fingerprint mode
 * from the biometric controller's immersive flag, which ImmersiveFpHook clears for that call.
 */
package com.oplus.systemui.biometrics.finger.udfps;

import com.oplus.systemui.biometrics.OplusBiometricAuthController;

public class OnScreenFpControl {
    public static final int MODE_NORMAL = 0;
    public static final int MODE_IMMERSED = 1;

    public OplusBiometricAuthController oplusBiometricAuthController;

    public OnScreenFpControl(OplusBiometricAuthController controller) {
        oplusBiometricAuthController = controller;
    }

    public int fpModeForCustom() {
        return oplusBiometricAuthController.isImmersed ? MODE_IMMERSED : MODE_NORMAL;
    }
}
