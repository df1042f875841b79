/*
 * Stand-in for SystemUI's on-screen fingerprint UI mechanism: it owns the fingerprint icon layout
 * and its pressed icon, the optical UI handler, and the keyguard state it reads. Its inner classes
 * carry the binary names of SystemUI's compiled lambdas: updateFpIconAlpha$1 shows the icon unless
 * the lockscreen is in the immersive state (2), and keyguardStateCallback$1 follows the keyguard.
 */
package com.oplus.systemui.biometrics.finger.udfps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.android.keyguard.KeyguardUpdateMonitor;
import com.android.systemui.statusbar.policy.KeyguardStateControllerImpl;
import com.oplus.systemui.notification.lockscreen.statemanager.LockScreenNotificationExtStateManager;

import dagger.Lazy;

public class OnScreenFingerprintUiMech {
    public boolean isShowFpWhenBouncer;
    public boolean screenTurnedOff;
    public final KeyguardUpdateMonitor keyguardUpdateMonitor;
    public final KeyguardStateControllerImpl keyguardStateController;
    public final Lazy<LockScreenNotificationExtStateManager> lockScreenNotificationExtStateManagerLazy;
    public final Lazy<LockScreenNotificationExtStateManager> lockScreenExtStateControllerLazy;
    public final FrameLayout fpIconLayout;
    public final OnScreenFingerprintIcon pressedIcon;
    public final Handler opticalUiUpdateHandler = new Handler(Looper.getMainLooper());
    public final keyguardStateCallback$1 keyguardStateCallback = new keyguardStateCallback$1();
    public boolean windowAdded;

    public OnScreenFingerprintUiMech(Context context, KeyguardUpdateMonitor updateMonitor,
            KeyguardStateControllerImpl stateController, LockScreenNotificationExtStateManager extStateManager) {
        keyguardUpdateMonitor = updateMonitor;
        keyguardStateController = stateController;
        lockScreenNotificationExtStateManagerLazy = () -> extStateManager;
        lockScreenExtStateControllerLazy = () -> extStateManager;
        fpIconLayout = new FrameLayout(context);
        pressedIcon = new OnScreenFingerprintIcon(context, this);
        fpIconLayout.addView(pressedIcon);
    }

    public boolean getScreenTurnedOff() {
        return screenTurnedOff;
    }

    private void initWindow() {
        windowAdded = true;
    }

    public static void access$initWindow(OnScreenFingerprintUiMech mech) {
        mech.initWindow();
    }

    public Runnable updateFpIconAlphaRunnable() {
        return new updateFpIconAlpha$1();
    }

    public void onFpTouch(boolean down) {
        pressedIcon.setPressed(down);
    }

    public class updateFpIconAlpha$1 implements Runnable {
        @Override
        public void run() {
            int state = lockScreenExtStateControllerLazy.get().getExtStateEvent().getValue().newState;
            fpIconLayout.setAlpha(state == 2 ? 0f : 1f);
        }
    }

    public class keyguardStateCallback$1 {
        public void onKeyguardShowingChanged() {
            keyguardUpdateMonitor.mKeyguardShowing = keyguardStateController.isShowing();
        }
    }
}
