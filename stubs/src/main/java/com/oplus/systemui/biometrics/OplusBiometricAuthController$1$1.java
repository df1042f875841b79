/*
 * Stand-in for the biometric auth controller's collector of lockscreen ext-state events (a Kotlin
 * flow collector, compiled under this name): emit takes each event in and answers kotlin.Unit.
 */
package com.oplus.systemui.biometrics;

import kotlin.Unit;

public final class OplusBiometricAuthController$1$1 {
    /** The last event that reached the collector. */
    public Object lastEvent;

    public Object emit(Object event) {
        lastEvent = event;
        return Unit.INSTANCE;
    }
}
