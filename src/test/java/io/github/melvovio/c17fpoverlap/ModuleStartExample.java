/*
 * The module-start example (README): does the framework's part and no more. It puts the settings
 * into the framework stand-in's remote prefs, loads the module from its META-INF/xposed entry into
 * "com.android.systemui" (and once into another package, which stays untouched), prints the
 * module's notes, then calls the hooked SystemUI stand-in members through the framework and
 * prints what each hook changed. Run under Robolectric, which hosts the Android classes here.
 */
package io.github.melvovio.c17fpoverlap;

import static io.github.melvovio.c17fpoverlap.HookTestSupport.idle;
import static io.github.melvovio.c17fpoverlap.HookTestSupport.settings;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.FrameLayout;

import com.android.keyguard.KeyguardUpdateMonitor;
import com.android.systemui.statusbar.StatusBarStateControllerImpl;
import com.android.systemui.statusbar.policy.KeyguardStateControllerImpl;
import com.oplus.posteffect.Blur;
import com.oplus.posteffect.manager.BlurDrawableManager;
import com.oplus.systemui.biometrics.OplusBiometricAuthController;
import com.oplus.systemui.biometrics.finger.udfps.OnScreenFingerprintUiMech;
import com.oplus.systemui.biometrics.finger.udfps.OnScreenFpControl;
import com.oplus.systemui.dynamicisland.DynamicIslandView;
import com.oplus.systemui.keyguard.clockstyle.OplusKeyguardStyleBaseUIControllerImpl;
import com.oplus.systemui.notification.fluidcloud.FluidCloudCardView;
import com.oplus.systemui.notification.lockscreen.OplusNotificationCapsuleInteractorImpl;
import com.oplus.systemui.notification.lockscreen.capsule.CapsuleItemView;
import com.oplus.systemui.notification.lockscreen.capsule.NotificationCapsuleContainer;
import com.oplus.systemui.notification.lockscreen.statemanager.LockScreenNotificationExtStateManager;
import com.oplus.systemui.panelanimation.platformblur.PlatformBlurManagerImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Map;

import stub.framework.XposedFramework;
import stub.framework.XposedService;

@RunWith(RobolectricTestRunner.class)
public class ModuleStartExample {

    /**
     * Prints the framework's notes from index from to the end of its log, so a caller can show
     * only the notes written after a point it recorded with XposedFramework.logs().size().
     */
    private static void notesSince(int from) {
        for (String line : XposedFramework.logs().subList(from, XposedFramework.logs().size())) {
            System.out.println("  note: " + line);
        }
    }

    @Test
    public void run() throws Throwable {
        XposedFramework.reset();
        // Starts from the full default settings and then overrides two keys: capsule alignment off
        // and fluid cloud debug mode on.
        Map<String, Object> prefs = ConfigStore.toMap(ConfigStore.createDefaults());
        prefs.put(ConfigStore.KEY_ALIGN, false);
        prefs.put(ConfigStore.KEY_FC_DEBUG_MODE, true);
        // The settings are handed over before either loadModule call, so the module starts with
        // these values.
        settings(prefs);
        ClassLoader loader = getClass().getClassLoader();

        System.out.println("== load in com.android.settings");
        // The note count printed right after this load shows whether loading into
        // com.android.settings wrote anything; notesSince(0) below prints every note from the
        // start, including any from this load.
        XposedFramework.loadModule(loader, "com.android.settings", loader);
        System.out.println("  notes: " + XposedFramework.logs().size());
        System.out.println("== load in com.android.systemui");
        XposedFramework.loadModule(loader, "com.android.systemui", loader);
        notesSince(0);

        System.out.println("== capsule position (updatePosition(500))");
        OplusKeyguardStyleBaseUIControllerImpl style = new OplusKeyguardStyleBaseUIControllerImpl();
        // Members called through XposedFramework.call run with the module's hooks; members called
        // directly, as the "stock" prints below do, run without them.
        XposedFramework.call(style, "updateCapsulePosition");
        OplusNotificationCapsuleInteractorImpl interactor = new OplusNotificationCapsuleInteractorImpl();
        XposedFramework.call(interactor, "updatePosition", 500);
        System.out.println("  align off: " + interactor.topMargin);
        // The trip from the app: MainActivity's align switch saves and pushes the settings through
        // XposedProvider to the framework's service stand-in, and HookConfig reloads them.
        Context app = RuntimeEnvironment.getApplication();
        // Saves the same settings, alignment off, as the app's local prefs, so the activity starts
        // with the switch off and the click below turns alignment on.
        ConfigStore.saveLocal(app, ConfigStore.openAppPrefs(app).prefs, true, ConfigStore.loadFromMap(prefs));
        XposedService.connect(app);
        Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.swAlign).performClick();
        // Lets the queued push and reload run before updatePosition is called again; reading
        // topMargin any earlier could still show the old value.
        idle(20);
        XposedFramework.call(interactor, "updatePosition", 500);
        System.out.println("  align on (switched in MainActivity while running): " + interactor.topMargin);
        // Only two keys are given here, alignment off and offset 40.
        settings(Map.of(ConfigStore.KEY_ALIGN, false, ConfigStore.KEY_OFFSET, 40));
        XposedFramework.call(interactor, "updatePosition", 500);
        System.out.println("  align off, offset 40: " + interactor.topMargin);

        System.out.println("== overlay and immersive fingerprint");
        // Turns alignment back on for the fingerprint checks that follow.
        settings(Collections.singletonMap(ConfigStore.KEY_ALIGN, true));
        OplusBiometricAuthController bio = new OplusBiometricAuthController();
        System.out.println("  overlay flag: stock " + bio.isNeedNotificationOverlayFingerPrint()
                + ", hooked " + XposedFramework.call(bio, "isNeedNotificationOverlayFingerPrint"));
        // Sets the stock flag to true, so the stock isImmersedState result is true and the hooked
        // result can be compared against it.
        bio.setImmersed(true);
        System.out.println("  immersed state: stock " + bio.isImmersedState()
                + ", hooked " + XposedFramework.call(bio, "isImmersedState"));
        // The fingerprint control is built on the same auth controller, so its mode reflects the
        // immersed flag set above.
        OnScreenFpControl fpControl = new OnScreenFpControl(bio);
        System.out.println("  fp mode: stock " + fpControl.fpModeForCustom()
                + ", hooked " + XposedFramework.call(fpControl, "fpModeForCustom"));

        System.out.println("== fingerprint icon under a capsule");
        // A Robolectric activity gives a real window and Context for the views below.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Context context = activity;
        FrameLayout root = new FrameLayout(context);
        activity.setContentView(root);
        NotificationCapsuleContainer container = new NotificationCapsuleContainer(context);
        CapsuleItemView capsule = new CapsuleItemView(context);
        container.addView(capsule);
        root.addView(container);
        KeyguardStateControllerImpl keyguard = new KeyguardStateControllerImpl();
        keyguard.notifyKeyguardState(true, false);
        LockScreenNotificationExtStateManager extState = new LockScreenNotificationExtStateManager();
        OnScreenFingerprintUiMech mech = new OnScreenFingerprintUiMech(context, new KeyguardUpdateMonitor(), keyguard, extState);
        // Delivers the keyguard-showing change through the framework so any hook on the callback
        // sees it, then moves the ext state to 1.
        XposedFramework.call(mech.keyguardStateCallback, "onKeyguardShowingChanged");
        XposedFramework.call(extState, "goToExtState", 1);
        // A static method, so the receiver is null and mech is its only argument; fpIconLayout,
        // read below, is only used after this call.
        XposedFramework.call(OnScreenFingerprintUiMech.class.getMethod("access$initWindow", OnScreenFingerprintUiMech.class), (Object) null, mech);
        // Puts the capsule's top 420 px above the screen's bottom edge, 20 px above the 400 px
        // where KeyguardFingerprintUtils puts the icon's centre; on a 2400 px display that is a
        // translationY of 1980.
        capsule.setTranslationY(context.getResources().getDisplayMetrics().heightPixels - 420);
        XposedFramework.call(container, "setShowing", true);
        // Waits long enough for the icon's alpha to settle before it is read; the same wait
        // follows the capsule hiding.
        idle(600);
        System.out.println("  icon alpha with the capsule over it: " + mech.fpIconLayout.getAlpha());
        XposedFramework.call(container, "setShowing", false);
        idle(600);
        System.out.println("  icon alpha after it leaves: " + mech.fpIconLayout.getAlpha());
        XposedFramework.call(extState, "goToExtState", 2);
        // The same runnable is run once directly and once through the framework, so the two
        // printed alphas differ only by the hook.
        mech.updateFpIconAlphaRunnable().run();
        System.out.println("  immersive state: stock icon alpha " + mech.fpIconLayout.getAlpha());
        XposedFramework.call(mech.updateFpIconAlphaRunnable(), "run");
        System.out.println("  immersive state: hooked icon alpha " + mech.fpIconLayout.getAlpha());
        // Returns the ext state to 0 once the immersive check is done.
        XposedFramework.call(extState, "goToExtState", 0);

        System.out.println("== fluid cloud card and island");
        FluidCloudCardView card = new FluidCloudCardView(context);
        card.mediaColor = 0xFFE9546B;
        DynamicIslandView island = new DynamicIslandView(context);
        // Each row is a label and a settings map applied in order; the rows name different keys,
        // and the third is labelled with stock values.
        Object[][] sets = {
                {"opacity 45, tint off, blur 60, island mask removed",
                        Map.of(ConfigStore.KEY_FC_OPACITY, 45, ConfigStore.KEY_FC_COLOR_ENABLED, false,
                                ConfigStore.KEY_FC_BLUR, 60, ConfigStore.KEY_FC_REMOVE_ISLAND_MASK, true)},
                {"opacity 100, tint 0xFF3366CC, blur 0, island mask kept",
                        Map.of(ConfigStore.KEY_FC_OPACITY, 100, ConfigStore.KEY_FC_COLOR_ENABLED, true,
                                ConfigStore.KEY_FC_COLOR, 0xFF3366CC, ConfigStore.KEY_FC_BLUR, 0,
                                ConfigStore.KEY_FC_REMOVE_ISLAND_MASK, false)},
                {"stock (tint off, opacity 100, match card off, island opacity 100)",
                        Map.of(ConfigStore.KEY_FC_COLOR_ENABLED, false, ConfigStore.KEY_FC_MATCH_CARD, false,
                                ConfigStore.KEY_FC_ISLAND_OPACITY, 100, ConfigStore.KEY_FC_BLUR, 100)},
        };
        for (Object[] set : sets) {
            // The cast is unchecked because the rows are Object arrays; the second element of each
            // row is always a Map.
            @SuppressWarnings("unchecked") Map<String, Object> values = (Map<String, Object>) set[1];
            settings(values);
            XposedFramework.call(card, "updateBackground");
            XposedFramework.call(island, "updateBackground");
            System.out.println("  " + set[0] + ":");
            // The cast requires updateBackground to leave a ColorDrawable as the background,
            // otherwise it throws ClassCastException; toHexString prints the ARGB value without a
            // prefix, so 0xFF3366CC prints as ff3366cc.
            System.out.println("    card background " + Integer.toHexString(((ColorDrawable) card.getBackground()).getColor())
                    + ", blur " + card.getBlurRadius() + ", mask " + (card.getMaskView().getVisibility() == View.VISIBLE));
            System.out.println("    island background " + Integer.toHexString(((ColorDrawable) island.getBackground()).getColor())
                    + ", mask " + (island.getMaskView().getVisibility() == View.VISIBLE));
        }

        System.out.println("== lockscreen blur heal");
        StatusBarStateControllerImpl statusBar = new StatusBarStateControllerImpl();
        statusBar.setState(1);
        PlatformBlurManagerImpl blur = new PlatformBlurManagerImpl(context, keyguard, statusBar);
        // Sets up the state to heal: preemptive blur on, then pauseBlur called through the
        // framework.
        Blur.setBlurPreemptive(context, true);
        XposedFramework.call(blur, "pauseBlur", "example", true);
        // The per-process instance, the same one Blur.resumeWindowBlur clears, so its
        // windowBlurPaused field shows whether the blur resumed.
        BlurDrawableManager drawable = BlurDrawableManager.Companion.getInstance(context);
        System.out.println("  before: preemptive " + Blur.isBlurPreemptive(context) + ", window blur paused " + drawable.windowBlurPaused);
        // Records the log size so that only the notes written by the heal pass are printed at the
        // end.
        int from = XposedFramework.logs().size();
        // A keyguard state change through the framework starts the heal pass; the wait lets it
        // finish before the blur state is printed again.
        XposedFramework.call(keyguard, "notifyKeyguardState", true, false);
        idle(400);
        System.out.println("  after a heal pass: preemptive " + Blur.isBlurPreemptive(context) + ", window blur paused " + drawable.windowBlurPaused);
        notesSince(from);
    }
}
