package io.github.melvovio.c17fpoverlap;

import static io.github.melvovio.c17fpoverlap.HookTestSupport.idle;
import static io.github.melvovio.c17fpoverlap.HookTestSupport.loadInSystemUi;
import static io.github.melvovio.c17fpoverlap.HookTestSupport.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.FrameLayout;

import com.android.keyguard.KeyguardUpdateMonitor;
import com.android.systemui.statusbar.StatusBarStateControllerImpl;
import com.android.systemui.statusbar.policy.KeyguardStateControllerImpl;
import com.oplus.posteffect.Blur;
import com.oplus.posteffect.manager.BlurDrawableManager;
import com.oplus.systemui.biometrics.OplusBiometricAuthController;
import com.oplus.systemui.biometrics.OplusBiometricAuthController$1$1;
import com.oplus.systemui.biometrics.finger.udfps.OnScreenFingerprintUiMech;
import com.oplus.systemui.biometrics.finger.udfps.OnScreenFpControl;
import com.oplus.systemui.keyguard.clockstyle.OplusKeyguardStyleBaseUIControllerImpl;
import com.oplus.systemui.notification.lockscreen.OplusNotificationCapsuleInteractorImpl;
import com.oplus.systemui.notification.lockscreen.capsule.CapsuleItemView;
import com.oplus.systemui.notification.lockscreen.capsule.NotificationCapsuleContainer;
import com.oplus.systemui.notification.lockscreen.statemanager.LockScreenNotificationExtStateManager;
import com.oplus.systemui.panelanimation.platformblur.PlatformBlurManagerImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Map;

import stub.framework.XposedFramework;

/** The hook jobs, each through FpOverlapModule's install path on the SystemUI stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FpOverlapModuleTest {

    @Test
    public void hooksOnlySystemUi() throws Exception {
        XposedFramework.reset();
        ClassLoader loader = getClass().getClassLoader();
        // Loading under the Settings package name has to leave the framework with no log lines and
        // the SystemUI method unhooked.
        XposedFramework.loadModule(loader, "com.android.settings", loader);
        assertTrue(XposedFramework.logs().isEmpty());
        assertFalse(XposedFramework.isHooked(OplusBiometricAuthController.class
                .getMethod("isNeedNotificationOverlayFingerPrint")));

        loadInSystemUi(Collections.emptyMap());
        assertTrue(XposedFramework.isHooked(OplusBiometricAuthController.class
                .getMethod("isNeedNotificationOverlayFingerPrint")));
        // The install logs report how many targets were hooked out of how many were expected, and
        // both jobs have to report all of them.
        assertTrue(XposedFramework.logs().contains("C17FpOverlap: LockscreenBlurGuardHook installed targets=5/5"));
        assertTrue(XposedFramework.logs().contains("C17FpOverlap: FpIconOverlapFade hooks installed: 6/6"));
    }

    @Test
    public void capsulePositionFollowsAlignAndOffset() throws Throwable {
        loadInSystemUi(Map.of(ConfigStore.KEY_ALIGN, false, ConfigStore.KEY_OFFSET, 0));
        OplusKeyguardStyleBaseUIControllerImpl style = new OplusKeyguardStyleBaseUIControllerImpl();
        // The style controller has to update the capsule position first; the interactor's
        // updatePosition adjustment depends on it.
        XposedFramework.call(style, "updateCapsulePosition");
        OplusNotificationCapsuleInteractorImpl interactor = new OplusNotificationCapsuleInteractorImpl();
        // With align off and offset 0, the requested 500 passes through unchanged.
        XposedFramework.call(interactor, "updatePosition", 500);
        assertEquals(500, interactor.topMargin);

        // Icon margin 400, icon 120, item 80: 400 - 60 - 40 + 96, then the user offset.
        settings(Map.of(ConfigStore.KEY_ALIGN, true, ConfigStore.KEY_OFFSET, -10));
        XposedFramework.call(interactor, "updatePosition", 500);
        // 400 − 60 − 40 + 96 = 396, and the offset of −10 brings it to 386; the requested 500 is
        // replaced, not adjusted.
        assertEquals(386, interactor.topMargin);

        settings(Map.of(ConfigStore.KEY_ALIGN, false, ConfigStore.KEY_OFFSET, 40));
        XposedFramework.call(interactor, "updatePosition", 500);
        // Even with align off the user offset is still added: 500 + 40 = 540.
        assertEquals(540, interactor.topMargin);

        // With the fingerprint-unlock flag cleared and the controller updated again, neither
        // alignment nor the offset of 40 applies, so 500 passes through.
        style.fingerprintUnlock = false;
        XposedFramework.call(style, "updateCapsulePosition");
        XposedFramework.call(interactor, "updatePosition", 500);
        assertEquals(500, interactor.topMargin);
    }

    @Test
    public void overlayFlagFollowsAlign() throws Throwable {
        loadInSystemUi(Map.of(ConfigStore.KEY_ALIGN, true));
        // The capsule position is updated before the flag is read, as in the test above.
        XposedFramework.call(new OplusKeyguardStyleBaseUIControllerImpl(), "updateCapsulePosition");
        OplusBiometricAuthController bio = new OplusBiometricAuthController();
        assertEquals(true, XposedFramework.call(bio, "isNeedNotificationOverlayFingerPrint"));
        settings(Map.of(ConfigStore.KEY_ALIGN, false));
        // The flag follows the current setting on every call, with no reload of the controller.
        assertEquals(false, XposedFramework.call(bio, "isNeedNotificationOverlayFingerPrint"));
    }

    @Test
    public void immersiveStateIsHiddenFromTheFingerprintOnlyWhileEnabled() throws Throwable {
        loadInSystemUi(Map.of(ConfigStore.KEY_IMMERSIVE_FP, true));
        OplusBiometricAuthController bio = new OplusBiometricAuthController();
        bio.setImmersed(true);
        // The hook changes only what isImmersedState reports: the controller's own field stays
        // true.
        assertEquals(false, XposedFramework.call(bio, "isImmersedState"));
        assertEquals(OnScreenFpControl.MODE_NORMAL, XposedFramework.call(new OnScreenFpControl(bio), "fpModeForCustom"));
        assertTrue(bio.isImmersed);

        OplusBiometricAuthController$1$1 collector = new OplusBiometricAuthController$1$1();
        // An ext-state event for state 2 sent to the collector is dropped, so the collector never
        // records it.
        XposedFramework.call(collector, "emit", new LockScreenNotificationExtStateManager.ExtStateEvent(2));
        assertEquals(null, collector.lastEvent);

        settings(Map.of(ConfigStore.KEY_IMMERSIVE_FP, false));
        // With the setting off, the real immersed state shows through again in both places.
        assertEquals(true, XposedFramework.call(bio, "isImmersedState"));
        assertEquals(OnScreenFpControl.MODE_IMMERSED, XposedFramework.call(new OnScreenFpControl(bio), "fpModeForCustom"));
    }

    @Test
    public void iconAlphaRunnableSeesImmersiveAsNormalAndStateIsRestored() throws Throwable {
        loadInSystemUi(Map.of(ConfigStore.KEY_IMMERSIVE_FP, true));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LockScreenNotificationExtStateManager ext = new LockScreenNotificationExtStateManager();
        OnScreenFingerprintUiMech mech = new OnScreenFingerprintUiMech(activity,
                new KeyguardUpdateMonitor(), new KeyguardStateControllerImpl(), ext);
        ext.goToExtState(2);
        // While the alpha runnable runs it sees ext state 2 as normal, so the icon stays fully
        // visible; afterwards the state manager still reports 2.
        XposedFramework.call(mech.updateFpIconAlphaRunnable(), "run");
        assertEquals(1f, mech.fpIconLayout.getAlpha(), 0f);
        assertEquals(2, ext.getExtStateEvent().getValue().newState);
    }

    /** A capsule item over the fingerprint icon fades the icon out; when it leaves, back in. */
    @Test
    public void fingerprintIconFadesUnderACapsule() throws Throwable {
        loadInSystemUi(Map.of(ConfigStore.KEY_HIDE_FP_ON_CAPSULE, true));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        NotificationCapsuleContainer container = new NotificationCapsuleContainer(activity);
        CapsuleItemView capsule = new CapsuleItemView(activity);
        container.addView(capsule);
        root.addView(container);
        KeyguardStateControllerImpl keyguard = new KeyguardStateControllerImpl();
        // The keyguard has to be showing and its callback fired before the window is set up,
        // otherwise the fade has no state to work from.
        keyguard.notifyKeyguardState(true, false);
        LockScreenNotificationExtStateManager ext = new LockScreenNotificationExtStateManager();
        OnScreenFingerprintUiMech mech = new OnScreenFingerprintUiMech(activity, new KeyguardUpdateMonitor(), keyguard, ext);
        XposedFramework.call(mech.keyguardStateCallback, "onKeyguardShowingChanged");
        XposedFramework.call(ext, "goToExtState", 1);
        // Invokes the static window-setup method by reflection with a null receiver and the mech
        // as its argument.
        XposedFramework.call(OnScreenFingerprintUiMech.class.getMethod("access$initWindow", OnScreenFingerprintUiMech.class),
                (Object) null, mech);
        // The icon is centred 400 px above the screen bottom; the 80 px capsule sits over it.
        capsule.setTranslationY(activity.getResources().getDisplayMetrics().heightPixels - 420);

        XposedFramework.call(container, "setShowing", true);
        idle(100);
        // After 100 ms the fade is still under way, somewhere strictly between 0 and 1.
        assertTrue(mech.fpIconLayout.getAlpha() > 0f && mech.fpIconLayout.getAlpha() < 1f);
        idle(500);
        // 600 ms after showing, the fade has finished at fully transparent.
        assertEquals(0f, mech.fpIconLayout.getAlpha(), 0f);

        XposedFramework.call(container, "setShowing", false);
        idle(600);
        assertEquals(1f, mech.fpIconLayout.getAlpha(), 0f);

        // A capsule below the icon, ext state 3 (like 0), or the setting off leave the icon shown.
        capsule.setTranslationY(activity.getResources().getDisplayMetrics().heightPixels - 200);
        XposedFramework.call(container, "setShowing", true);
        idle(600);
        assertEquals(1f, mech.fpIconLayout.getAlpha(), 0f);
        capsule.setTranslationY(activity.getResources().getDisplayMetrics().heightPixels - 420);
        // The capsule is back over the icon, but ext state 3 keeps the icon visible.
        XposedFramework.call(ext, "goToExtState", 3);
        idle(600);
        assertEquals(1f, mech.fpIconLayout.getAlpha(), 0f);
        XposedFramework.call(ext, "goToExtState", 1);
        settings(Map.of(ConfigStore.KEY_HIDE_FP_ON_CAPSULE, false));
        // 0 is View.VISIBLE; showing the container again with the setting off leaves the icon at
        // full alpha.
        XposedFramework.call(container, "setVisibility", 0);
        idle(600);
        assertEquals(1f, mech.fpIconLayout.getAlpha(), 0f);
    }

    @Test
    public void keyguardShowingHealsBlurFlagsButNotWhenOccluded() throws Throwable {
        loadInSystemUi(Collections.emptyMap());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        KeyguardStateControllerImpl keyguard = new KeyguardStateControllerImpl();
        StatusBarStateControllerImpl statusBar = new StatusBarStateControllerImpl();
        // Status bar state 1 is set before the blur manager is built from it.
        statusBar.setState(1);
        PlatformBlurManagerImpl blur = new PlatformBlurManagerImpl(activity, keyguard, statusBar);
        BlurDrawableManager drawable = BlurDrawableManager.Companion.getInstance(activity);
        Blur.setBlurPreemptive(activity, true);
        // Sets both flags the hook should clear: the preemptive blur flag above and this paused
        // window blur.
        XposedFramework.call(blur, "pauseBlur", "test", true);

        // The second argument is the occluded flag, and while occluded both flags stay set even
        // after 400 ms.
        XposedFramework.call(keyguard, "notifyKeyguardState", true, true);
        idle(400);
        assertTrue(Blur.isBlurPreemptive(activity));
        assertTrue(drawable.windowBlurPaused);

        // Once showing and not occluded, the hook clears both flags and marks blur as resumed.
        XposedFramework.call(keyguard, "notifyKeyguardState", true, false);
        idle(400);
        assertFalse(Blur.isBlurPreemptive(activity));
        assertFalse(drawable.windowBlurPaused);
        assertSame(Boolean.TRUE, blur.isBlurResumed);
    }
}
