/*
 * Stand-in for SystemUI's keyguard fingerprint utility singleton (a Kotlin object, read through
 * INSTANCE): where the under-display fingerprint icon sits, in px.
 */
package com.oplus.systemui.biometrics.finger;

public final class KeyguardFingerprintUtils {
    public static final KeyguardFingerprintUtils INSTANCE = new KeyguardFingerprintUtils();

    /** Distance of the icon's centre from the bottom of the screen. */
    public int iconMarginBottom = 400;
    /** Size of the icon while pressed. */
    public int pressedIconSize = 120;

    public int getIconMarginBottom() {
        return iconMarginBottom;
    }

    public int getPressedIconSize() {
        return pressedIconSize;
    }
}
