package io.github.melvovio.c17fpoverlap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.lang.ref.Reference;
import java.time.Duration;
import java.util.Map;
import java.util.function.IntSupplier;

import stub.framework.XposedFramework;
import stub.framework.XposedService;

/** The settings app's pages, run from MainActivity with the framework's service connected. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        // Resetting before the service connects makes the remote preferences start empty, and
        // connecting before the activity is built lets it push saves there.
        XposedFramework.reset();
        XposedService.connect(app);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private SharedPreferences local() {
        return app.getSharedPreferences(ConfigStore.PREFS_NAME, Context.MODE_PRIVATE);
    }

    private Map<String, ?> remote() {
        return XposedFramework.remotePreferences(ConfigStore.PREFS_NAME).getAll();
    }

    private void assertSaved(String key, Object value) {
        assertEquals(value, local().getAll().get(key));
        // A value counts as saved only if both stores hold it.
        assertEquals(value, remote().get(key));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Clicks can post their work, so the looper is drained before the test checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void lockscreenPageSavesAndPushesEachControl() {
        click(R.id.swAlign);
        ((SeekBar) activity.findViewById(R.id.sbOffset)).setProgress(40);
        // Progress was set to 40 and the plus button makes it 45.
        click(R.id.btnPlus);
        click(R.id.swImmersiveFp);

        assertSaved(ConfigStore.KEY_ALIGN, true);
        assertSaved(ConfigStore.KEY_OFFSET, 45);
        // The switch started on, so one click turns it off.
        assertSaved(ConfigStore.KEY_IMMERSIVE_FP, false);
        assertEquals("45", text(R.id.tvOffsetVal));
        // With the service connected, the status title shows the active text.
        assertEquals(activity.getString(R.string.status_title_active), text(R.id.tvStatusTitle));
    }

    @Test
    public void appearanceSubpageSavesShowsAndGoesBack() {
        click(R.id.navAppearance);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pageAppearance).getVisibility());
        click(R.id.rowFcCustomColor);
        // Applying the picker without changing it enables the tint and saves the default custom
        // colour.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPickerApply).performClick();
        assertSaved(ConfigStore.KEY_FC_COLOR_ENABLED, true);
        assertSaved(ConfigStore.KEY_FC_COLOR, ConfigStore.DEF_CUSTOM_COLOR);
        click(R.id.rowFcMenuOpacityBlur);
        // The opacity and blur row opens a subpage inside the same activity.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutFcSubpageRoot).getVisibility());
        ((SeekBar) activity.findViewById(R.id.sbFcOpacity)).setProgress(60);
        click(R.id.btnSubpageBack);
        click(R.id.rowFcMenuMasks);
        click(R.id.swFcRemoveShadeMask);

        assertSaved(ConfigStore.KEY_FC_OPACITY, 60);
        assertSaved(ConfigStore.KEY_FC_REMOVE_SHADE_MASK, true);
        assertEquals("Opacity 60% · blur 100%", text(R.id.tvSummaryOpacityBlur));
        // Only the shade mask was turned on here, so the count of 2 includes a removal that was
        // already on.
        assertEquals("2 mask(s) removed", text(R.id.tvSummaryMasks));
        activity.onBackPressed();
        // Back closes the subpage instead of the activity.
        assertEquals(View.GONE, activity.findViewById(R.id.layoutFcSubpageRoot).getVisibility());
    }

    @Test
    public void resetPutsOnlyThatPageBack() {
        click(R.id.swAlign);
        ((SeekBar) activity.findViewById(R.id.sbFcBlur)).setProgress(250);
        // The card page's reset brings blur back to its default and leaves the lock-screen align
        // setting alone.
        click(R.id.btnResetFc);

        assertSaved(ConfigStore.KEY_FC_BLUR, ConfigStore.DEF_FC_BLUR);
        assertSaved(ConfigStore.KEY_ALIGN, true);
        click(R.id.rowAboutResetAll);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Reset-all confirmed through the dialog does put align back to false.
        assertSaved(ConfigStore.KEY_ALIGN, false);
    }

    @Test
    public void aboutPageDebugModeAndALookSettingThatSurvivesRecreate() {
        click(R.id.navAbout);
        click(R.id.swAboutDebugMode);
        assertSaved(ConfigStore.KEY_FC_DEBUG_MODE, true);

        click(R.id.rowAboutDarkMode);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(ConfigStore.DARK_MODE_DARK);
        // The recreate has to bring back the dark theme, the About page that was open, and the
        // debug switch state from the saved settings.
        controller.recreate();
        activity = controller.get();

        assertTrue(ConfigStore.isDarkThemeActive(activity));
        assertEquals("Dark", text(R.id.tvAboutDarkModeVal));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pageAbout).getVisibility());
        assertTrue(((android.widget.CompoundButton) activity.findViewById(R.id.swAboutDebugMode)).isChecked());
    }

    private void chooseLanguage(int index) {
        click(R.id.navAbout);
        click(R.id.rowAboutLanguage);
        // The item index is the position in the language list; the activity is recreated so the
        // new locale applies.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        controller.recreate();
        activity = controller.get();
    }

    @Test
    public void choosingAChineseLanguageShowsTheAppInIt() {
        chooseLanguage(2);
        // Index 2 gives traditional-script strings, and index 3 below gives simplified-script
        // ones.
        assertEquals("關於", text(R.id.navAbout));
        assertEquals("模組已啟用", text(R.id.tvStatusTitle));
        assertEquals("語言", ((TextView) ((ViewGroup) activity.findViewById(R.id.rowAboutLanguage))
                .getChildAt(0)).getText().toString());

        chooseLanguage(3);
        assertEquals("关于", text(R.id.navAbout));
        assertEquals("模块已激活", text(R.id.tvStatusTitle));
    }

    @Test
    public void livingFlowStyleRecreatesWithItsLayoutSavesAndSwipesBack() {
        // Chosen from the first page: on About the living-flow backdrop would keep idle() running.
        click(R.id.rowAboutUiStyle);
        // The style only takes effect on recreate, which swaps in the living-flow layout with a
        // ProgressiveBlurFrameLayout at its root.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(ConfigStore.UI_STYLE_LIVING_FLOW);
        controller.recreate();
        activity = controller.get();
        assertTrue(activity.findViewById(R.id.layoutRootBlur) instanceof ProgressiveBlurFrameLayout);
        assertEquals("Living flow", text(R.id.tvAboutUiStyleVal));

        click(R.id.navAppearance);
        click(R.id.rowFcMenuHighlight);
        ((SeekBar) activity.findViewById(R.id.sbFcSingleGlow)).setProgress(7);
        assertSaved(ConfigStore.KEY_FC_SINGLE_GLOW_BOOST, 7);

        View subpage = activity.findViewById(R.id.layoutFcSubpageRoot);
        // A drag from the left edge to 80% of the width closes the subpage.
        LivingFlowViewsTest.swipe(subpage, subpage.getHeight() / 2f, 2, 60, 200, subpage.getWidth() * 0.8f);
        assertEquals(View.GONE, subpage.getVisibility());
    }

    @Test
    public void livingFlowAboutHeroShowsTheVersionAndAnimatesOnlyWhileAboutShows() {
        // Stored before the recreate so the living-flow layout is used.
        ConfigStore.setAppUiStyle(app, ConfigStore.UI_STYLE_LIVING_FLOW);
        controller.recreate();
        activity = controller.get();
        // The backdrop reposts a frame callback from each frame while it plays, so idle() would not
        // return: from here frames run only as the clock is moved on.
        ShadowChoreographer.setPaused(true);
        // The About hero shows the version text, and its logo layout stays hidden.
        assertEquals("1.0.1", text(R.id.tvAboutHeroVer));
        assertEquals(View.GONE, activity.findViewById(R.id.layoutAboutHeroLogo).getVisibility());
        int[] frames = new int[1];
        Drawable.Callback counter = new Drawable.Callback() {
            @Override
            public void invalidateDrawable(Drawable who) {
                frames[0]++;
            }

            @Override
            public void scheduleDrawable(Drawable who, Runnable what, long when) {
            }

            @Override
            public void unscheduleDrawable(Drawable who, Runnable what) {
            }
        };
        // Counts every frame the backdrop drawable invalidates.
        activity.findViewById(R.id.vAboutDynamicBg).getBackground().setCallback(counter);
        // A page change lands with the next frame (and the pause on leaving is posted after it),
        // so each count starts once that frame has run.
        IntSupplier framesIn200Ms = () -> {
            // The first 50 ms lets a pending page change or pause land before counting starts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            frames[0] = 0;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return frames[0];
        };
        assertEquals(0, framesIn200Ms.getAsInt());
        click(R.id.navAbout);
        // Frames are drawn only while About is showing and the activity is resumed.
        assertTrue(framesIn200Ms.getAsInt() > 0);
        controller.pause();
        assertEquals(0, framesIn200Ms.getAsInt());
        controller.resume();
        assertTrue(framesIn200Ms.getAsInt() > 0);
        click(R.id.navLockscreen);
        assertEquals(0, framesIn200Ms.getAsInt());
        // Keeps the counter strongly reachable until the end, so the counting can't stop early.
        Reference.reachabilityFence(counter); // the drawable holds its callback weakly
    }

    @Test
    public void firstRunMigratesTheOldGlobalsOnce() {
        // Clearing the local preferences makes this look like a first run, so the old globals are
        // read.
        local().edit().clear().commit();
        Settings.Global.putInt(app.getContentResolver(), "fct_opacity", 150);
        Settings.Global.putInt(app.getContentResolver(), "fct_enabled", 0);
        ConfigStore.SettingsData data = ConfigStore.loadFromPrefs(ConfigStore.openAppPrefs(app).prefs);
        // An old opacity of 150 is clamped to 100, and 0 becomes disabled.
        assertEquals(100, data.fcOpacity);
        assertFalse(data.fcEnabled);

        Settings.Global.putInt(app.getContentResolver(), "fct_opacity", 20);
        // Once migrated, later changes to the globals are ignored: opacity stays 100 instead of
        // 20.
        assertEquals(100, ConfigStore.loadFromPrefs(ConfigStore.openAppPrefs(app).prefs).fcOpacity);
    }
}
