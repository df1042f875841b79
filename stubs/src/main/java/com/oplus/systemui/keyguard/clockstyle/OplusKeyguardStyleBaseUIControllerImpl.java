/*
 * Stand-in for SystemUI's keyguard clock-style controller, which places the lockscreen notification
 * capsule. It holds only what CapsulePositionHook uses: haveFp() and updateCapsulePosition().
 */
package com.oplus.systemui.keyguard.clockstyle;

public class OplusKeyguardStyleBaseUIControllerImpl {
    /** Whether fingerprint unlock is set up on the device. */
    public boolean fingerprintUnlock = true;
    public int capsulePositionUpdates;

    public boolean haveFp() {
        return fingerprintUnlock;
    }

    public void updateCapsulePosition() {
        capsulePositionUpdates++;
    }
}
