/*
 * Stand-in for SystemUI's keyguard update monitor: only the keyguard-showing flag that the
 * fingerprint fade reads.
 */
package com.android.keyguard;

public class KeyguardUpdateMonitor {
    public boolean mKeyguardShowing;
}
