/*
 * The settings app's start. It loads a SettingsData through ConfigStore.openAppPrefs and
 * loadFromPrefs, binds every field to its control on the lockscreen, appearance and about pages
 * (and the appearance subpages), and on each change saves the data locally, pushes it to the
 * module through ConfigStore.pushRemote and updates both FluidCloudPreviewViews. The look settings
 * (language, dark mode, UI style, monet) go through ConfigStore's setters and are applied here:
 * locale and night mode in attachBaseContext, the theme and layout in onCreate (activity_main, or
 * activity_main_living_flow, whose own views bindLivingFlow wires), the accent over the whole tree.
 */
package io.github.melvovio.c17fpoverlap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import io.github.libxposed.service.XposedProvider;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

public class MainActivity extends Activity {

    /**
     * PAGES and NAVS are parallel: the navigation item at index i shows the page at index i.
     * PAGE_ABOUT indexes both.
     */
    private static final int[] PAGES = {R.id.pageLockscreen, R.id.pageAppearance, R.id.pageAbout};
    /** Index of the About page in PAGES. */
    private static final int PAGE_ABOUT = 2;
    private static final int[] NAVS = {R.id.navLockscreen, R.id.navAppearance, R.id.navAbout};
    /**
     * PANELS, PANEL_TITLES and the menu rows wired in onCreate share one order, so a subpage index
     * picks the panel, its title and its row together.
     */
    private static final int[] PANELS = {
            R.id.panelFcMenuOpacityBlur, R.id.panelFcMenuHighlight, R.id.panelFcMenuMasks};
    private static final int[] PANEL_TITLES = {
            R.string.menu_fc_opacity_blur_title, R.string.menu_fc_highlight_title,
            R.string.menu_fc_masks_title};
    /**
     * The order of LANGS matches the language label arrays in onCreate and bindAll; both look up a
     * label by the stored language's position here.
     */
    private static final String[] LANGS = {
            ConfigStore.LANG_SYSTEM, ConfigStore.LANG_EN, ConfigStore.LANG_ZH_TW, ConfigStore.LANG_ZH_CN};

    /**
     * DEBUG_ITEMS and DEBUG_POSTS hold ten entries each in the same order. The index the dialog
     * returns for a label selects the post action at that index.
     */
    private static final int[] DEBUG_ITEMS = {
            R.string.debug_item_pickup_dark_title, R.string.debug_item_pickup_white_title,
            R.string.debug_item_pickup_brand_title, R.string.debug_item_progress_title,
            R.string.debug_item_ride_title, R.string.debug_item_timer_title,
            R.string.debug_item_bigtext_title, R.string.debug_item_metric_title,
            R.string.debug_item_custom_title, R.string.debug_item_normal_title};
    private static final List<Consumer<Context>> DEBUG_POSTS = List.of(
            FluidCloudDebugTester::postPickupDark, FluidCloudDebugTester::postPickupWhite,
            FluidCloudDebugTester::postPickupBrand, FluidCloudDebugTester::postDeliveryProgress,
            FluidCloudDebugTester::postRideHailing, FluidCloudDebugTester::postTimerCountdown,
            FluidCloudDebugTester::postBigText, FluidCloudDebugTester::postMetricColorized,
            FluidCloudDebugTester::postCustomRemoteViews, FluidCloudDebugTester::postNormalNotification);

    /**
     * Prefs and data are set in onCreate before any control is bound. Every listener writes into
     * data and then calls changed.
     */
    private SharedPreferences prefs;
    private ConfigStore.SettingsData data;
    /** Set while the controls are filled from data, so their listeners don't save. */
    private boolean binding;
    /**
     * Index into PAGES of the visible page. It starts at 0 and is restored from the saved state.
     */
    private int page;
    /** Index into PANELS of the open subpage, or -1. */
    private int subpage = -1;
    /** The living-flow About card's backdrop; null in the classic UI. */
    private ColorOsDynamicBackdropView aboutBackdrop;

    /**
     * This runs before onCreate and before any resource lookup, so the overridden configuration
     * governs every string and night-mode resource the activity loads.
     */
    @Override
    protected void attachBaseContext(Context base) {
        // Language and an explicit dark mode override the configuration the resources see.
        Configuration cfg = new Configuration(base.getResources().getConfiguration());
        String lang = ConfigStore.getAppLanguage(base);
        // The system language leaves the configuration's locale as it is; any other stored tag
        // becomes the locale.
        if (!ConfigStore.LANG_SYSTEM.equals(lang)) cfg.setLocale(Locale.forLanguageTag(lang));
        int mode = ConfigStore.getAppDarkMode(base);
        if (mode != ConfigStore.DARK_MODE_SYSTEM) {
            // Only the night bits change. For example, with DARK_MODE_DARK the mask clears the
            // current night value and UI_MODE_NIGHT_YES is set, while the other uiMode bits are
            // kept.
            cfg.uiMode = (cfg.uiMode & ~Configuration.UI_MODE_NIGHT_MASK)
                    | (mode == ConfigStore.DARK_MODE_DARK
                    ? Configuration.UI_MODE_NIGHT_YES : Configuration.UI_MODE_NIGHT_NO);
        }
        super.attachBaseContext(base.createConfigurationContext(cfg));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and the content view are created, so the inflated
        // views take the dark or light theme.
        setTheme(ConfigStore.isDarkThemeActive(this)
                ? R.style.Theme_CouiFpOverlap_Dark : R.style.Theme_CouiFpOverlap_Light);
        super.onCreate(savedInstanceState);
        // The UI style decides which layout is inflated; both layouts are expected to carry the
        // ids bound below.
        boolean livingFlow = ConfigStore.isLivingFlowUi(this);
        setContentView(livingFlow ? R.layout.activity_main_living_flow : R.layout.activity_main);
        prefs = ConfigStore.openAppPrefs(this).prefs;
        data = ConfigStore.loadFromPrefs(prefs);

        // Each lambda captures its own final copy of the index.
        for (int i = 0; i < NAVS.length; i++) {
            final int index = i;
            findViewById(NAVS[i]).setOnClickListener(v -> showPage(index));
        }
        int[] menus = {R.id.rowFcMenuOpacityBlur, R.id.rowFcMenuHighlight, R.id.rowFcMenuMasks};
        for (int i = 0; i < menus.length; i++) {
            final int index = i;
            findViewById(menus[i]).setOnClickListener(v -> openSubpage(index));
        }
        findViewById(R.id.btnSubpageBack).setOnClickListener(v -> openSubpage(-1));
        // Minus and plus move the offset by OFFSET_STEP from the current value; zero sets it back
        // to 0. All three save through changeOffset.
        findViewById(R.id.btnMinus).setOnClickListener(v -> changeOffset(data.offset - ConfigStore.OFFSET_STEP));
        findViewById(R.id.btnPlus).setOnClickListener(v -> changeOffset(data.offset + ConfigStore.OFFSET_STEP));
        findViewById(R.id.btnZero).setOnClickListener(v -> changeOffset(0));
        // The lockscreen button resets only the lockscreen fields and the fluid-cloud button only
        // the fluid-cloud fields. Reset all asks for confirmation first.
        findViewById(R.id.btnResetLock).setOnClickListener(v -> reset(false, true));
        findViewById(R.id.btnResetFc).setOnClickListener(v -> reset(true, false));
        findViewById(R.id.rowAboutResetAll).setOnClickListener(v -> {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_reset_all_title)
                    .setMessage(R.string.dialog_reset_all_msg)
                    .setNegativeButton(R.string.btn_cancel, null)
                    .setPositiveButton(R.string.btn_confirm_reset, (d, w) -> reset(true, true))
                    .show();
            DynamicThemeHelper.tintAlertDialog(dialog, this);
        });
        findViewById(R.id.rowAboutDebugTester).setOnClickListener(v -> openDebugTester());
        // The checked item is the stored language's position in LANGS. Picking an item stores
        // LANGS at that position, then choose recreates the activity.
        findViewById(R.id.rowAboutLanguage).setOnClickListener(v -> choose(R.string.dialog_language_title,
                new int[]{R.string.lang_system, R.string.lang_en, R.string.lang_zh_tw, R.string.lang_zh_cn},
                Arrays.asList(LANGS).indexOf(ConfigStore.getAppLanguage(this)),
                which -> ConfigStore.setAppLanguage(this, LANGS[which])));
        // The stored dark mode value is used directly as the item index for the three labels:
        // system, light, dark.
        findViewById(R.id.rowAboutDarkMode).setOnClickListener(v -> choose(R.string.dialog_dark_mode_title,
                new int[]{R.string.dark_mode_system, R.string.dark_mode_light, R.string.dark_mode_dark},
                ConfigStore.getAppDarkMode(this), which -> ConfigStore.setAppDarkMode(this, which)));
        findViewById(R.id.rowAboutUiStyle).setOnClickListener(v -> choose(R.string.about_ui_style_title,
                new int[]{R.string.ui_style_classic, R.string.ui_style_living_flow},
                ConfigStore.getAppUiStyle(this), which -> ConfigStore.setAppUiStyle(this, which)));
        ((TextView) findViewById(R.id.tvDeviceModel)).setText(Build.MANUFACTURER + " " + Build.MODEL);
        // The ColorOS prefix is added only for a positive major version; otherwise only the
        // Android release is shown.
        int coloros = ConfigStore.getColorOsMajorVersion();
        ((TextView) findViewById(R.id.tvSysVersion)).setText((coloros > 0 ? "ColorOS " + coloros + " · " : "")
                + "Android " + Build.VERSION.RELEASE);

        // bindLivingFlow runs before showPage, because it sets aboutBackdrop, which showPage
        // checks. The classic UI leaves it null.
        if (livingFlow) bindLivingFlow();
        // bindAll fills the controls before the saved page and subpage are shown.
        bindAll();
        if (savedInstanceState != null) {
            page = savedInstanceState.getInt("page");
            // A missing subpage key means no subpage was open.
            subpage = savedInstanceState.getInt("subpage", -1);
        }
        showPage(page);
        openSubpage(subpage);
        // The accent is applied once over the whole inflated tree. The monet switch reapplies it
        // when toggled.
        DynamicThemeHelper.applyAccent(findViewById(R.id.layoutAppRoot), this);
        // The connection listener refreshes the status card whenever the provider's connection
        // changes; the direct call fills it now.
        XposedProvider.setConnectionListener(() -> updateStatus());
        updateStatus();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These two keys are what onCreate reads back after a configuration change or a recreate.
        outState.putInt("page", page);
        outState.putInt("subpage", subpage);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Playback is touched only when the About page is the one showing; on other pages showPage
        // keeps it paused.
        if (aboutBackdrop != null && page == PAGE_ABOUT) aboutBackdrop.resumePlayback();
    }

    @Override
    protected void onPause() {
        if (aboutBackdrop != null && page == PAGE_ABOUT) aboutBackdrop.pausePlayback();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Clearing the listener stops the provider from calling updateStatus on a destroyed
        // activity.
        XposedProvider.setConnectionListener(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open subpage first and leaves the activity only when no subpage is open.
        if (subpage >= 0) {
            openSubpage(-1);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The living-flow layout's own views: the blurred headers over the scrolling pages and the
     * subpage, the edge swipe that goes back from a subpage, the glass navigation bar and the
     * touch feedback on cards, menu rows and navigation items.
     */
    private void bindLivingFlow() {
        // The glass surfaces and touch feedback are built for the theme active now; a theme change
        // recreates the activity and runs this again.
        boolean dark = ConfigStore.isDarkThemeActive(this);
        ((ProgressiveBlurFrameLayout) findViewById(R.id.layoutRootBlur))
                .bindProgressiveBlur(R.id.layoutPageContainer, R.id.vTopHeaderBlur);
        SwipeableBlurFrameLayout subpageRoot = findViewById(R.id.layoutFcSubpageRoot);
        subpageRoot.bindProgressiveBlur(R.id.scrollFcSubpage, R.id.vSubpageHeaderBlur);
        subpageRoot.setEdgeSwipeEnabled(true);
        // While the edge swipe is dragged, the subpage follows the finger. When it ends, the
        // subpage snaps back, and a completed swipe then closes it.
        subpageRoot.setOnEdgeSwipeListener(new SwipeableBlurFrameLayout.OnEdgeSwipeListener() {
            @Override
            public void onSwipeStart() {
            }

            @Override
            public void onSwipeDrag(float dx, float fraction) {
                subpageRoot.setTranslationX(dx);
            }

            @Override
            public void onSwipeEnd(boolean completed) {
                subpageRoot.setTranslationX(0);
                if (completed) openSubpage(-1);
            }
        });
        ColorOsLivingFlowEngine.applyGlassSurface(findViewById(R.id.layoutBottomNav),
                ColorOsLivingFlowEngine.GlassPreset.BOTTOM_BAR_PILL, dark, 28f, false, true);
        ColorOsLivingFlowEngine.installSmoothOutline(findViewById(R.id.vNavSlidingPill), 28f, 1f, false, true);
        for (int id : new int[]{R.id.cardLockStatus, R.id.rowFcMenuOpacityBlur, R.id.rowFcMenuHighlight,
                R.id.rowFcMenuMasks, R.id.navLockscreen, R.id.navAppearance, R.id.navAbout}) {
            // The same action-row feedback profile is attached to the status card, the three menu
            // rows and the three navigation items.
            LivingFlowEffects.TouchFeedback.attach(findViewById(id),
                    LivingFlowEffects.TouchFeedback.Profile.ACTION_ROW, dark, 24f, false, false);
        }
        aboutBackdrop = findViewById(R.id.vAboutDynamicBg);
        View hero = findViewById(R.id.cardAboutDynamicHero);
        hero.setClipToOutline(true); // the backdrop takes the card's rounded corners
        // Tapping the hero card plays the backdrop's easter egg.
        hero.setOnClickListener(v -> aboutBackdrop.playEasterEgg());
        Drawable logo = ColorOsDynamicBackdropView.loadOfficialColorOsLogo(this);
        ((ImageView) findViewById(R.id.ivAboutHeroLogo)).setImageDrawable(logo);
        // When no logo could be loaded, its container is hidden instead of leaving an empty space.
        if (logo == null) findViewById(R.id.layoutAboutHeroLogo).setVisibility(View.GONE);
        try {
            ((TextView) findViewById(R.id.tvAboutHeroVer)).setText(
                    getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException ignored) {
            // Our own package is always installed.
        }
    }

    /** Fills every control from data and (re)attaches its listener. */
    private void bindAll() {
        // With binding set, setChecked and setProgress below still fire the listeners attached by
        // the previous bindAll, but those listeners return at once. Without the flag, bindAll
        // called from changed would save again and recurse.
        binding = true;
        // Lockscreen page.
        bindSwitch(R.id.swAlign, data.align, on -> data.align = on);
        // The offset bar is symmetric around zero, from -OFFSET_LIMIT to OFFSET_LIMIT, with no
        // unit on its label.
        bindSeek(R.id.sbOffset, R.id.tvOffsetVal, -ConfigStore.OFFSET_LIMIT, ConfigStore.OFFSET_LIMIT,
                data.offset, "", v -> data.offset = v);
        bindSwitch(R.id.swHideFpOnCapsule, data.hideFpOnCapsule, on -> data.hideFpOnCapsule = on);
        bindSwitch(R.id.swImmersiveFp, data.immersiveFp, on -> data.immersiveFp = on);
        bindSwitch(R.id.swAodNotifTranslucent, data.aodNotifTranslucent, on -> data.aodNotifTranslucent = on);
        bindSwitch(R.id.swLockNotifGlowFollowMedia, data.lockNotifGlowFollowMedia,
                on -> data.lockNotifGlowFollowMedia = on);

        // Appearance page: fluid cloud and its tint.
        bindSwitch(R.id.swFcEnabled, data.fcEnabled, on -> data.fcEnabled = on);
        bindSwitch(R.id.swFcCustomColor, data.fcColorEnabled, on -> {
            data.fcColorEnabled = on;
            // Turning the tint on while no colour is stored restores the last colour, or
            // DEF_CUSTOM_COLOR when there is none. A stored 0 counts as no colour here.
            if (on && data.fcColor == 0) {
                data.fcColor = data.fcLastColor != 0 ? data.fcLastColor : ConfigStore.DEF_CUSTOM_COLOR;
            }
        });
        bindColorRow(R.id.rowFcCustomColor, R.id.vFcTintSwatchDot, R.string.pref_fc_color_title,
                () -> data.fcColorEnabled ? data.fcColor : data.fcLastColor, c -> {
                    data.fcColor = c;
                    data.fcColorEnabled = true;
                });

        // Opacity & blur subpage.
        bindSeek(R.id.sbFcOpacity, R.id.tvFcOpacityVal, 0, 100, data.fcOpacity, "%", v -> data.fcOpacity = v);
        bindSeek(R.id.sbFcImmersiveOpacity, R.id.tvFcImmersiveOpacityVal, 0, 100, data.fcImmersiveOpacity, "%",
                v -> data.fcImmersiveOpacity = v);
        bindSeek(R.id.sbFcIslandOpacity, R.id.tvFcIslandOpacityVal, 0, 100, data.fcIslandOpacity, "%",
                v -> data.fcIslandOpacity = v);
        bindSeek(R.id.sbFcBlur, R.id.tvFcBlurVal, 0, ConfigStore.MAX_FC_BLUR, data.fcBlur, "%", v -> data.fcBlur = v);

        // Highlight subpage.
        bindSeek(R.id.sbFcBottomGlow, R.id.tvFcBottomGlowVal, 0, ConfigStore.MAX_FC_BOTTOM_GLOW,
                data.fcBottomGlow, "", v -> data.fcBottomGlow = v);
        bindSeek(R.id.sbFcBottomGlowChroma, R.id.tvFcBottomGlowChromaVal, 0, ConfigStore.MAX_FC_BOTTOM_GLOW_CHROMA,
                data.fcBottomGlowChroma, "", v -> data.fcBottomGlowChroma = v);
        bindSeek(R.id.sbFcSingleGlow, R.id.tvFcSingleGlowVal, 0, ConfigStore.MAX_FC_BOTTOM_GLOW,
                data.fcSingleGlow, "", v -> data.fcSingleGlow = v);
        bindSeek(R.id.sbFcSingleGlowChroma, R.id.tvFcSingleGlowChromaVal, 0, ConfigStore.MAX_FC_BOTTOM_GLOW_CHROMA,
                data.fcSingleGlowChroma, "", v -> data.fcSingleGlowChroma = v);
        bindSwitch(R.id.swFcCustomGlowColor, data.fcCustomGlowEnabled, on -> {
            data.fcCustomGlowEnabled = on;
            if (on && data.fcCustomGlowColor == 0) {
                // Unlike the tint, which tests fcLastColor against 0, the glow and mask switches
                // use their HasLast flags to decide whether a last colour exists.
                data.fcCustomGlowColor = data.fcCustomGlowHasLast
                        ? data.fcCustomGlowLastColor : ConfigStore.DEF_CUSTOM_COLOR;
            }
        });
        bindColorRow(R.id.rowFcCustomGlowColor, R.id.vFcGlowTintSwatchDot, R.string.pref_fc_custom_glow_color_title,
                () -> data.fcCustomGlowEnabled ? data.fcCustomGlowColor : data.fcCustomGlowLastColor, c -> {
                    data.fcCustomGlowColor = c;
                    data.fcCustomGlowEnabled = true;
                });

        // Masks subpage.
        bindSwitch(R.id.swFcMatchCard, data.fcMatchCard, on -> data.fcMatchCard = on);
        bindSwitch(R.id.swFcRemoveIslandMask, data.fcRemoveIslandMask, on -> data.fcRemoveIslandMask = on);
        bindSwitch(R.id.swFcRemoveShadeMask, data.fcRemoveShadeMask, on -> data.fcRemoveShadeMask = on);
        bindSwitch(R.id.swFcMaskFollowMedia, data.fcMaskFollowMedia, on -> data.fcMaskFollowMedia = on);
        bindSeek(R.id.sbFcMaskBrightness, R.id.tvFcMaskBrightnessVal, 0, 100, data.fcMaskBrightness, "%",
                v -> data.fcMaskBrightness = v);
        bindSeek(R.id.sbFcMaskChroma, R.id.tvFcMaskChromaVal, 0, 100, data.fcMaskChroma, "%",
                v -> data.fcMaskChroma = v);
        bindSeek(R.id.sbFcMaskStrength, R.id.tvFcMaskStrengthVal, 0, ConfigStore.MAX_FC_MASK_STRENGTH,
                data.fcMaskStrength, "%", v -> data.fcMaskStrength = v);
        bindSwitch(R.id.swFcCustomMaskColor, data.fcCustomMaskEnabled, on -> {
            data.fcCustomMaskEnabled = on;
            if (on && data.fcCustomMaskColor == 0) {
                data.fcCustomMaskColor = data.fcCustomMaskHasLast
                        ? data.fcCustomMaskLastColor : ConfigStore.DEF_CUSTOM_COLOR;
            }
        });
        bindColorRow(R.id.rowFcCustomMaskColor, R.id.vFcMaskTintSwatchDot, R.string.pref_fc_custom_mask_color_title,
                () -> data.fcCustomMaskEnabled ? data.fcCustomMaskColor : data.fcCustomMaskLastColor, c -> {
                    data.fcCustomMaskColor = c;
                    data.fcCustomMaskEnabled = true;
                });
        bindSwitch(R.id.swFcNonMediaMaskEnabled, data.fcNonMediaMaskEnabled, on -> data.fcNonMediaMaskEnabled = on);
        // The non-media mask row has no swatch (id 0), and picking a colour does not change its
        // enabled switch.
        bindColorRow(R.id.rowFcNonMediaMaskToggle, 0, R.string.pref_fc_non_media_mask_color_title,
                () -> data.fcNonMediaMaskColor, c -> data.fcNonMediaMaskColor = c);
        bindSeek(R.id.sbFcNonMediaMaskOpacity, R.id.tvFcNonMediaMaskOpacityVal, 0, ConfigStore.MAX_FC_MASK_STRENGTH,
                data.fcNonMediaMaskOpacity, "%", v -> data.fcNonMediaMaskOpacity = v);
        bindSeek(R.id.sbFcNonMediaFollowMaskOpacity, R.id.tvFcNonMediaFollowMaskOpacityVal, 0,
                ConfigStore.MAX_FC_MASK_STRENGTH, data.fcNonMediaFollowMaskOpacity, "%",
                v -> data.fcNonMediaFollowMaskOpacity = v);
        bindSeek(R.id.sbFcMaskGradStart, R.id.tvFcMaskGradStartVal, 0, 100, data.fcMaskGradStart, "%",
                v -> data.fcMaskGradStart = v);
        // The gradient midpoint has its own MIN and MAX bounds instead of 0 to 100.
        bindSeek(R.id.sbFcMaskGradMid, R.id.tvFcMaskGradMidVal, ConfigStore.MIN_FC_MASK_GRAD_MID,
                ConfigStore.MAX_FC_MASK_GRAD_MID, data.fcMaskGradMid, "%", v -> data.fcMaskGradMid = v);
        bindSeek(R.id.sbFcMaskGradEnd, R.id.tvFcMaskGradEndVal, 0, 100, data.fcMaskGradEnd, "%",
                v -> data.fcMaskGradEnd = v);
        bindSeek(R.id.sbFcMaskGradStrength, R.id.tvFcMaskGradStrengthVal, 0, ConfigStore.MAX_FC_MASK_STRENGTH,
                data.fcMaskGradStrength, "%", v -> data.fcMaskGradStrength = v);

        // About page.
        bindSwitch(R.id.swAboutDebugMode, data.fcDebugMode, on -> data.fcDebugMode = on);
        // The tester row is shown only in debug mode. Since changed runs bindAll again, toggling
        // debug mode shows or hides the row at once.
        findViewById(R.id.rowAboutDebugTester).setVisibility(data.fcDebugMode ? View.VISIBLE : View.GONE);
        ((CompoundButton) findViewById(R.id.swAboutMonet)).setChecked(ConfigStore.isMonetEnabled(this));
        ((CompoundButton) findViewById(R.id.swAboutMonet)).setOnCheckedChangeListener((b, on) -> {
            // Monet is stored by ConfigStore outside data, so it skips changed and only reapplies
            // the accent.
            ConfigStore.setMonetEnabled(this, on);
            DynamicThemeHelper.applyAccent(findViewById(R.id.layoutAppRoot), this);
        });
        ((TextView) findViewById(R.id.tvAboutLanguageVal)).setText(new int[]{R.string.lang_system,
                R.string.lang_en, R.string.lang_zh_tw, R.string.lang_zh_cn}[Arrays.asList(LANGS)
                .indexOf(ConfigStore.getAppLanguage(this))]);
        ((TextView) findViewById(R.id.tvAboutDarkModeVal)).setText(new int[]{R.string.dark_mode_system,
                R.string.dark_mode_light, R.string.dark_mode_dark}[ConfigStore.getAppDarkMode(this)]);
        ((TextView) findViewById(R.id.tvAboutUiStyleVal)).setText(ConfigStore.isLivingFlowUi(this)
                ? R.string.ui_style_living_flow : R.string.ui_style_classic);
        // The flag is cleared before the previews and summaries are drawn; neither of those fires
        // a control listener.
        binding = false;
        updatePreviewAndSummaries();
    }

    private void bindSwitch(int id, boolean value, Consumer<Boolean> setter) {
        CompoundButton sw = findViewById(id);
        sw.setChecked(value);
        // The listener is replaced on every bind, so each control holds only the setter from the
        // latest bindAll.
        sw.setOnCheckedChangeListener((b, on) -> {
            if (binding) return;
            setter.accept(on);
            changed();
        });
    }

    private void bindSeek(int seekId, int valueId, int min, int max, int value, String unit, IntConsumer setter) {
        SeekBar seek = findViewById(seekId);
        TextView label = findViewById(valueId);
        // Min and max are set before the progress so the value is not clamped to the old range.
        // For example, an offset of -20 set while min is still 0 would become 0.
        seek.setMin(min);
        seek.setMax(max);
        seek.setProgress(value);
        // The label is rewritten only here. During a drag it updates because changed runs bindAll
        // again, for example 80 with "%" shows "80%".
        label.setText(value + unit);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (binding) return;
                // Each step of a drag saves and pushes the data, not only the final value.
                setter.accept(progress);
                changed();
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
    }

    /** A colour row shows its colour on the swatch (if any) and opens the picker when tapped. */
    private void bindColorRow(int rowId, int swatchId, int titleRes, IntSupplier color, IntConsumer setter) {
        // The swatch is tinted with the colour at bind time. The picker reads the supplier when
        // tapped, so it opens at the current colour.
        if (swatchId != 0) findViewById(swatchId).getBackground().setTint(color.getAsInt());
        findViewById(rowId).setOnClickListener(v -> ColorPickerDialog.show(this, titleRes,
                color.getAsInt(), picked -> {
                    setter.accept(picked);
                    changed();
                }));
    }

    private void changeOffset(int offset) {
        // The value is stored as given; the refresh in changed moves the offset bar to it.
        data.offset = offset;
        changed();
    }

    /** Puts the fluid-cloud fields, the lockscreen fields or both back to the defaults. */
    private void reset(boolean fc, boolean lock) {
        // Worked cases: reset(true, false) starts from defaults and copies the six lockscreen
        // fields back from data; reset(false, true) keeps data and overwrites those six fields
        // with defaults in place; reset(true, true) starts from defaults, so the copies change
        // nothing.
        ConfigStore.SettingsData defaults = ConfigStore.createDefaults();
        ConfigStore.SettingsData next = fc ? defaults : data;
        ConfigStore.SettingsData lockSource = lock ? defaults : data;
        next.align = lockSource.align;
        next.offset = lockSource.offset;
        next.immersiveFp = lockSource.immersiveFp;
        next.hideFpOnCapsule = lockSource.hideFpOnCapsule;
        next.aodNotifTranslucent = lockSource.aodNotifTranslucent;
        next.lockNotifGlowFollowMedia = lockSource.lockNotifGlowFollowMedia;
        // Debug mode and fcVer always come from the current data, whichever parts are reset.
        next.fcDebugMode = data.fcDebugMode;
        next.fcVer = data.fcVer;
        data = next;
        changed();
        Toast.makeText(this, R.string.toast_reset_done, Toast.LENGTH_SHORT).show();
    }

    /** Saves, pushes and shows the current data. */
    private void changed() {
        // The data is saved locally, then sent to the module, then every control, swatch, preview
        // and summary is refreshed from it by bindAll.
        ConfigStore.saveLocal(this, prefs, true, data);
        ConfigStore.pushRemote(data);
        bindAll();
    }

    private void updatePreviewAndSummaries() {
        // Both previews, the one on the appearance page and the one in the subpage, get the same
        // parameters, so they always match.
        for (int id : new int[]{R.id.fcPreview, R.id.fcSubpagePreview}) {
            ((FluidCloudPreviewView) findViewById(id)).updateParams(data.fcEnabled, data.fcOpacity,
                    data.fcIslandOpacity, data.fcBlur, data.fcBottomGlow, data.fcBottomGlowChroma,
                    data.fcSingleGlow, data.fcSingleGlowChroma, data.fcColorEnabled, data.fcColor,
                    data.fcCustomMaskEnabled, data.fcCustomMaskColor, data.fcCustomGlowEnabled,
                    data.fcCustomGlowColor, data.fcRemoveIslandMask, data.fcMatchCard,
                    data.fcMaskFollowMedia, data.fcMaskBrightness, data.fcMaskChroma, data.fcMaskStrength,
                    data.fcNonMediaMaskEnabled, data.fcNonMediaMaskColor, data.fcNonMediaMaskOpacity,
                    data.fcNonMediaFollowMaskOpacity, data.fcMaskGradStart, data.fcMaskGradEnd,
                    data.fcMaskGradMid, data.fcMaskGradStrength);
        }
        ((TextView) findViewById(R.id.tvSummaryOpacityBlur)).setText(
                getString(R.string.summary_fc_opacity_blur_fmt, data.fcOpacity, data.fcBlur));
        ((TextView) findViewById(R.id.tvSummaryHighlight)).setText(
                getString(R.string.summary_fc_highlight_fmt, data.fcBottomGlow, data.fcSingleGlow));
        // The masks summary counts the removed masks, 0 to 2. For example, removing both the
        // island and the shade mask gives 2 and the removed format; none gives the stock text.
        int removed = (data.fcRemoveIslandMask ? 1 : 0) + (data.fcRemoveShadeMask ? 1 : 0);
        ((TextView) findViewById(R.id.tvSummaryMasks)).setText(removed == 0
                ? getString(R.string.summary_fc_masks_stock)
                : getString(R.string.summary_fc_masks_removed_fmt, removed));
    }

    private void updateStatus() {
        // Only the provider's connection state decides between the active and inactive title and
        // subtitle.
        boolean connected = XposedProvider.isConnected();
        ((TextView) findViewById(R.id.tvStatusTitle)).setText(
                connected ? R.string.status_title_active : R.string.status_title_inactive);
        ((TextView) findViewById(R.id.tvStatusSubtitle)).setText(
                connected ? R.string.status_sub_active : R.string.status_sub_inactive);
    }

    private void showPage(int index) {
        page = index;
        for (int i = 0; i < PAGES.length; i++) {
            findViewById(PAGES[i]).setVisibility(i == index ? View.VISIBLE : View.GONE);
        }
        // Both the backdrop and the header blur exist only in the living-flow layout, so the
        // classic UI skips this block.
        if (aboutBackdrop != null) {
            // The backdrop plays only while the About page shows, and the header blur then draws
            // no dimming layer over it. The pause is posted, because attaching the view restarts it,
            // and replayIfIdle restarts only the video, so the animation is resumed first.
            if (index == PAGE_ABOUT) {
                aboutBackdrop.resumePlayback();
                aboutBackdrop.replayIfIdle();
            } else {
                aboutBackdrop.post(aboutBackdrop::pausePlayback);
            }
            ((TopGradientBlurView) findViewById(R.id.vTopHeaderBlur)).setDynamicBackdrop(index == PAGE_ABOUT);
        }
        View nav = findViewById(NAVS[index]);
        View pill = findViewById(R.id.vNavSlidingPill);
        // The selected item's width and left edge are known only after layout, so the pill is
        // resized and slid on a posted run.
        nav.post(() -> {
            pill.getLayoutParams().width = nav.getWidth();
            pill.requestLayout();
            pill.animate().translationX(nav.getLeft());
        });
    }

    private void openSubpage(int index) {
        subpage = index;
        // The subpage root is hidden for -1 and the method returns early, leaving the panels as
        // they were.
        findViewById(R.id.layoutFcSubpageRoot).setVisibility(index >= 0 ? View.VISIBLE : View.GONE);
        if (index < 0) return;
        for (int i = 0; i < PANELS.length; i++) {
            // Only the panel at the index is shown, and the subpage title takes its matching
            // string.
            findViewById(PANELS[i]).setVisibility(i == index ? View.VISIBLE : View.GONE);
        }
        ((TextView) findViewById(R.id.tvSubpageTitle)).setText(PANEL_TITLES[index]);
    }

    /** The debug tester: posts one test notification, all of them, or clears them. */
    private void openDebugTester() {
        String[] items = new String[DEBUG_ITEMS.length];
        for (int i = 0; i < items.length; i++) items[i] = getString(DEBUG_ITEMS[i]);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_debug_title)
                .setItems(items, (d, which) -> debugPost(DEBUG_POSTS.get(which)))
                .setPositiveButton(R.string.btn_debug_post_all,
                        (d, w) -> debugPost(FluidCloudDebugTester::postAllFluidClouds))
                .setNeutralButton(R.string.btn_debug_clear_all, (d, w) -> {
                    FluidCloudDebugTester.clearAll(this);
                    Toast.makeText(this, R.string.toast_debug_cleared, Toast.LENGTH_SHORT).show();
                })
                .show();
        DynamicThemeHelper.tintAlertDialog(dialog, this);
    }

    private void debugPost(Consumer<Context> post) {
        // Without the notification permission it asks for it and posts nothing; the user taps
        // again once it is granted.
        if (!FluidCloudDebugTester.hasPostPermission(this)) {
            requestPermissions(new String[]{FluidCloudDebugTester.PERMISSION_POST_NOTIFICATIONS}, 1);
            Toast.makeText(this, R.string.toast_debug_perm_needed, Toast.LENGTH_LONG).show();
            return;
        }
        post.accept(this);
        Toast.makeText(this, R.string.toast_debug_posted, Toast.LENGTH_SHORT).show();
    }

    /** A single-choice dialog for a look setting; the pick is stored, then the activity recreated. */
    private void choose(int titleRes, int[] labels, int checked, IntConsumer store) {
        String[] items = new String[labels.length];
        for (int i = 0; i < labels.length; i++) items[i] = getString(labels[i]);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(titleRes)
                .setSingleChoiceItems(items, checked, (d, which) -> {
                    // The choice is stored before recreate, because the new instance reads the
                    // stored language, dark mode or UI style in attachBaseContext and onCreate.
                    d.dismiss();
                    store.accept(which);
                    recreate();
                })
                .show();
        // Each dialog here is tinted after show() has built its views.
        DynamicThemeHelper.tintAlertDialog(dialog, this);
    }
}
