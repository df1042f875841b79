/*
 * Keeps every setting of the module in one place: the preference keys, their defaults and ranges,
 * and the conversions between stored preferences, plain maps and the mutable SettingsData bag,
 * with values clamped whenever they are loaded or saved. On the app side, openAppPrefs first runs
 * a one-time migration from Settings.Global and then returns the local prefs. The UI edits a
 * SettingsData, saveLocal writes it back, and pushRemote sends the toMap output through
 * XposedProvider. On the hook side, HookConfig reads the same keys from the module's remote
 * preferences into volatile fields and reloads them after a change notification. The static
 * helpers also cover app look settings (language, dark mode, UI style, monet flag), major system
 * version detection and the sampled alpha ramp used for mask gradients.
 */
package io.github.melvovio.c17fpoverlap;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.TypedValue;

import io.github.libxposed.api.XposedModule;
import io.github.libxposed.service.XposedProvider;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Holder that cannot be instantiated, made of static helpers and the nested SettingsData,
 * HookConfig, AppPrefs and SmoothGradientSpec types. Every helper that takes a Context opens the
 * single preferences file named by PREFS_NAME.
 */
public final class ConfigStore {
    /**
     * These key strings are shared by the local prefs, the map given to pushRemote and the remote
     * reads in HookConfig. Renaming one makes values already stored under the old name unreadable.
     */
    public static final String KEY_ALIGN = "align_enabled";
    public static final String KEY_OFFSET = "user_offset";
    public static final String KEY_IMMERSIVE_FP = "immersive_fp_enabled";
    public static final String KEY_HIDE_FP_ON_CAPSULE = "hide_fp_on_capsule";
    public static final String KEY_AOD_NOTIF_TRANSLUCENT = "aod_notif_translucent";
    public static final String KEY_LOCK_NOTIF_GLOW_FOLLOW_MEDIA = "lock_notif_glow_follow_media";
    public static final String KEY_FC_ENABLED = "fc_enabled";
    public static final String KEY_FC_OPACITY = "fc_opacity";
    public static final String KEY_FC_IMMERSIVE_OPACITY = "fc_immersive_opacity";
    public static final String KEY_FC_ISLAND_OPACITY = "fc_island_opacity";
    public static final String KEY_FC_BLUR = "fc_blur";
    /**
     * Legacy glow key, whose scale put the neutral point at 100. Readers fall back to it only when
     * KEY_FC_BOTTOM_GLOW_BOOST is absent, and neither saveLocal nor toMap writes it.
     */
    public static final String KEY_FC_BOTTOM_GLOW = "fc_bottom_glow";
    /**
     * Current glow key, ranging 0..MAX_FC_BOTTOM_GLOW. When the single-glow keys below are absent,
     * loaders copy this value and its chroma twin into them.
     */
    public static final String KEY_FC_BOTTOM_GLOW_BOOST = "fc_bottom_glow_boost";
    public static final String KEY_FC_BOTTOM_GLOW_CHROMA = "fc_bottom_glow_chroma";
    public static final String KEY_FC_SINGLE_GLOW_BOOST = "fc_single_glow_boost";
    public static final String KEY_FC_SINGLE_GLOW_CHROMA = "fc_single_glow_chroma";
    /**
     * The presence of this key marks prefs written under the current scheme: if it exists, the
     * stored colors are used as they are. If it is absent, a nonzero KEY_FC_COLOR alone means the
     * tint is on, and colors are forced opaque by normalizeColor.
     */
    public static final String KEY_FC_COLOR_ENABLED = "fc_color_enabled";
    public static final String KEY_FC_COLOR = "fc_color";
    /**
     * The last-color keys remember the pick made before a color feature was switched off, so that
     * turning it back on can restore that pick. saveLocal copies the current color into them while
     * the feature is enabled.
     */
    public static final String KEY_FC_LAST_COLOR = "fc_last_color";
    public static final String KEY_FC_CUSTOM_MASK_ENABLED = "fc_custom_mask_enabled";
    public static final String KEY_FC_CUSTOM_MASK_COLOR = "fc_custom_mask_color";
    public static final String KEY_FC_CUSTOM_MASK_LAST_COLOR = "fc_custom_mask_last_color";
    public static final String KEY_FC_CUSTOM_GLOW_ENABLED = "fc_custom_glow_enabled";
    public static final String KEY_FC_CUSTOM_GLOW_COLOR = "fc_custom_glow_color";
    public static final String KEY_FC_CUSTOM_GLOW_LAST_COLOR = "fc_custom_glow_last_color";
    /**
     * Match-card defaults to true in every loader. It is also the fallback for
     * KEY_FC_REMOVE_ISLAND_MASK when that key is absent.
     */
    public static final String KEY_FC_MATCH_CARD = "fc_match_card";
    public static final String KEY_FC_REMOVE_ISLAND_MASK = "fc_remove_island_mask";
    public static final String KEY_FC_REMOVE_SHADE_MASK = "fc_remove_shade_mask";
    public static final String KEY_FC_MASK_FOLLOW_MEDIA = "fc_mask_follow_media";
    public static final String KEY_FC_MASK_BRIGHTNESS = "fc_mask_brightness";
    public static final String KEY_FC_MASK_CHROMA = "fc_mask_chroma";
    public static final String KEY_FC_MASK_STRENGTH = "fc_mask_strength";
    /**
     * Non-media mask colors pass through normalizePickerColor on every read and write, so they are
     * always opaque and never zero.
     */
    public static final String KEY_FC_NON_MEDIA_MASK_ENABLED = "fc_non_media_mask_enabled";
    public static final String KEY_FC_NON_MEDIA_MASK_COLOR = "fc_non_media_mask_color";
    public static final String KEY_FC_NON_MEDIA_MASK_LAST_COLOR = "fc_non_media_mask_last_color";
    public static final String KEY_FC_NON_MEDIA_MASK_OPACITY = "fc_non_media_mask_opacity";
    /**
     * When this key is absent, loaders copy the plain non-media opacity into the follow opacity.
     */
    public static final String KEY_FC_NON_MEDIA_FOLLOW_MASK_OPACITY = "fc_non_media_follow_mask_opacity";
    /**
     * Gradient start, end and mid are percentages along the gradient. They are always repaired
     * together by normalizeGradientPct, never one at a time.
     */
    public static final String KEY_FC_MASK_GRAD_START = "fc_mask_grad_start";
    public static final String KEY_FC_MASK_GRAD_END = "fc_mask_grad_end";
    public static final String KEY_FC_MASK_GRAD_MID = "fc_mask_grad_mid";
    public static final String KEY_FC_MASK_GRAD_STRENGTH = "fc_mask_grad_strength";
    public static final String KEY_FC_DEBUG_MODE = "fc_debug_mode";
    /**
     * Counter that saveLocal bumps on every save and that the migration bumps when it copies
     * anything, so readers can tell one saved state from the next.
     */
    public static final String KEY_FC_VER = "fc_ver";
    /**
     * Set once the Settings.Global migration has run or failed. saveLocal also writes it, so a
     * file created by a save never runs the migration.
     */
    public static final String KEY_FC_MIGRATED = "fc_migrated";
    /**
     * App appearance keys live in the same file as the hook settings. HookConfig never reads them,
     * and toMap leaves them out, so pushRemote never sends them.
     */
    public static final String KEY_APP_LANG = "app_lang";
    public static final String KEY_APP_MONET = "app_monet";
    public static final String KEY_APP_DARK_MODE = "app_dark_mode";
    public static final String KEY_APP_UI_STYLE = "app_ui_style";
    public static final String KEY_APP_LAST_SEEN_VERSION_CODE = "app_last_seen_version_code";
    /**
     * Language tags accepted by normalizeLanguage. Matching is exact and case-sensitive; any other
     * string becomes LANG_SYSTEM.
     */
    public static final String LANG_SYSTEM = "system";
    public static final String LANG_ZH_TW = "zh-TW";
    public static final String LANG_ZH_CN = "zh-CN";
    public static final String LANG_EN = "en";
    // App 外觀模式
    public static final int DARK_MODE_SYSTEM = 0;
    public static final int DARK_MODE_LIGHT = 1;
    public static final int DARK_MODE_DARK = 2;
    // UI 視覺風格
    public static final int UI_STYLE_CLASSIC = 0;
    public static final int UI_STYLE_LIVING_FLOW = 1;
    /**
     * Maximum number of messages a single HookConfig instance passes to XposedCompat.log. After
     * that, note drops every further message for the rest of the instance's lifetime.
     */
    private static final int LOG_LIMIT = 160;
    /**
     * Minimum gap between reload attempts while the remote prefs object has not been obtained;
     * only non-forced calls honor it.
     */
    private static final long RELOAD_THROTTLE_MS = 1000L;
    /**
     * Minimum gap between getRemotePreferences calls while none has succeeded. A forced reload
     * ignores this gap.
     */
    private static final long REMOTE_RETRY_INTERVAL_MS = 2000L;
    /**
     * Build properties read in array order by getColorOsMajorVersion. The first value that parses
     * to a positive major version wins.
     */
    private static final String[] COLOROS_VERSION_PROPS = {
            "ro.build.version.oplusrom",
            "ro.build.version.oplusrom.display",
            "ro.build.version.oplusrom.confidential",
            "ro.rom.different.version"
    };
    /**
     * Integer.MIN_VALUE means not yet computed. A failed lookup caches -1, so it is not retried on
     * later calls.
     */
    private static volatile int sCachedColorOsMajorVersion = Integer.MIN_VALUE;
    /**
     * -1 means not computed. Both UI style constants are non-negative, so a cached style can never
     * be mistaken for this marker.
     */
    private static volatile int sCachedDefaultUiStyle = -1;
    /**
     * Starting color offered when no last tint is stored. It is also the value of
     * DEF_NON_MEDIA_MASK_COLOR, so the non-media picker never holds zero.
     */
    public static final int DEF_CUSTOM_COLOR = 0xFF4FC3F7;
    /**
     * Zero doubles as the no-tint marker: normalizeColor leaves 0 unchanged, and in a file without
     * the enable flag any other stored color means the tint is on.
     */
    public static final int DEF_FC_COLOR = 0;
    /**
     * Opacity values are percentages from 0 to 100. HookConfig's float getters turn them into 0..1
     * scales; for example, 45 becomes 0.45.
     */
    public static final int DEF_FC_OPACITY = 100;
    public static final int DEF_FC_IMMERSIVE_OPACITY = 100;
    /**
     * Island opacity has its own default. When its key is absent but KEY_FC_OPACITY exists, the
     * loaders inherit the general opacity instead of using this value.
     */
    public static final int DEF_FC_ISLAND_OPACITY = 45;
    /**
     * Blur is a percentage of stock strength: 100 gives getFcBlurScale 1.0, and MAX_FC_BLUR gives
     * 3.0.
     */
    public static final int DEF_FC_BLUR = 100;
    /**
     * Zero means no boost. In the legacy KEY_FC_BOTTOM_GLOW scale, the same neutral point was 100.
     */
    public static final int DEF_FC_BOTTOM_GLOW = 0;
    public static final int DEF_FC_BOTTOM_GLOW_CHROMA = 0;
    public static final int DEF_FC_CUSTOM_MASK_COLOR = 0;
    public static final int DEF_FC_CUSTOM_GLOW_COLOR = 0;
    public static final int DEF_NON_MEDIA_MASK_COLOR = DEF_CUSTOM_COLOR;
    public static final int DEF_FC_NON_MEDIA_MASK_OPACITY = 100;
    public static final int DEF_FC_NON_MEDIA_FOLLOW_MASK_OPACITY = 100;
    /**
     * Mask brightness and chroma are percentages clamped to 0..100 through clampMaskPercent.
     */
    public static final int DEF_FC_MASK_BRIGHTNESS = 35;
    public static final int DEF_FC_MASK_CHROMA = 70;
    /**
     * Mask strength, the two non-media opacities and the gradient strength all share the
     * 0..MAX_FC_MASK_STRENGTH range, so 100 is a scale of 1.0 and 200 a scale of 2.0.
     */
    public static final int DEF_FC_MASK_STRENGTH = 100;
    public static final int DEF_FC_MASK_GRAD_START = 0;
    /**
     * By default the gradient runs from 0% to 80% with its midpoint at 50%.
     * isFcMaskGradTemplateModified compares the stored values against these defaults and the
     * default strength.
     */
    public static final int DEF_FC_MASK_GRAD_END = 80;
    public static final int DEF_FC_MASK_GRAD_MID = 50;
    public static final int DEF_FC_MASK_GRAD_STRENGTH = 100;
    /**
     * Upper bound used by clampMaskStrength; getFcMaskStrengthScale can therefore reach 2.0.
     */
    public static final int MAX_FC_MASK_STRENGTH = 200;
    /**
     * Keeping mid within 0.15..0.85 keeps the denominator in evaluateSmoothGradientFactor at or
     * above 0.15. That denominator moves linearly from m to 1 - m as t goes from 0 to 1.
     */
    public static final int MIN_FC_MASK_GRAD_MID = 15;
    public static final int MAX_FC_MASK_GRAD_MID = 85;
    /**
     * Smallest allowed distance between gradient start and end, in percentage points;
     * normalizeGradientPct enforces it.
     */
    public static final int MIN_FC_MASK_GRAD_SPAN = 10;
    /**
     * Number of intervals sampled across the ramp. buildSmoothGradient emits SMOOTH_GRAD_SAMPLES +
     * 1 ramp stops, plus an optional lead stop and tail stop.
     */
    public static final int SMOOTH_GRAD_SAMPLES = 16;
    public static final int MAX_FC_BLUR = 300;
    public static final int MAX_FC_BOTTOM_GLOW = 200;
    public static final int MAX_FC_BOTTOM_GLOW_CHROMA = 200;
    /**
     * clamp limits the offset to -OFFSET_LIMIT..OFFSET_LIMIT on every load, save and map
     * conversion.
     */
    public static final int OFFSET_LIMIT = 150;
    public static final int OFFSET_STEP = 5;
    /**
     * Name of both the local SharedPreferences file and the remote preferences group. The app side
     * and the hook side must use the same name.
     */
    public static final String PREFS_NAME = "config";
    public static final String PKG_NAME = "io.github.melvovio.c17fpoverlap";

    private ConfigStore() {
    }

    /**
     * Mutable snapshot of every hook setting, plus last-color fields that only the app uses.
     * Loaders fill it, the UI edits it, and saveLocal or toMap write it back. Values edited
     * directly are not range-checked until saveLocal or toMap clamps them.
     */
    public static final class SettingsData {
        public boolean align;
        public int offset;
        public boolean immersiveFp;
        public boolean hideFpOnCapsule;
        public boolean aodNotifTranslucent;
        public boolean lockNotifGlowFollowMedia;
        public boolean fcEnabled;
        public int fcOpacity;
        public int fcImmersiveOpacity;
        public int fcIslandOpacity;
        public int fcBlur;
        public int fcBottomGlow;
        public int fcBottomGlowChroma;
        public int fcSingleGlow;
        public int fcSingleGlowChroma;
        public boolean fcColorEnabled;
        public int fcColor;
        public int fcLastColor;
        public boolean fcCustomMaskEnabled;
        public int fcCustomMaskColor;
        public int fcCustomMaskLastColor;
        /**
         * Says whether fcCustomMaskLastColor holds a real pick. When it is false and the mask is
         * off, saveLocal removes the last-color key and toMap leaves it out, instead of storing
         * zero.
         */
        public boolean fcCustomMaskHasLast;
        public boolean fcCustomGlowEnabled;
        public int fcCustomGlowColor;
        public int fcCustomGlowLastColor;
        public boolean fcCustomGlowHasLast;
        public boolean fcMatchCard;
        public boolean fcRemoveIslandMask;
        public boolean fcRemoveShadeMask;
        public boolean fcMaskFollowMedia;
        public int fcMaskBrightness;
        public int fcMaskChroma;
        public int fcMaskStrength;
        public boolean fcNonMediaMaskEnabled;
        public int fcNonMediaMaskColor;
        public int fcNonMediaMaskLastColor;
        public int fcNonMediaMaskOpacity;
        public int fcNonMediaFollowMaskOpacity;
        public int fcMaskGradStart;
        public int fcMaskGradEnd;
        public int fcMaskGradMid;
        public int fcMaskGradStrength;
        public boolean fcDebugMode;
        public int fcVer;

        /**
         * Every field is a primitive, so this field-by-field copy shares nothing with the source.
         * A field added to the class must also be added here, or copies will silently reset it to
         * the Java default.
         */
        public SettingsData copy() {
            SettingsData out = new SettingsData();
            out.align = align;
            out.offset = offset;
            out.immersiveFp = immersiveFp;
            out.hideFpOnCapsule = hideFpOnCapsule;
            out.aodNotifTranslucent = aodNotifTranslucent;
            out.lockNotifGlowFollowMedia = lockNotifGlowFollowMedia;
            out.fcEnabled = fcEnabled;
            out.fcOpacity = fcOpacity;
            out.fcImmersiveOpacity = fcImmersiveOpacity;
            out.fcIslandOpacity = fcIslandOpacity;
            out.fcBlur = fcBlur;
            out.fcBottomGlow = fcBottomGlow;
            out.fcBottomGlowChroma = fcBottomGlowChroma;
            out.fcSingleGlow = fcSingleGlow;
            out.fcSingleGlowChroma = fcSingleGlowChroma;
            out.fcColorEnabled = fcColorEnabled;
            out.fcColor = fcColor;
            out.fcLastColor = fcLastColor;
            out.fcCustomMaskEnabled = fcCustomMaskEnabled;
            out.fcCustomMaskColor = fcCustomMaskColor;
            out.fcCustomMaskLastColor = fcCustomMaskLastColor;
            out.fcCustomMaskHasLast = fcCustomMaskHasLast;
            out.fcCustomGlowEnabled = fcCustomGlowEnabled;
            out.fcCustomGlowColor = fcCustomGlowColor;
            out.fcCustomGlowLastColor = fcCustomGlowLastColor;
            out.fcCustomGlowHasLast = fcCustomGlowHasLast;
            out.fcMatchCard = fcMatchCard;
            out.fcRemoveIslandMask = fcRemoveIslandMask;
            out.fcRemoveShadeMask = fcRemoveShadeMask;
            out.fcMaskFollowMedia = fcMaskFollowMedia;
            out.fcMaskBrightness = fcMaskBrightness;
            out.fcMaskChroma = fcMaskChroma;
            out.fcMaskStrength = fcMaskStrength;
            out.fcNonMediaMaskEnabled = fcNonMediaMaskEnabled;
            out.fcNonMediaMaskColor = fcNonMediaMaskColor;
            out.fcNonMediaMaskLastColor = fcNonMediaMaskLastColor;
            out.fcNonMediaMaskOpacity = fcNonMediaMaskOpacity;
            out.fcNonMediaFollowMaskOpacity = fcNonMediaFollowMaskOpacity;
            out.fcMaskGradStart = fcMaskGradStart;
            out.fcMaskGradEnd = fcMaskGradEnd;
            out.fcMaskGradMid = fcMaskGradMid;
            out.fcMaskGradStrength = fcMaskGradStrength;
            out.fcDebugMode = fcDebugMode;
            out.fcVer = fcVer;
            return out;
        }
    }

    /**
     * Hook 端設定讀取：透過 XposedModule 的 remote preferences 讀取，
     * 並在偏好變更時重新載入。
     */
    public static final class HookConfig {
        /**
         * Bound to the main looper, so remoteReloadTask always runs on the main thread, whichever
         * thread delivered the change callback.
         */
        private final Handler reloadHandler = new Handler(Looper.getMainLooper());
        private final XposedModule module;
        /**
         * Posted by the change listener. The forced reload it runs re-reads every key under the
         * instance lock.
         */
        private final Runnable remoteReloadTask = new Runnable() {
            @Override
            public void run() {
                reload(true);
            }
        };
        /**
         * Set after the first successful getRemotePreferences call and never replaced afterwards.
         * The change listener is registered on it once, at that moment.
         */
        private SharedPreferences remotePrefs;
        private SharedPreferences.OnSharedPreferenceChangeListener remoteListener;
        /**
         * Becomes true as soon as a remote prefs object is obtained, even if that object holds
         * none of the setting keys yet. From then on, non-forced reload calls return at once, and
         * only change notifications refresh the fields.
         */
        private volatile boolean remotePrefsReady;
        private volatile boolean alignEnabled;
        private volatile int userOffset;
        /**
         * These initializers are the values every getter returns until the first successful read,
         * and they match createDefaults.
         */
        private volatile boolean immersiveFpEnabled = true;
        private volatile boolean hideFpOnCapsule = true;
        private volatile boolean aodNotifTranslucent = false;
        private volatile boolean lockNotifGlowFollowMedia = false;
        private volatile boolean fcEnabled = true;
        private volatile int fcOpacity = DEF_FC_OPACITY;
        private volatile int fcImmersiveOpacity = DEF_FC_IMMERSIVE_OPACITY;
        private volatile int fcIslandOpacity = DEF_FC_ISLAND_OPACITY;
        private volatile int fcBlur = DEF_FC_BLUR;
        private volatile int fcBottomGlow = DEF_FC_BOTTOM_GLOW;
        private volatile int fcBottomGlowChroma = DEF_FC_BOTTOM_GLOW_CHROMA;
        private volatile int fcSingleGlow = DEF_FC_BOTTOM_GLOW;
        private volatile int fcSingleGlowChroma = DEF_FC_BOTTOM_GLOW_CHROMA;
        private volatile boolean fcColorEnabled = false;
        private volatile int fcColor = DEF_FC_COLOR;
        private volatile boolean fcCustomMaskEnabled = false;
        private volatile int fcCustomMaskColor = DEF_FC_CUSTOM_MASK_COLOR;
        private volatile boolean fcCustomGlowEnabled = false;
        private volatile int fcCustomGlowColor = DEF_FC_CUSTOM_GLOW_COLOR;
        private volatile boolean fcMatchCard = true;
        private volatile boolean fcRemoveIslandMask = true;
        private volatile boolean fcRemoveShadeMask = false;
        private volatile boolean fcMaskFollowMedia = false;
        private volatile int fcMaskBrightness = DEF_FC_MASK_BRIGHTNESS;
        private volatile int fcMaskChroma = DEF_FC_MASK_CHROMA;
        private volatile int fcMaskStrength = DEF_FC_MASK_STRENGTH;
        private volatile boolean fcNonMediaMaskEnabled = false;
        private volatile int fcNonMediaMaskColor = DEF_NON_MEDIA_MASK_COLOR;
        private volatile int fcNonMediaMaskOpacity = DEF_FC_NON_MEDIA_MASK_OPACITY;
        private volatile int fcNonMediaFollowMaskOpacity = DEF_FC_NON_MEDIA_FOLLOW_MASK_OPACITY;
        private volatile int fcMaskGradStart = DEF_FC_MASK_GRAD_START;
        private volatile int fcMaskGradEnd = DEF_FC_MASK_GRAD_END;
        private volatile int fcMaskGradMid = DEF_FC_MASK_GRAD_MID;
        private volatile int fcMaskGradStrength = DEF_FC_MASK_GRAD_STRENGTH;
        private volatile boolean fcDebugMode = false;
        /**
         * Copied from KEY_FC_VER but not among the fields compared in maybeNoteChange, so a
         * version bump on its own produces no log line.
         */
        private volatile int fcVer;
        /**
         * Reports where the current values came from. It stays "none" until a read from remote
         * prefs succeeds, then switches to the remote-prefs label.
         */
        private volatile String activeChannel = "none";
        /**
         * Uptime of the last getRemotePreferences attempt. It is touched only inside
         * tryLoadRemotePrefs, which runs under the instance lock.
         */
        private long lastRemoteInitAttemptMs;

        /**
         * Count of messages already passed to XposedCompat.log. It is guarded by the synchronized
         * note method.
         */
        private int loggedCount;
        /**
         * Forces the first maybeNoteChange call to log, even though the snapshot fields below
         * still hold Java defaults at that point.
         */
        private boolean firstLog = true;
        /**
         * Snapshot of the values last logged by maybeNoteChange. It serves only to suppress
         * repeated identical config lines.
         */
        private boolean lastLoggedAlign;
        private int lastLoggedOffset;
        private boolean lastLoggedImmFp;
        private boolean lastLoggedHideFp;
        private boolean lastLoggedAodNotifTranslucent;
        private boolean lastLoggedLockNotifGlowFollowMedia;
        private boolean lastLoggedFcEnabled;
        private int lastLoggedFcOpacity;
        private int lastLoggedFcImmersiveOpacity;
        private int lastLoggedFcIslandOpacity;
        private int lastLoggedFcBlur;
        private int lastLoggedFcBottomGlow;
        private int lastLoggedFcBottomGlowChroma;
        private int lastLoggedFcSingleGlow;
        private int lastLoggedFcSingleGlowChroma;
        private boolean lastLoggedFcColorEnabled;
        private int lastLoggedFcColor;
        private boolean lastLoggedFcCustomMaskEnabled;
        private int lastLoggedFcCustomMaskColor;
        private boolean lastLoggedFcCustomGlowEnabled;
        private int lastLoggedFcCustomGlowColor;
        private boolean lastLoggedFcMatchCard;
        private boolean lastLoggedFcRemoveIslandMask;
        private boolean lastLoggedFcRemoveShadeMask;
        private boolean lastLoggedFcMaskFollowMedia;
        private int lastLoggedFcMaskBrightness;
        private int lastLoggedFcMaskChroma;
        private int lastLoggedFcMaskStrength;
        private boolean lastLoggedFcNonMediaMaskEnabled;
        private int lastLoggedFcNonMediaMaskColor;
        private int lastLoggedFcNonMediaMaskOpacity;
        private int lastLoggedFcNonMediaFollowMaskOpacity;
        private int lastLoggedFcMaskGradStart;
        private int lastLoggedFcMaskGradEnd;
        private int lastLoggedFcMaskGradMid;
        private int lastLoggedFcMaskGradStrength;
        private boolean lastLoggedFcDebugMode;

        /**
         * Uptime of the last reload attempt, forced or not; 0 means none yet and bypasses the
         * throttle. It is read once outside the lock as a cheap filter and checked again inside
         * the lock.
         */
        private volatile long lastCheckUptimeMs;

        /**
         * Does one forced read so that the fields reflect remote prefs from the start when they
         * are available, then logs the full state. If the read succeeded, maybeNoteChange has
         * already logged a config line, and both lines count against LOG_LIMIT.
         */
        public HookConfig(XposedModule module) {
            this.module = module;
            reload(true);
            note("init channel=" + activeChannel
                    + " align=" + alignEnabled
                    + " offset=" + userOffset
                    + " immFp=" + immersiveFpEnabled
                    + " hideFp=" + hideFpOnCapsule
                    + " aodNotifTranslucent=" + aodNotifTranslucent
                    + " lockNotifGlowMedia=" + lockNotifGlowFollowMedia
                    + " fc=" + fcEnabled
                    + " op=" + fcOpacity
                    + " immOp=" + fcImmersiveOpacity
                    + " islandOp=" + fcIslandOpacity
                    + " blur=" + fcBlur
                    + " glow=" + fcBottomGlow
                    + " glowChroma=" + fcBottomGlowChroma
                    + " singleGlow=" + fcSingleGlow
                    + " singleGlowChroma=" + fcSingleGlowChroma
                    + " colorEn=" + fcColorEnabled
                    + " color=0x" + Integer.toHexString(fcColor)
                    + " customMaskEn=" + fcCustomMaskEnabled
                    + " customMask=0x" + Integer.toHexString(fcCustomMaskColor)
                    + " customGlowEn=" + fcCustomGlowEnabled
                    + " customGlow=0x" + Integer.toHexString(fcCustomGlowColor)
                    + " match=" + fcMatchCard
                    + " islandMask=" + fcRemoveIslandMask
                    + " shadeMask=" + fcRemoveShadeMask
                    + " mediaMask=" + fcMaskFollowMedia
                    + " maskBright=" + fcMaskBrightness
                    + " maskChroma=" + fcMaskChroma
                    + " maskStrength=" + fcMaskStrength
                    + " nonMediaMaskEn=" + fcNonMediaMaskEnabled
                    + " nonMediaMask=0x" + Integer.toHexString(fcNonMediaMaskColor)
                    + " nonMediaOp=" + fcNonMediaMaskOpacity
                    + " nonMediaFollowOp=" + fcNonMediaFollowMaskOpacity
                    + " maskGrad=" + fcMaskGradStart + "/" + fcMaskGradEnd
                    + "/" + fcMaskGradMid + "/" + fcMaskGradStrength
                    + " debug=" + fcDebugMode);
        }

        /**
         * Each getter first calls reload(false) and then returns the cached volatile value.
         * reload(false) does nothing once remote prefs are ready, and before that it makes at most
         * one load attempt per second.
         */
        public boolean isAlignEnabled() {
            reload(false);
            return alignEnabled;
        }

        public int getUserOffset() {
            reload(false);
            return userOffset;
        }

        public boolean isImmersiveFpEnabled() {
            reload(false);
            return immersiveFpEnabled;
        }

        public boolean isHideFpOnCapsule() {
            reload(false);
            return hideFpOnCapsule;
        }

        public boolean isAodNotifTranslucent() {
            reload(false);
            return aodNotifTranslucent;
        }

        public boolean isLockNotifGlowFollowMedia() {
            reload(false);
            return lockNotifGlowFollowMedia;
        }

        public boolean isFcEnabled() {
            reload(false);
            return fcEnabled;
        }

        /**
         * The int getters return the stored percentage, and the float twins divide it by 100; for
         * example, 60 becomes 0.6.
         */
        public int getFcOpacityInt() {
            reload(false);
            return fcOpacity;
        }

        /**
         * Reads the same field as getFcOpacityInt, so both getters always agree.
         */
        public float getFcOpacity() {
            reload(false);
            return fcOpacity / 100f;
        }

        public int getFcImmersiveOpacityInt() {
            reload(false);
            return fcImmersiveOpacity;
        }

        public float getFcImmersiveOpacity() {
            reload(false);
            return fcImmersiveOpacity / 100f;
        }

        /**
         * True when a tint color is set or the immersive opacity is below full. For example,
         * fcColor 0 with immersive opacity 100 gives false, and any nonzero fcColor gives true.
         */
        public boolean isFcImmersiveOpacityModified() {
            reload(false);
            return fcColor != 0 || fcImmersiveOpacity < 100;
        }

        public int getFcIslandOpacityInt() {
            reload(false);
            return fcIslandOpacity;
        }

        public float getFcIslandOpacity() {
            reload(false);
            return fcIslandOpacity / 100f;
        }

        public int getFcBlurInt() {
            reload(false);
            return fcBlur;
        }

        /**
         * Returns the blur percentage as a multiplier: 100 gives 1.0, and the maximum of 300 gives
         * 3.0.
         */
        public float getFcBlurScale() {
            reload(false);
            return fcBlur / 100f;
        }

        public int getFcBottomGlowInt() {
            reload(false);
            return fcBottomGlow;
        }

        /**
         * Maps the 0..200 boost onto 0..1 by dividing by 200, so 50 gives 0.25 and 200 gives 1.0.
         * The outer clamp keeps the result in 0..1 even if the field were outside its stored
         * range.
         */
        public float getFcBottomGlowBoost() {
            reload(false);
            return Math.max(0f, Math.min(1f, fcBottomGlow / 200f));
        }

        public int getFcBottomGlowChromaInt() {
            reload(false);
            return fcBottomGlowChroma;
        }

        public float getFcBottomGlowChromaBoost() {
            reload(false);
            return Math.max(0f, Math.min(1f, fcBottomGlowChroma / 200f));
        }

        public int getFcSingleGlowInt() {
            reload(false);
            return fcSingleGlow;
        }

        /**
         * Uses the same 0..200 to 0..1 mapping as the bottom glow. The value equals the bottom
         * glow whenever KEY_FC_SINGLE_GLOW_BOOST was absent at load time.
         */
        public float getFcSingleGlowBoost() {
            reload(false);
            return Math.max(0f, Math.min(1f, fcSingleGlow / 200f));
        }

        public int getFcSingleGlowChromaInt() {
            reload(false);
            return fcSingleGlowChroma;
        }

        public float getFcSingleGlowChromaBoost() {
            reload(false);
            return Math.max(0f, Math.min(1f, fcSingleGlowChroma / 200f));
        }

        public boolean isFcColorEnabled() {
            reload(false);
            return fcColorEnabled;
        }

        public int getFcColor() {
            reload(false);
            return fcColor;
        }

        public boolean isFcCustomMaskEnabled() {
            reload(false);
            return fcCustomMaskEnabled;
        }

        public int getFcCustomMaskColor() {
            reload(false);
            return fcCustomMaskColor;
        }

        public boolean isFcCustomGlowEnabled() {
            reload(false);
            return fcCustomGlowEnabled;
        }

        public int getFcCustomGlowColor() {
            reload(false);
            return fcCustomGlowColor;
        }

        public boolean isFcMatchCard() {
            reload(false);
            return fcMatchCard;
        }

        public boolean isFcRemoveIslandMask() {
            reload(false);
            return fcRemoveIslandMask;
        }

        public boolean isFcRemoveShadeMask() {
            reload(false);
            return fcRemoveShadeMask;
        }

        public boolean isFcMaskFollowMedia() {
            reload(false);
            return fcMaskFollowMedia;
        }

        public int getFcMaskBrightnessInt() {
            reload(false);
            return fcMaskBrightness;
        }

        public int getFcMaskChromaInt() {
            reload(false);
            return fcMaskChroma;
        }

        public int getFcMaskStrengthInt() {
            reload(false);
            return fcMaskStrength;
        }

        /**
         * Returns the strength percentage as a multiplier between 0 and 2, because strength may go
         * up to MAX_FC_MASK_STRENGTH.
         */
        public float getFcMaskStrengthScale() {
            reload(false);
            return fcMaskStrength / 100f;
        }

        public boolean isFcNonMediaMaskEnabled() {
            reload(false);
            return fcNonMediaMaskEnabled;
        }

        public int getFcNonMediaMaskColor() {
            reload(false);
            return fcNonMediaMaskColor;
        }

        public int getFcNonMediaMaskOpacityInt() {
            reload(false);
            return fcNonMediaMaskOpacity;
        }

        public float getFcNonMediaMaskOpacityScale() {
            reload(false);
            return fcNonMediaMaskOpacity / 100f;
        }

        public int getFcNonMediaFollowMaskOpacityInt() {
            reload(false);
            return fcNonMediaFollowMaskOpacity;
        }

        public float getFcNonMediaFollowMaskOpacityScale() {
            reload(false);
            return fcNonMediaFollowMaskOpacity / 100f;
        }

        /**
         * Picks an opacity based on fcNonMediaMaskEnabled: the follow opacity when it is on, the
         * plain non-media opacity when it is off. Both are 0..200 percentages, so a stored 150
         * yields 1.5.
         */
        public float getEffectiveNonMediaMaskOpacityScale() {
            reload(false);
            return (fcNonMediaMaskEnabled
                    ? fcNonMediaFollowMaskOpacity
                    : fcNonMediaMaskOpacity) / 100f;
        }

        /**
         * Makes the same choice as above, but the caller's flag decides instead of the stored
         * enable switch.
         */
        public float getNonMediaMaskOpacityScaleForTint(boolean followSurfaceColor) {
            reload(false);
            return (followSurfaceColor
                    ? fcNonMediaFollowMaskOpacity
                    : fcNonMediaMaskOpacity) / 100f;
        }

        public int getFcMaskGradStartInt() {
            reload(false);
            return fcMaskGradStart;
        }

        public int getFcMaskGradEndInt() {
            reload(false);
            return fcMaskGradEnd;
        }

        public int getFcMaskGradMidInt() {
            reload(false);
            return fcMaskGradMid;
        }

        public int getFcMaskGradStrengthInt() {
            reload(false);
            return fcMaskGradStrength;
        }

        public float getFcMaskGradStrengthScale() {
            reload(false);
            return fcMaskGradStrength / 100f;
        }

        /**
         * True when any of the four gradient values differs from its default. A normalized store
         * holding 0, 80, 50 and 100 gives false.
         */
        public boolean isFcMaskGradTemplateModified() {
            reload(false);
            return fcMaskGradStart != DEF_FC_MASK_GRAD_START
                    || fcMaskGradEnd != DEF_FC_MASK_GRAD_END
                    || fcMaskGradMid != DEF_FC_MASK_GRAD_MID
                    || fcMaskGradStrength != DEF_FC_MASK_GRAD_STRENGTH;
        }

        public boolean isFcDebugMode() {
            reload(false);
            return fcDebugMode;
        }

        public int getFcVersion() {
            reload(false);
            return fcVer;
        }

        /**
         * Refreshes first, then delegates to the private check. isFcLockTintOrMaskModified reuses
         * that private check after its own reload.
         */
        public boolean isFcLockNonColorModified() {
            reload(false);
            return isFcLockNonColorModifiedInternal();
        }

        /**
         * True when any lock-screen mask setting other than color departs from stock. fcMatchCard
         * counts when it is true, and its default is true, so a fresh default configuration
         * already returns true here.
         */
        private boolean isFcLockNonColorModifiedInternal() {
            return fcCustomMaskEnabled
                    || fcOpacity < 100
                    || fcMatchCard
                    || fcMaskFollowMedia
                    || fcNonMediaMaskEnabled
                    || fcMaskStrength != DEF_FC_MASK_STRENGTH
                    || fcNonMediaMaskOpacity != DEF_FC_NON_MEDIA_MASK_OPACITY
                    || fcNonMediaFollowMaskOpacity != DEF_FC_NON_MEDIA_FOLLOW_MASK_OPACITY
                    || fcMaskGradStart != DEF_FC_MASK_GRAD_START
                    || fcMaskGradEnd != DEF_FC_MASK_GRAD_END
                    || fcMaskGradMid != DEF_FC_MASK_GRAD_MID
                    || fcMaskGradStrength != DEF_FC_MASK_GRAD_STRENGTH;
        }

        /**
         * Adds the tint switch to the checks made without color.
         */
        public boolean isFcLockTintOrMaskModified() {
            reload(false);
            return fcColorEnabled || isFcLockNonColorModifiedInternal();
        }

        /**
         * True only when every card-level appearance option is neutral: no tint, custom mask or
         * custom glow, full opacity, card matching off and all four glow values at zero. With
         * defaults this is false, because fcMatchCard starts true.
         */
        public boolean isFcStockAppearance() {
            reload(false);
            return !fcColorEnabled
                    && !fcCustomMaskEnabled
                    && !fcCustomGlowEnabled
                    && fcOpacity >= DEF_FC_OPACITY
                    && !fcMatchCard
                    && fcBottomGlow == DEF_FC_BOTTOM_GLOW
                    && fcBottomGlowChroma == DEF_FC_BOTTOM_GLOW_CHROMA
                    && fcSingleGlow == DEF_FC_BOTTOM_GLOW
                    && fcSingleGlowChroma == DEF_FC_BOTTOM_GLOW_CHROMA;
        }

        /**
         * Island counterpart of the check above: island opacity must be 100 and the island mask
         * must be kept. With defaults this is false, because island opacity defaults to 45 and
         * fcRemoveIslandMask to true.
         */
        public boolean isFcIslandStockAppearance() {
            reload(false);
            return !fcColorEnabled
                    && !fcCustomGlowEnabled
                    && fcIslandOpacity >= 100
                    && !fcRemoveIslandMask
                    && fcBottomGlow == DEF_FC_BOTTOM_GLOW
                    && fcBottomGlowChroma == DEF_FC_BOTTOM_GLOW_CHROMA
                    && fcSingleGlow == DEF_FC_BOTTOM_GLOW
                    && fcSingleGlowChroma == DEF_FC_BOTTOM_GLOW_CHROMA;
        }

        /**
         * Returns without reloading, so the value reflects only the last completed read.
         */
        public String getActiveChannel() {
            return activeChannel;
        }

        /**
         * Synchronized so that the limit check and the increment cannot interleave between
         * threads. Messages past LOG_LIMIT are dropped without any trace.
         */
        public synchronized void note(String message) {
            if (loggedCount >= LOG_LIMIT) {
                return;
            }
            loggedCount++;
            XposedCompat.log(message);
        }

        // remote prefs 就緒後只靠變更監聽重新載入；就緒前每秒最多嘗試一次。
        public void reload(boolean force) {
            // Fast path outside the lock. Once prefs are ready, every non-forced call returns
            // here; before that, calls within RELOAD_THROTTLE_MS of the last attempt also return.
            // Example: after an attempt at uptime 5000 ms, a call at 5600 ms returns and a call at
            // 6100 ms proceeds.
            if (!force) {
                boolean bootstrapPending = !remotePrefsReady;
                if (!bootstrapPending) {
                    return;
                }
                long lastCheckUptimeMs = this.lastCheckUptimeMs;
                if (lastCheckUptimeMs != 0L
                        && SystemClock.uptimeMillis() - lastCheckUptimeMs < RELOAD_THROTTLE_MS) {
                    return;
                }
            }
            // The checks are repeated under the lock because another thread may have finished a
            // load or recorded an attempt between the fast-path read and entering the monitor.
            synchronized (this) {
                if (!force && remotePrefsReady) {
                    return;
                }
                long nowMs = SystemClock.uptimeMillis();
                if (!force && lastCheckUptimeMs != 0L
                        && nowMs - lastCheckUptimeMs < RELOAD_THROTTLE_MS) {
                    return;
                }
                // Recorded for forced reloads too, so a forced reload also restarts the one-second
                // throttle window for later non-forced calls.
                lastCheckUptimeMs = nowMs;
                // The force flag is passed on as forceLog. It makes tryLoadRemotePrefs skip the
                // retry interval and report read failures through note.
                tryLoadRemotePrefs(force);
            }
        }

        /**
         * On first success, obtains the remote prefs object and registers a debounced change
         * listener. It then copies every key into the volatile fields, with the same clamps and
         * legacy fallbacks as loadFromPrefs. Returns false when no prefs object exists, when none
         * of the keys checked by hasAnySetting is present, or when anything throws; in those cases
         * the fields keep their previous values.
         */
        private boolean tryLoadRemotePrefs(boolean forceLog) {
            try {
                long nowMs = SystemClock.uptimeMillis();
                // getRemotePreferences is retried at most once per REMOTE_RETRY_INTERVAL_MS unless
                // forceLog is set. With a null module, no attempt is made and the method only
                // reports false.
                if (remotePrefs == null && module != null
                        && (forceLog || lastRemoteInitAttemptMs == 0L
                        || nowMs - lastRemoteInitAttemptMs >= REMOTE_RETRY_INTERVAL_MS)) {
                    lastRemoteInitAttemptMs = nowMs;
                    SharedPreferences prefs = module.getRemotePreferences(PREFS_NAME);
                    if (prefs != null) {
                        remotePrefs = prefs;
                        // The listener ignores which key changed. Any change cancels a pending
                        // reload and schedules a new one 16 ms later, so a burst of writes spaced
                        // closer than that ends in a single full reload.
                        SharedPreferences.OnSharedPreferenceChangeListener listener =
                                new SharedPreferences.OnSharedPreferenceChangeListener() {
                                    @Override
                                    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
                                        reloadHandler.removeCallbacks(remoteReloadTask);
                                        reloadHandler.postDelayed(remoteReloadTask, 16L);
                                    }
                                };
                        remoteListener = listener;
                        prefs.registerOnSharedPreferenceChangeListener(listener);
                        // Marked ready only after the listener is registered, so reload stops
                        // polling only once change notifications can arrive.
                        remotePrefsReady = true;
                    }
                }
                // A remote store that is empty or holds only unrelated keys leaves the current
                // values in place instead of overwriting them with the read defaults.
                if (remotePrefs == null || !hasAnySetting(remotePrefs)) {
                    return false;
                }
                // The boolean defaults match createDefaults, and they apply to any key missing
                // from a store that passed hasAnySetting.
                alignEnabled = remotePrefs.getBoolean(KEY_ALIGN, false);
                // The offset is clamped to -150..150, so a stored 400 reads as 150.
                userOffset = clamp(remotePrefs.getInt(KEY_OFFSET, 0));
                immersiveFpEnabled = remotePrefs.getBoolean(KEY_IMMERSIVE_FP, true);
                hideFpOnCapsule = remotePrefs.getBoolean(KEY_HIDE_FP_ON_CAPSULE, true);
                aodNotifTranslucent = remotePrefs.getBoolean(KEY_AOD_NOTIF_TRANSLUCENT, false);
                lockNotifGlowFollowMedia = remotePrefs.getBoolean(
                        KEY_LOCK_NOTIF_GLOW_FOLLOW_MEDIA,
                        false);
                fcEnabled = remotePrefs.getBoolean(KEY_FC_ENABLED, true);
                fcOpacity = clampOpacity(remotePrefs.getInt(KEY_FC_OPACITY, DEF_FC_OPACITY));
                // Immersive opacity comes from its own key if present, otherwise from the general
                // opacity when that key exists, otherwise 100. Example: a store holding only
                // fc_opacity=60 gives immersive opacity 60.
                int remoteImmOpFresh = remotePrefs.contains(KEY_FC_IMMERSIVE_OPACITY)
                        ? remotePrefs.getInt(KEY_FC_IMMERSIVE_OPACITY, DEF_FC_IMMERSIVE_OPACITY)
                        : (remotePrefs.contains(KEY_FC_OPACITY)
                        ? fcOpacity
                        : DEF_FC_IMMERSIVE_OPACITY);
                fcImmersiveOpacity = clampOpacity(remoteImmOpFresh);
                // When the island key exists, getInt returns its stored value and this default
                // goes unused. Otherwise the general opacity is inherited if it is stored, else
                // 45.
                int remoteIslandOpDefault = remotePrefs.contains(KEY_FC_ISLAND_OPACITY)
                        ? DEF_FC_ISLAND_OPACITY
                        : (remotePrefs.contains(KEY_FC_OPACITY)
                        ? fcOpacity
                        : DEF_FC_ISLAND_OPACITY);
                fcIslandOpacity = clampOpacity(remotePrefs.getInt(KEY_FC_ISLAND_OPACITY,
                        remoteIslandOpDefault));
                fcBlur = clampBlur(remotePrefs.getInt(KEY_FC_BLUR, DEF_FC_BLUR));
                // Prefers the boost key and otherwise converts the legacy value; see
                // readGlowBoostFromPrefs.
                fcBottomGlow = readGlowBoostFromPrefs(remotePrefs);
                fcBottomGlowChroma = clampBottomGlowChroma(remotePrefs.getInt(
                        KEY_FC_BOTTOM_GLOW_CHROMA,
                        DEF_FC_BOTTOM_GLOW_CHROMA));
                // When their keys are absent, the single-glow values copy the bottom-glow values
                // just computed, so these reads must stay after the bottom-glow reads.
                fcSingleGlow = remotePrefs.contains(KEY_FC_SINGLE_GLOW_BOOST)
                        ? clampBottomGlow(remotePrefs.getInt(
                        KEY_FC_SINGLE_GLOW_BOOST,
                        DEF_FC_BOTTOM_GLOW))
                        : fcBottomGlow;
                fcSingleGlowChroma = remotePrefs.contains(KEY_FC_SINGLE_GLOW_CHROMA)
                        ? clampBottomGlowChroma(remotePrefs.getInt(
                        KEY_FC_SINGLE_GLOW_CHROMA,
                        DEF_FC_BOTTOM_GLOW_CHROMA))
                        : fcBottomGlowChroma;
                int remoteColor = remotePrefs.getInt(KEY_FC_COLOR, DEF_FC_COLOR);
                // The presence of the enable key decides the scheme. With the key, the flag is
                // read and the color is used as stored. Without it, any nonzero color means
                // enabled and is made opaque; for example, no flag and a stored 0x00123456 give
                // enabled with 0xFF123456.
                boolean fcColorEnabledFresh = remotePrefs.contains(KEY_FC_COLOR_ENABLED);
                fcColorEnabled = fcColorEnabledFresh
                        ? remotePrefs.getBoolean(KEY_FC_COLOR_ENABLED, false)
                        : remoteColor != DEF_FC_COLOR;
                // A disabled tint always reports DEF_FC_COLOR, whatever color is stored.
                fcColor = fcColorEnabled ? (fcColorEnabledFresh ? remoteColor : normalizeColor(remoteColor))
                        : DEF_FC_COLOR;
                // Custom mask and custom glow follow the same enable-flag scheme as the tint
                // color.
                int remoteCustomMask = remotePrefs.getInt(KEY_FC_CUSTOM_MASK_COLOR, DEF_FC_CUSTOM_MASK_COLOR);
                boolean fcCustomMaskEnabledFresh = remotePrefs.contains(KEY_FC_CUSTOM_MASK_ENABLED);
                fcCustomMaskEnabled = fcCustomMaskEnabledFresh
                        ? remotePrefs.getBoolean(KEY_FC_CUSTOM_MASK_ENABLED, false)
                        : remoteCustomMask != DEF_FC_CUSTOM_MASK_COLOR;
                fcCustomMaskColor = fcCustomMaskEnabled
                        ? (fcCustomMaskEnabledFresh ? remoteCustomMask : normalizeColor(remoteCustomMask))
                        : DEF_FC_CUSTOM_MASK_COLOR;
                int remoteCustomGlow = remotePrefs.getInt(KEY_FC_CUSTOM_GLOW_COLOR, DEF_FC_CUSTOM_GLOW_COLOR);
                boolean fcCustomGlowEnabledFresh = remotePrefs.contains(KEY_FC_CUSTOM_GLOW_ENABLED);
                fcCustomGlowEnabled = fcCustomGlowEnabledFresh
                        ? remotePrefs.getBoolean(KEY_FC_CUSTOM_GLOW_ENABLED, false)
                        : remoteCustomGlow != DEF_FC_CUSTOM_GLOW_COLOR;
                fcCustomGlowColor = fcCustomGlowEnabled
                        ? (fcCustomGlowEnabledFresh ? remoteCustomGlow : normalizeColor(remoteCustomGlow))
                        : DEF_FC_CUSTOM_GLOW_COLOR;
                fcMatchCard = remotePrefs.getBoolean(KEY_FC_MATCH_CARD, true);
                // When its own key is absent, remove-island-mask copies fcMatchCard, the same
                // single source the migration uses to write both keys.
                fcRemoveIslandMask = remotePrefs.contains(KEY_FC_REMOVE_ISLAND_MASK)
                        ? remotePrefs.getBoolean(KEY_FC_REMOVE_ISLAND_MASK, true)
                        : fcMatchCard;
                fcRemoveShadeMask = remotePrefs.getBoolean(KEY_FC_REMOVE_SHADE_MASK, false);
                fcMaskFollowMedia = remotePrefs.getBoolean(KEY_FC_MASK_FOLLOW_MEDIA, false);
                fcMaskBrightness = clampMaskPercent(remotePrefs.getInt(KEY_FC_MASK_BRIGHTNESS, DEF_FC_MASK_BRIGHTNESS));
                fcMaskChroma = clampMaskPercent(remotePrefs.getInt(KEY_FC_MASK_CHROMA, DEF_FC_MASK_CHROMA));
                fcMaskStrength = clampMaskStrength(remotePrefs.getInt(KEY_FC_MASK_STRENGTH, DEF_FC_MASK_STRENGTH));
                int remoteNonMediaMask = remotePrefs.getInt(KEY_FC_NON_MEDIA_MASK_COLOR, DEF_NON_MEDIA_MASK_COLOR);
                fcNonMediaMaskEnabled = remotePrefs.getBoolean(
                        KEY_FC_NON_MEDIA_MASK_ENABLED,
                        false);
                // A zero color becomes the default color and any other value is forced opaque, so
                // this field is never zero.
                fcNonMediaMaskColor = normalizePickerColor(remoteNonMediaMask);
                fcNonMediaMaskOpacity = clampMaskStrength(remotePrefs.getInt(
                        KEY_FC_NON_MEDIA_MASK_OPACITY,
                        DEF_FC_NON_MEDIA_MASK_OPACITY));
                // When its key is absent, the follow opacity copies the plain non-media opacity
                // read just above.
                fcNonMediaFollowMaskOpacity = remotePrefs.contains(KEY_FC_NON_MEDIA_FOLLOW_MASK_OPACITY)
                        ? clampMaskStrength(remotePrefs.getInt(
                        KEY_FC_NON_MEDIA_FOLLOW_MASK_OPACITY,
                        DEF_FC_NON_MEDIA_FOLLOW_MASK_OPACITY))
                        : fcNonMediaMaskOpacity;
                // Start, end and mid are repaired together so that end stays at least
                // MIN_FC_MASK_GRAD_SPAN above start.
                int[] remoteGrad = normalizeGradientPct(
                        remotePrefs.getInt(KEY_FC_MASK_GRAD_START, DEF_FC_MASK_GRAD_START),
                        remotePrefs.getInt(KEY_FC_MASK_GRAD_END, DEF_FC_MASK_GRAD_END),
                        remotePrefs.getInt(KEY_FC_MASK_GRAD_MID, DEF_FC_MASK_GRAD_MID));
                fcMaskGradStart = remoteGrad[0];
                fcMaskGradEnd = remoteGrad[1];
                fcMaskGradMid = remoteGrad[2];
                fcMaskGradStrength = clampMaskStrength(remotePrefs.getInt(
                        KEY_FC_MASK_GRAD_STRENGTH,
                        DEF_FC_MASK_GRAD_STRENGTH));
                fcDebugMode = remotePrefs.getBoolean(KEY_FC_DEBUG_MODE, false);
                // Copied without clamping; its only use is to tell saved states apart.
                fcVer = remotePrefs.getInt(KEY_FC_VER, 0);
                activeChannel = "api102_remote";
                // Logs only when some compared value differs from the last logged snapshot, or on
                // the very first successful read.
                maybeNoteChange();
                return true;
            } catch (Throwable throwable) {
                if (forceLog) {
                    note("remote prefs read failed: " + throwable);
                }
                return false;
            }
        }

        /**
         * Compares each logged field with its snapshot. If anything differs, or on the first call,
         * it logs one summary line and then refreshes the snapshot. It is reached only from
         * tryLoadRemotePrefs, under the instance lock, so the snapshot fields are touched only
         * while that lock is held.
         */
        private void maybeNoteChange() {
            if (!firstLog
                    && alignEnabled == lastLoggedAlign
                    && userOffset == lastLoggedOffset
                    && immersiveFpEnabled == lastLoggedImmFp
                    && hideFpOnCapsule == lastLoggedHideFp
                    && aodNotifTranslucent == lastLoggedAodNotifTranslucent
                    && lockNotifGlowFollowMedia == lastLoggedLockNotifGlowFollowMedia
                    && fcEnabled == lastLoggedFcEnabled
                    && fcOpacity == lastLoggedFcOpacity
                    && fcImmersiveOpacity == lastLoggedFcImmersiveOpacity
                    && fcIslandOpacity == lastLoggedFcIslandOpacity
                    && fcBlur == lastLoggedFcBlur
                    && fcBottomGlow == lastLoggedFcBottomGlow
                    && fcBottomGlowChroma == lastLoggedFcBottomGlowChroma
                    && fcSingleGlow == lastLoggedFcSingleGlow
                    && fcSingleGlowChroma == lastLoggedFcSingleGlowChroma
                    && fcColorEnabled == lastLoggedFcColorEnabled
                    && fcColor == lastLoggedFcColor
                    && fcCustomMaskEnabled == lastLoggedFcCustomMaskEnabled
                    && fcCustomMaskColor == lastLoggedFcCustomMaskColor
                    && fcCustomGlowEnabled == lastLoggedFcCustomGlowEnabled
                    && fcCustomGlowColor == lastLoggedFcCustomGlowColor
                    && fcMatchCard == lastLoggedFcMatchCard
                    && fcRemoveIslandMask == lastLoggedFcRemoveIslandMask
                    && fcRemoveShadeMask == lastLoggedFcRemoveShadeMask
                    && fcMaskFollowMedia == lastLoggedFcMaskFollowMedia
                    && fcMaskBrightness == lastLoggedFcMaskBrightness
                    && fcMaskChroma == lastLoggedFcMaskChroma
                    && fcMaskStrength == lastLoggedFcMaskStrength
                    && fcNonMediaMaskEnabled == lastLoggedFcNonMediaMaskEnabled
                    && fcNonMediaMaskColor == lastLoggedFcNonMediaMaskColor
                    && fcNonMediaMaskOpacity == lastLoggedFcNonMediaMaskOpacity
                    && fcNonMediaFollowMaskOpacity == lastLoggedFcNonMediaFollowMaskOpacity
                    && fcMaskGradStart == lastLoggedFcMaskGradStart
                    && fcMaskGradEnd == lastLoggedFcMaskGradEnd
                    && fcMaskGradMid == lastLoggedFcMaskGradMid
                    && fcMaskGradStrength == lastLoggedFcMaskGradStrength
                    && fcDebugMode == lastLoggedFcDebugMode) {
                return;
            }
            // Sent through note, so the line counts toward LOG_LIMIT and may be dropped. The
            // snapshot below is updated either way.
            note("config -> align=" + alignEnabled
                    + " offset=" + userOffset
                    + " immFp=" + immersiveFpEnabled
                    + " hideFp=" + hideFpOnCapsule
                    + " aodNotifTranslucent=" + aodNotifTranslucent
                    + " lockNotifGlowMedia=" + lockNotifGlowFollowMedia
                    + " fc=" + fcEnabled
                    + " op=" + fcOpacity
                    + " immOp=" + fcImmersiveOpacity
                    + " islandOp=" + fcIslandOpacity
                    + " blur=" + fcBlur
                    + " glow=" + fcBottomGlow
                    + " glowChroma=" + fcBottomGlowChroma
                    + " singleGlow=" + fcSingleGlow
                    + " singleGlowChroma=" + fcSingleGlowChroma
                    + " colorEn=" + fcColorEnabled
                    + " color=0x" + Integer.toHexString(fcColor)
                    + " customMaskEn=" + fcCustomMaskEnabled
                    + " customMask=0x" + Integer.toHexString(fcCustomMaskColor)
                    + " customGlowEn=" + fcCustomGlowEnabled
                    + " customGlow=0x" + Integer.toHexString(fcCustomGlowColor)
                    + " match=" + fcMatchCard
                    + " islandMask=" + fcRemoveIslandMask
                    + " shadeMask=" + fcRemoveShadeMask
                    + " mediaMask=" + fcMaskFollowMedia
                    + " maskBright=" + fcMaskBrightness
                    + " maskChroma=" + fcMaskChroma
                    + " maskStrength=" + fcMaskStrength
                    + " nonMediaMaskEn=" + fcNonMediaMaskEnabled
                    + " nonMediaMask=0x" + Integer.toHexString(fcNonMediaMaskColor)
                    + " nonMediaOp=" + fcNonMediaMaskOpacity
                    + " nonMediaFollowOp=" + fcNonMediaFollowMaskOpacity
                    + " maskGrad=" + fcMaskGradStart + "/" + fcMaskGradEnd
                    + "/" + fcMaskGradMid + "/" + fcMaskGradStrength
                    + " debug=" + fcDebugMode
                    + " (channel=" + activeChannel + ")");
            // Every field compared above needs an assignment here. Without one, that field would
            // keep logging whenever its value differs from the Java default.
            lastLoggedAlign = alignEnabled;
            lastLoggedOffset = userOffset;
            lastLoggedImmFp = immersiveFpEnabled;
            lastLoggedHideFp = hideFpOnCapsule;
            lastLoggedAodNotifTranslucent = aodNotifTranslucent;
            lastLoggedLockNotifGlowFollowMedia = lockNotifGlowFollowMedia;
            lastLoggedFcEnabled = fcEnabled;
            lastLoggedFcOpacity = fcOpacity;
            lastLoggedFcImmersiveOpacity = fcImmersiveOpacity;
            lastLoggedFcIslandOpacity = fcIslandOpacity;
            lastLoggedFcBlur = fcBlur;
            lastLoggedFcBottomGlow = fcBottomGlow;
            lastLoggedFcBottomGlowChroma = fcBottomGlowChroma;
            lastLoggedFcSingleGlow = fcSingleGlow;
            lastLoggedFcSingleGlowChroma = fcSingleGlowChroma;
            lastLoggedFcColorEnabled = fcColorEnabled;
            lastLoggedFcColor = fcColor;
            lastLoggedFcCustomMaskEnabled = fcCustomMaskEnabled;
            lastLoggedFcCustomMaskColor = fcCustomMaskColor;
            lastLoggedFcCustomGlowEnabled = fcCustomGlowEnabled;
            lastLoggedFcCustomGlowColor = fcCustomGlowColor;
            lastLoggedFcMatchCard = fcMatchCard;
            lastLoggedFcRemoveIslandMask = fcRemoveIslandMask;
            lastLoggedFcRemoveShadeMask = fcRemoveShadeMask;
            lastLoggedFcMaskFollowMedia = fcMaskFollowMedia;
            lastLoggedFcMaskBrightness = fcMaskBrightness;
            lastLoggedFcMaskChroma = fcMaskChroma;
            lastLoggedFcMaskStrength = fcMaskStrength;
            lastLoggedFcNonMediaMaskEnabled = fcNonMediaMaskEnabled;
            lastLoggedFcNonMediaMaskColor = fcNonMediaMaskColor;
            lastLoggedFcNonMediaMaskOpacity = fcNonMediaMaskOpacity;
            lastLoggedFcNonMediaFollowMaskOpacity = fcNonMediaFollowMaskOpacity;
            lastLoggedFcMaskGradStart = fcMaskGradStart;
            lastLoggedFcMaskGradEnd = fcMaskGradEnd;
            lastLoggedFcMaskGradMid = fcMaskGradMid;
            lastLoggedFcMaskGradStrength = fcMaskGradStrength;
            lastLoggedFcDebugMode = fcDebugMode;
            // Cleared only after the whole snapshot has been written.
            firstLog = false;
        }
    }

    /**
     * Result of openAppPrefs: the local prefs plus three flags captured while opening them.
     */
    public static final class AppPrefs {
        public final SharedPreferences prefs;
        /**
         * Whether XposedProvider reported a connection at open time. It is not refreshed later.
         */
        public final boolean serviceConnected;
        /**
         * Whether any key checked by hasAnySetting exists after migration. A migrated fct_enabled
         * value is enough to set it, through KEY_FC_ENABLED.
         */
        public final boolean hadLocalKeys;
        /**
         * 遷移之前 "config" 這個 SP 是否已有任何內容。
         */
        public final boolean hadPriorPrefs;

        AppPrefs(SharedPreferences prefs, boolean serviceConnected, boolean hadLocalKeys, boolean hadPriorPrefs) {
            this.prefs = prefs;
            this.serviceConnected = serviceConnected;
            this.hadLocalKeys = hadLocalKeys;
            this.hadPriorPrefs = hadPriorPrefs;
        }
    }

    /**
     * 取得 app 端的 prefs，並先執行一次性的流體雲設定遷移。
     */
    public static AppPrefs openAppPrefs(Context context) {
        // Opens the same file that every other app helper here uses.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Captured before migration, because the migration always writes KEY_FC_MIGRATED and would
        // make the file non-empty.
        boolean hadPriorPrefs = !prefs.getAll().isEmpty();
        // Runs at most once per prefs file; later calls are skipped once KEY_FC_MIGRATED is true.
        migrateFluidCloudSettings(context, prefs);
        // Checked after migration so that migrated values count as local settings.
        boolean hadLocalKeys = hasAnySetting(prefs);
        // The connection state is sampled once here and frozen into the result.
        boolean serviceConnected = XposedProvider.isConnected();
        return new AppPrefs(prefs, serviceConnected, hadLocalKeys, hadPriorPrefs);
    }

    /**
     * Detects a real settings store by probing seven core keys. A file holding only color, mask or
     * app keys counts as empty, and a null prefs object gives false.
     */
    public static boolean hasAnySetting(SharedPreferences prefs) {
        return prefs != null
                && (prefs.contains(KEY_ALIGN)
                || prefs.contains(KEY_OFFSET)
                || prefs.contains(KEY_IMMERSIVE_FP)
                || prefs.contains(KEY_HIDE_FP_ON_CAPSULE)
                || prefs.contains(KEY_AOD_NOTIF_TRANSLUCENT)
                || prefs.contains(KEY_LOCK_NOTIF_GLOW_FOLLOW_MEDIA)
                || prefs.contains(KEY_FC_ENABLED));
    }

    /**
     * Map twin of the check above, with the same seven keys and the same result for null.
     */
    public static boolean hasAnySetting(Map<String, Object> map) {
        return map != null
                && (map.containsKey(KEY_ALIGN)
                || map.containsKey(KEY_OFFSET)
                || map.containsKey(KEY_IMMERSIVE_FP)
                || map.containsKey(KEY_HIDE_FP_ON_CAPSULE)
                || map.containsKey(KEY_AOD_NOTIF_TRANSLUCENT)
                || map.containsKey(KEY_LOCK_NOTIF_GLOW_FOLLOW_MEDIA)
                || map.containsKey(KEY_FC_ENABLED));
    }

    /**
     * 從 Settings.Global 的 fct_* 鍵一次性把流體雲設定遷移到本地 SharedPreferences。
     */
    private static void migrateFluidCloudSettings(Context context, SharedPreferences prefs) {
        // A file that is already migrated returns at once. The migrated flag goes into the same
        // edit as the copied values, so a successful run is never repeated.
        if (prefs.getBoolean(KEY_FC_MIGRATED, false)) {
            return;
        }
        try {
            ContentResolver cr = context.getContentResolver();
            // Integer.MIN_VALUE marks an absent global. Any other value, including zero, counts as
            // present and is copied.
            int globalEnabled = Settings.Global.getInt(cr, "fct_enabled", Integer.MIN_VALUE);
            int globalOpacity = Settings.Global.getInt(cr, "fct_opacity", Integer.MIN_VALUE);
            int globalBlur = Settings.Global.getInt(cr, "fct_blur", Integer.MIN_VALUE);
            int globalColor = Settings.Global.getInt(cr, "fct_color", Integer.MIN_VALUE);
            int globalMatch = Settings.Global.getInt(cr, "fct_match_card", Integer.MIN_VALUE);
            // The migrated flag is queued first, so the single apply below writes it together with
            // any copied values.
            SharedPreferences.Editor editor = prefs.edit().putBoolean(KEY_FC_MIGRATED, true);
            boolean changed = false;
            // Any nonzero enabled value maps to true, and zero maps to false.
            if (globalEnabled != Integer.MIN_VALUE) {
                editor.putBoolean(KEY_FC_ENABLED, globalEnabled != 0);
                changed = true;
            }
            // Opacity and blur are clamped on the way in; for example, a global opacity of 150 is
            // stored as 100.
            if (globalOpacity != Integer.MIN_VALUE) {
                editor.putInt(KEY_FC_OPACITY, clampOpacity(globalOpacity));
                changed = true;
            }
            if (globalBlur != Integer.MIN_VALUE) {
                editor.putInt(KEY_FC_BLUR, clampBlur(globalBlur));
                changed = true;
            }
            // The color is made opaque unless it is zero. A nonzero result also seeds
            // KEY_FC_LAST_COLOR, so the picker can restore it later.
            if (globalColor != Integer.MIN_VALUE) {
                int migratedColor = normalizeColor(globalColor);
                editor.putInt(KEY_FC_COLOR, migratedColor);
                if (migratedColor != DEF_FC_COLOR) {
                    editor.putInt(KEY_FC_LAST_COLOR, migratedColor);
                }
                changed = true;
            }
            // One global sets both match-card and remove-island-mask; this is the same value the
            // loaders fall back to when the island key is absent.
            if (globalMatch != Integer.MIN_VALUE) {
                editor.putBoolean(KEY_FC_MATCH_CARD, globalMatch != 0);
                editor.putBoolean(KEY_FC_REMOVE_ISLAND_MASK, globalMatch != 0);
                changed = true;
            }
            // The version is bumped only when at least one value was copied. A device with none of
            // the globals keeps version 0.
            if (changed) {
                int ver = prefs.getInt(KEY_FC_VER, 0);
                editor.putInt(KEY_FC_VER, ver + 1);
            }
            // apply updates the in-memory prefs at once, so the hasAnySetting check in
            // openAppPrefs already sees the migrated values.
            editor.apply();
        } catch (Throwable ignored) {
            // On any failure the file is still marked migrated, so a failing settings read is not
            // retried on every open; no fluid-cloud values are copied in that case.
            prefs.edit().putBoolean(KEY_FC_MIGRATED, true).apply();
        }
    }

    /**
     * The unsigned shift keeps the alpha byte positive for colors with the top bit set; for
     * example, 0x80FFFFFF gives 128/255, about 0.502.
     */
    public static float colorAlphaScale(int argb) {
        return ((argb >>> 24) & 0xFF) / 255f;
    }

    /**
     * Zero is kept as the no-color marker. Any other value has its alpha forced to 0xFF and keeps
     * its RGB, so 0x00000001 becomes 0xFF000001.
     */
    public static int normalizeColor(int color) {
        if (color == DEF_FC_COLOR) {
            return DEF_FC_COLOR;
        }
        return color | 0xFF000000;
    }

    /** normalizeDarkMode 把任意輸入限制到有效的外觀模式。*/
    public static int normalizeDarkMode(int mode) {
        // For example, 5 and -1 both fall through to DARK_MODE_SYSTEM.
        if (mode == DARK_MODE_LIGHT) return DARK_MODE_LIGHT;
        if (mode == DARK_MODE_DARK) return DARK_MODE_DARK;
        return DARK_MODE_SYSTEM;
    }

    /**
     * 透過 SystemProperties 讀取 ColorOS 主版號並快取；無法取得時回傳 {@code -1}。
     */
    public static int getColorOsMajorVersion() {
        // Returns at once when a result is cached, including a cached -1 from a failed lookup.
        int cached = sCachedColorOsMajorVersion;
        if (cached != Integer.MIN_VALUE) return cached;
        int parsed = -1;
        try {
            // SystemProperties is a hidden platform class, so it is reached by reflection. Any
            // failure, such as a missing class or method, leaves parsed at -1.
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod(
                    "get",
                    String.class,
                    String.class);
            // Properties are tried in array order, and the loop stops at the first value with a
            // positive major version.
            for (String prop : COLOROS_VERSION_PROPS) {
                Object value = get.invoke(null, prop, "");
                // A result that is not a String is treated as empty and parses to -1.
                int major = parseMajorVersion(value instanceof String ? (String) value : "");
                if (major > 0) {
                    parsed = major;
                    break;
                }
            }
        } catch (Throwable ignored) {
        }
        // The result is cached whether or not a version was found.
        sCachedColorOsMajorVersion = parsed;
        return parsed;
    }

    /**
     * 從版本字串解析主版號：先找後面接 '.' 的數字，找不到再找位於結尾或空白前的數字。
     * 無法解析時回傳 -1。
     */
    static int parseMajorVersion(String value) {
        // Null, blank or digit-free input returns -1. Examples: "V14.0.1" gives 14 on the dot
        // pass; "15" fails the dot pass and gives 15 on the second; "build 16 beta" gives 16
        // because the token is followed by a space.
        if (value == null) return -1;
        value = value.trim();
        if (value.isEmpty()) return -1;
        // Digit runs followed by a dot are preferred, so in "2 V15.0" the 15 wins over the earlier
        // standalone 2.
        int versionLed = scanVersionToken(value, true);
        if (versionLed > 0) return versionLed;
        return scanVersionToken(value, false);
    }

    /**
     * 掃描數字詞元，回傳第一個符合條件且介於 {@code 1..99} 的值，找不到回傳 {@code -1}。
     *
     * @param requireDot 為 true 時詞元後必須接 '.'；為 false 時詞元必須位於結尾或空白前。
     */
    private static int scanVersionToken(String value, boolean requireDot) {
        // Walks the string once, skipping anything that is not a digit and reading each run of
        // digits as one token.
        int len = value.length();
        for (int i = 0; i < len; ) {
            char ch = value.charAt(i);
            if (ch < '0' || ch > '9') {
                i++;
                continue;
            }
            // The accumulator restarts at zero for every token.
            int acc = 0;
            while (i < len) {
                char c = value.charAt(i);
                if (c < '0' || c > '9') break;
                // Accumulation stops once the value passes 100, which caps acc at 1009 and
                // prevents overflow on long digit runs; such runs still fail the 1..99 test.
                // Example: "1234" accumulates 1, 12 and 123, then stays at 123 and is rejected.
                if (acc <= 100) {
                    acc = acc * 10 + (c - '0');
                }
                i++;
            }
            // In dot mode, a token is accepted only if the next character exists and is a dot.
            if (requireDot) {
                if (i < len && value.charAt(i) == '.' && acc >= 1 && acc <= 99) {
                    return acc;
                }
            } else {
                // In end mode, a token is accepted only at the end of the string or before
                // whitespace. A token followed by a letter, dash or dot is skipped, and scanning
                // continues after it.
                if (i == len || Character.isWhitespace(value.charAt(i))) {
                    if (acc >= 1 && acc <= 99) {
                        return acc;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Cached after the first call. A detected major version of 17 or more selects living flow;
     * when no version is found, API level 37 or newer decides instead. Example: a detected version
     * 16 gives classic even on a newer API level, because the detected version takes priority.
     */
    public static int getDefaultUiStyle() {
        int cached = sCachedDefaultUiStyle;
        if (cached != -1) return cached;
        int coloros = getColorOsMajorVersion();
        boolean newPhone = coloros > 0
                ? coloros >= 17
                : Build.VERSION.SDK_INT >= 37;
        // ColorOS 17+（無法取得版本時看 API 37+）預設使用流體共振，其餘使用經典。
        int resolved = newPhone ? UI_STYLE_LIVING_FLOW : UI_STYLE_CLASSIC;
        sCachedDefaultUiStyle = resolved;
        return resolved;
    }

    /**
     * 把任意整數輸入限制到 UiStyle 有效範圍內，
     * 未知值使用 {@link #getDefaultUiStyle()}。
     */
    public static int normalizeUiStyle(int style) {
        // Unknown values resolve to the device-dependent default rather than to a fixed constant.
        if (style == UI_STYLE_CLASSIC) return UI_STYLE_CLASSIC;
        if (style == UI_STYLE_LIVING_FLOW) return UI_STYLE_LIVING_FLOW;
        return getDefaultUiStyle();
    }

    /**
     * An absent key returns the device default directly, and a stored unknown value reaches the
     * same default through normalizeUiStyle. An exception while opening the prefs falls back the
     * same way.
     */
    public static int getAppUiStyle(Context context) {
        int fallback = getDefaultUiStyle();
        if (context == null) return fallback;
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (!prefs.contains(KEY_APP_UI_STYLE)) return fallback;
            return normalizeUiStyle(prefs.getInt(KEY_APP_UI_STYLE, fallback));
        } catch (Throwable ignored) {
        }
        return fallback;
    }

    /**
     * The style is normalized before a synchronous commit whose result is ignored, so an unknown
     * style is stored as the current device default.
     */
    public static void setAppUiStyle(Context context, int style) {
        if (context == null) return;
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putInt(KEY_APP_UI_STYLE, normalizeUiStyle(style))
                .commit();
    }

    /**
     * Reads through getAppUiStyle, so an unset choice follows the device default.
     */
    public static boolean isLivingFlowUi(Context context) {
        return getAppUiStyle(context) == UI_STYLE_LIVING_FLOW;
    }

    /**
     * Negative stored values read as 0, the same as an absent key, a null context or a failure.
     */
    public static int getLastSeenVersionCode(Context context) {
        if (context == null) return 0;
        try {
            return Math.max(0,
                    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                            .getInt(KEY_APP_LAST_SEEN_VERSION_CODE, 0));
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Negative version codes are stored as 0 and written with a synchronous commit.
     */
    public static void setLastSeenVersionCode(Context context, int versionCode) {
        if (context == null) return;
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putInt(KEY_APP_LAST_SEEN_VERSION_CODE, Math.max(0, versionCode))
                .commit();
    }

    /**
     * An explicit light or dark choice wins, and only DARK_MODE_SYSTEM consults the night-mode
     * bits. A null context makes getAppDarkMode return DARK_MODE_SYSTEM, and this method then
     * returns false.
     */
    public static boolean isDarkThemeActive(Context context) {
        int mode = getAppDarkMode(context);
        if (mode == DARK_MODE_DARK) return true;
        if (mode == DARK_MODE_LIGHT) return false;
        if (context == null) return false;
        // Night mode is read from the configuration of the given context, so a context with an
        // overridden configuration decides the result.
        android.content.res.Configuration cfg = context.getResources().getConfiguration();
        return (cfg.uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
    }

    // 從目前主題解析顏色屬性；解析不到時退回 fallbackColorRes。
    public static int resolveThemeColor(Context context, int attr, int fallbackColorRes) {
        if (context != null) {
            TypedValue tv = new TypedValue();
            if (context.getTheme() != null
                    && context.getTheme().resolveAttribute(attr, tv, true)) {
                // A reference attribute resolves to a resource id. getColor is tried on it first,
                // and if that throws, the method falls through to the inline-color check.
                if (tv.resourceId != 0) {
                    try {
                        return context.getColor(tv.resourceId);
                    } catch (Throwable ignored) {
                    }
                }
                // Attributes that hold a literal color carry it in data, with a TypedValue type
                // inside the color range.
                if (tv.type >= TypedValue.TYPE_FIRST_COLOR_INT
                        && tv.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                    return tv.data;
                }
            }
        }
        // With a null context the result is 0, not a color.
        return context != null ? context.getColor(fallbackColorRes) : 0;
    }

    /**
     * Stored values are normalized on read, so a stale or out-of-range int still yields one of the
     * three modes.
     */
    public static int getAppDarkMode(Context context) {
        if (context == null) return DARK_MODE_SYSTEM;
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            return normalizeDarkMode(prefs.getInt(KEY_APP_DARK_MODE, DARK_MODE_SYSTEM));
        } catch (Throwable ignored) {
            return DARK_MODE_SYSTEM;
        }
    }

    /**
     * The mode is normalized before a synchronous commit, so only 0, 1 or 2 is ever stored.
     */
    public static void setAppDarkMode(Context context, int mode) {
        if (context == null) return;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putInt(KEY_APP_DARK_MODE, normalizeDarkMode(mode)).commit();
    }

    /**
     * Defaults to off when the key is absent, the context is null or the prefs cannot be opened.
     */
    public static boolean isMonetEnabled(Context context) {
        if (context == null) return false;
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            return prefs.getBoolean(KEY_APP_MONET, false);
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static void setMonetEnabled(Context context, boolean enabled) {
        if (context == null) return;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(KEY_APP_MONET, enabled).commit();
    }

    /**
     * Trims first, so " 42 " parses as 42. Null, empty, non-numeric or out-of-range strings return
     * fallback.
     */
    public static int parseIntSafe(String value, int fallback) {
        if (value == null) return fallback;
        try {
            return Integer.parseInt(value.trim());
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Exact, case-sensitive match, so "zh-tw" and "en-US" both become LANG_SYSTEM.
     */
    public static String normalizeLanguage(String lang) {
        if (LANG_ZH_TW.equals(lang)) return LANG_ZH_TW;
        if (LANG_ZH_CN.equals(lang)) return LANG_ZH_CN;
        if (LANG_EN.equals(lang)) return LANG_EN;
        return LANG_SYSTEM;
    }

    /**
     * Stored values are normalized on read, so an unknown stored tag behaves as system.
     */
    public static String getAppLanguage(Context context) {
        if (context == null) return LANG_SYSTEM;
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            return normalizeLanguage(prefs.getString(KEY_APP_LANG, LANG_SYSTEM));
        } catch (Throwable ignored) {
            return LANG_SYSTEM;
        }
    }

    /**
     * 回傳實際使用的語言標籤。使用者選了 {@code LANG_SYSTEM} 時，
     * 依系統語言解析成 {@link #LANG_ZH_TW} / {@link #LANG_ZH_CN} / {@link #LANG_EN}。
     */
    public static String getEffectiveAppLanguage(Context context) {
        // A concrete stored choice wins, and only LANG_SYSTEM triggers detection from the device
        // locales.
        String pref = getAppLanguage(context);
        if (!LANG_SYSTEM.equals(pref)) return pref;
        return detectSystemLanguage();
    }

    /** 依系統語言清單找出第一個支援的語言；結果為 LANG_ZH_TW/ZH_CN/EN。 */
    public static String detectSystemLanguage() {
        // Reads the system-wide Resources configuration, not the configuration of any app context.
        try {
            Resources system = Resources.getSystem();
            // Missing resources or configuration skip ahead to the Locale.getDefault fallback.
            if (system != null && system.getConfiguration() != null) {
                LocaleList locales = system.getConfiguration().getLocales();
                if (locales != null && !locales.isEmpty()) {
                    // 依系統首選清單順序走訪，回傳第一個支援的語言。例如：
                    //   zh-Hant-TW,en-US     → 回傳 zh-TW
                    //   pt-BR,zh-Hans-CN     → 回傳 zh-CN
                    //   ja-JP,en-US          → 回傳 en
                    // 清單內沒有支援的語言時回傳 en。
                    for (int i = 0; i < locales.size(); i++) {
                        String match = matchSupportedLocale(locales.get(i));
                        if (match != null) return match;
                    }
                    return LANG_EN;
                }
            }
        } catch (Throwable ignored) {
        }
        // Reached only when the system locale list is unavailable, is empty or throws. The default
        // locale goes through the same single-locale mapping and ends in LANG_EN if unsupported.
        return detectLanguageFromLocale(Locale.getDefault());
    }

    /**
     * 把單一 {@link Locale} 映射到支援的語言；不支援時回傳 {@code null}，
     * 讓呼叫方繼續檢查下一個 Locale。
     */
    public static String matchSupportedLocale(Locale locale) {
        // Returns null for a null locale or an empty language, so the caller moves on.
        if (locale == null) return null;
        String lang = locale.getLanguage();
        if (lang == null || lang.isEmpty()) return null;
        // Lowercased with Locale.US, so the comparison does not depend on the device locale's
        // casing rules.
        lang = lang.toLowerCase(Locale.US);

        // Chinese is split by script first, then by region. zh-Hant-CN gives zh-TW because the
        // script wins, zh-HK gives zh-TW, and zh-SG or plain zh gives zh-CN.
        if ("zh".equals(lang)) {
            String script = locale.getScript();
            if ("Hant".equalsIgnoreCase(script)) return LANG_ZH_TW;
            if ("Hans".equalsIgnoreCase(script)) return LANG_ZH_CN;
            String country = locale.getCountry();
            if ("TW".equalsIgnoreCase(country) || "HK".equalsIgnoreCase(country)
                    || "MO".equalsIgnoreCase(country)) return LANG_ZH_TW;
            return LANG_ZH_CN;
        }
        if ("en".equals(lang)) {
            return LANG_EN;
        }
        // Other languages return null so that the caller tries the next locale.
        return null;
    }

    /**
     * Single-locale variant that returns LANG_EN where matchSupportedLocale would return null.
     */
    public static String detectLanguageFromLocale(Locale locale) {
        String specific = matchSupportedLocale(locale);
        return specific != null ? specific : LANG_EN;
    }

    /**
     * The tag is normalized before a synchronous commit, so unknown tags are stored as
     * LANG_SYSTEM.
     */
    public static void setAppLanguage(Context context, String lang) {
        if (context == null) return;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putString(KEY_APP_LANG, normalizeLanguage(lang)).commit();
    }

    /**
     * Builds the reference configuration; its values match HookConfig's field initializers. The
     * custom mask and glow last-color fields start with has-last false, so writers remove or leave
     * out those keys.
     */
    public static SettingsData createDefaults() {
        SettingsData data = new SettingsData();
        data.align = false;
        data.offset = 0;
        data.immersiveFp = true;
        data.hideFpOnCapsule = true;
        data.aodNotifTranslucent = false;
        data.lockNotifGlowFollowMedia = false;
        data.fcEnabled = true;
        data.fcOpacity = DEF_FC_OPACITY;
        data.fcImmersiveOpacity = DEF_FC_IMMERSIVE_OPACITY;
        data.fcIslandOpacity = DEF_FC_ISLAND_OPACITY;
        data.fcBlur = DEF_FC_BLUR;
        data.fcBottomGlow = DEF_FC_BOTTOM_GLOW;
        data.fcBottomGlowChroma = DEF_FC_BOTTOM_GLOW_CHROMA;
        data.fcSingleGlow = DEF_FC_BOTTOM_GLOW;
        data.fcSingleGlowChroma = DEF_FC_BOTTOM_GLOW_CHROMA;
        data.fcColorEnabled = false;
        data.fcColor = DEF_FC_COLOR;
        data.fcLastColor = DEF_CUSTOM_COLOR;
        data.fcCustomMaskEnabled = false;
        data.fcCustomMaskColor = DEF_FC_CUSTOM_MASK_COLOR;
        data.fcCustomMaskLastColor = DEF_FC_CUSTOM_MASK_COLOR;
        data.fcCustomMaskHasLast = false;
        data.fcCustomGlowEnabled = false;
        data.fcCustomGlowColor = DEF_FC_CUSTOM_GLOW_COLOR;
        data.fcCustomGlowLastColor = DEF_FC_CUSTOM_GLOW_COLOR;
        data.fcCustomGlowHasLast = false;
        data.fcMatchCard = true;
        data.fcRemoveIslandMask = true;
        data.fcRemoveShadeMask = false;
        data.fcMaskFollowMedia = false;
        data.fcMaskBrightness = DEF_FC_MASK_BRIGHTNESS;
        data.fcMaskChroma = DEF_FC_MASK_CHROMA;
        data.fcMaskStrength = DEF_FC_MASK_STRENGTH;
        data.fcNonMediaMaskEnabled = false;
        data.fcNonMediaMaskColor = DEF_NON_MEDIA_MASK_COLOR;
        data.fcNonMediaMaskLastColor = DEF_NON_MEDIA_MASK_COLOR;
        data.fcNonMediaMaskOpacity = DEF_FC_NON_MEDIA_MASK_OPACITY;
        data.fcNonMediaFollowMaskOpacity = DEF_FC_NON_MEDIA_FOLLOW_MASK_OPACITY;
        data.fcMaskGradStart = DEF_FC_MASK_GRAD_START;
        data.fcMaskGradEnd = DEF_FC_MASK_GRAD_END;
        data.fcMaskGradMid = DEF_FC_MASK_GRAD_MID;
        data.fcMaskGradStrength = DEF_FC_MASK_GRAD_STRENGTH;
        data.fcDebugMode = false;
        data.fcVer = 0;
        return data;
    }

    /**
     * Reads every setting with the same defaults, clamps and legacy fallbacks as HookConfig, plus
     * the last-color fields that only the app keeps. An empty file yields the same values as
     * createDefaults. prefs must not be null, because this method does not check it.
     */
    public static SettingsData loadFromPrefs(SharedPreferences prefs) {
        SettingsData data = new SettingsData();
        data.align = prefs.getBoolean(KEY_ALIGN, false);
        // Clamped to -150..150 like every other offset read.
        data.offset = clamp(prefs.getInt(KEY_OFFSET, 0));
        data.immersiveFp = prefs.getBoolean(KEY_IMMERSIVE_FP, true);
        data.hideFpOnCapsule = prefs.getBoolean(KEY_HIDE_FP_ON_CAPSULE, true);
        data.aodNotifTranslucent = prefs.getBoolean(KEY_AOD_NOTIF_TRANSLUCENT, false);
        data.lockNotifGlowFollowMedia = prefs.getBoolean(
                KEY_LOCK_NOTIF_GLOW_FOLLOW_MEDIA,
                false);
        data.fcEnabled = prefs.getBoolean(KEY_FC_ENABLED, true);
        data.fcOpacity = clampOpacity(prefs.getInt(KEY_FC_OPACITY, DEF_FC_OPACITY));
        // Immersive opacity defaults to the general opacity when only that key is stored, and to
        // 100 otherwise.
        data.fcImmersiveOpacity = clampOpacity(prefs.getInt(
                KEY_FC_IMMERSIVE_OPACITY,
                prefs.contains(KEY_FC_OPACITY)
                        ? data.fcOpacity
                        : DEF_FC_IMMERSIVE_OPACITY));
        // Island opacity likewise inherits the general opacity when only that key is stored, and
        // is 45 otherwise; fc_opacity=70 with no island key reads as 70.
        data.fcIslandOpacity = clampOpacity(prefs.getInt(
                KEY_FC_ISLAND_OPACITY,
                prefs.contains(KEY_FC_OPACITY)
                        ? data.fcOpacity
                        : DEF_FC_ISLAND_OPACITY));
        data.fcBlur = clampBlur(prefs.getInt(KEY_FC_BLUR, DEF_FC_BLUR));
        // Reads the boost key first and converts the legacy value second; see
        // readGlowBoostFromPrefs.
        data.fcBottomGlow = readGlowBoostFromPrefs(prefs);
        data.fcBottomGlowChroma = clampBottomGlowChroma(prefs.getInt(
                KEY_FC_BOTTOM_GLOW_CHROMA,
                DEF_FC_BOTTOM_GLOW_CHROMA));
        // Must come after the bottom-glow reads, because absent single-glow keys copy those
        // values.
        data.fcSingleGlow = prefs.contains(KEY_FC_SINGLE_GLOW_BOOST)
                ? clampBottomGlow(prefs.getInt(
                KEY_FC_SINGLE_GLOW_BOOST,
                DEF_FC_BOTTOM_GLOW))
                : data.fcBottomGlow;
        data.fcSingleGlowChroma = prefs.contains(KEY_FC_SINGLE_GLOW_CHROMA)
                ? clampBottomGlowChroma(prefs.getInt(
                KEY_FC_SINGLE_GLOW_CHROMA,
                DEF_FC_BOTTOM_GLOW_CHROMA))
                : data.fcBottomGlowChroma;
        int storedColor = prefs.getInt(KEY_FC_COLOR, DEF_FC_COLOR);
        // Same enable-flag scheme as HookConfig: with the flag, the stored color is trusted;
        // without it, a nonzero color means enabled and is made opaque.
        boolean fcColorEnabledFresh = prefs.contains(KEY_FC_COLOR_ENABLED);
        data.fcColorEnabled = fcColorEnabledFresh
                ? prefs.getBoolean(KEY_FC_COLOR_ENABLED, false)
                : storedColor != DEF_FC_COLOR;
        data.fcColor = data.fcColorEnabled
                ? (fcColorEnabledFresh ? storedColor : normalizeColor(storedColor))
                : DEF_FC_COLOR;
        int storedLast = prefs.getInt(KEY_FC_LAST_COLOR, DEF_CUSTOM_COLOR);
        // The last tint color is trusted as stored under the flag scheme. Otherwise it is
        // normalized, and zero is replaced by DEF_CUSTOM_COLOR so the picker always has a starting
        // color.
        data.fcLastColor = fcColorEnabledFresh
                ? storedLast
                : (normalizeColor(storedLast) != DEF_FC_COLOR
                ? normalizeColor(storedLast)
                : DEF_CUSTOM_COLOR);
        int storedCustomMask = prefs.getInt(KEY_FC_CUSTOM_MASK_COLOR, DEF_FC_CUSTOM_MASK_COLOR);
        boolean fcCustomMaskEnabledFresh = prefs.contains(KEY_FC_CUSTOM_MASK_ENABLED);
        data.fcCustomMaskEnabled = fcCustomMaskEnabledFresh
                ? prefs.getBoolean(KEY_FC_CUSTOM_MASK_ENABLED, false)
                : (storedCustomMask != DEF_FC_CUSTOM_MASK_COLOR);
        data.fcCustomMaskColor = data.fcCustomMaskEnabled
                ? (fcCustomMaskEnabledFresh ? storedCustomMask : normalizeColor(storedCustomMask))
                : DEF_FC_CUSTOM_MASK_COLOR;
        int storedCustomMaskLast = prefs.getInt(KEY_FC_CUSTOM_MASK_LAST_COLOR, DEF_FC_CUSTOM_MASK_COLOR);
        // A last mask color counts as present when the mask is on, when the current scheme stored
        // the key explicitly, or when a nonzero value is stored. The contains check lets an
        // explicitly stored zero count as well.
        data.fcCustomMaskHasLast = data.fcCustomMaskEnabled
                || (fcCustomMaskEnabledFresh && prefs.contains(KEY_FC_CUSTOM_MASK_LAST_COLOR))
                || storedCustomMaskLast != DEF_FC_CUSTOM_MASK_COLOR;
        // Legacy last colors are made opaque, while last colors from the current scheme keep their
        // stored alpha.
        data.fcCustomMaskLastColor = fcCustomMaskEnabledFresh
                ? storedCustomMaskLast
                : normalizeColor(storedCustomMaskLast);
        int storedCustomGlow = prefs.getInt(KEY_FC_CUSTOM_GLOW_COLOR, DEF_FC_CUSTOM_GLOW_COLOR);
        boolean fcCustomGlowEnabledFresh = prefs.contains(KEY_FC_CUSTOM_GLOW_ENABLED);
        data.fcCustomGlowEnabled = fcCustomGlowEnabledFresh
                ? prefs.getBoolean(KEY_FC_CUSTOM_GLOW_ENABLED, false)
                : (storedCustomGlow != DEF_FC_CUSTOM_GLOW_COLOR);
        data.fcCustomGlowColor = data.fcCustomGlowEnabled
                ? (fcCustomGlowEnabledFresh ? storedCustomGlow : normalizeColor(storedCustomGlow))
                : DEF_FC_CUSTOM_GLOW_COLOR;
        int storedCustomGlowLast = prefs.getInt(KEY_FC_CUSTOM_GLOW_LAST_COLOR, DEF_FC_CUSTOM_GLOW_COLOR);
        data.fcCustomGlowHasLast = data.fcCustomGlowEnabled
                || (fcCustomGlowEnabledFresh && prefs.contains(KEY_FC_CUSTOM_GLOW_LAST_COLOR))
                || storedCustomGlowLast != DEF_FC_CUSTOM_GLOW_COLOR;
        data.fcCustomGlowLastColor = fcCustomGlowEnabledFresh
                ? storedCustomGlowLast
                : normalizeColor(storedCustomGlowLast);
        data.fcMatchCard = prefs.getBoolean(KEY_FC_MATCH_CARD, true);
        // When its own key is absent, remove-island-mask copies match-card.
        data.fcRemoveIslandMask = prefs.contains(KEY_FC_REMOVE_ISLAND_MASK)
                ? prefs.getBoolean(KEY_FC_REMOVE_ISLAND_MASK, true)
                : data.fcMatchCard;
        data.fcRemoveShadeMask = prefs.getBoolean(KEY_FC_REMOVE_SHADE_MASK, false);
        data.fcMaskFollowMedia = prefs.getBoolean(KEY_FC_MASK_FOLLOW_MEDIA, false);
        data.fcMaskBrightness = clampMaskPercent(prefs.getInt(KEY_FC_MASK_BRIGHTNESS, DEF_FC_MASK_BRIGHTNESS));
        data.fcMaskChroma = clampMaskPercent(prefs.getInt(KEY_FC_MASK_CHROMA, DEF_FC_MASK_CHROMA));
        data.fcMaskStrength = clampMaskStrength(prefs.getInt(KEY_FC_MASK_STRENGTH, DEF_FC_MASK_STRENGTH));
        int storedNonMediaMask = prefs.getInt(KEY_FC_NON_MEDIA_MASK_COLOR, DEF_NON_MEDIA_MASK_COLOR);
        data.fcNonMediaMaskEnabled = prefs.getBoolean(
                KEY_FC_NON_MEDIA_MASK_ENABLED,
                false);
        // Both non-media colors pass through normalizePickerColor, so neither can be zero.
        data.fcNonMediaMaskColor = normalizePickerColor(storedNonMediaMask);
        data.fcNonMediaMaskLastColor = normalizePickerColor(prefs.getInt(
                KEY_FC_NON_MEDIA_MASK_LAST_COLOR,
                DEF_NON_MEDIA_MASK_COLOR));
        data.fcNonMediaMaskOpacity = clampMaskStrength(prefs.getInt(
                KEY_FC_NON_MEDIA_MASK_OPACITY,
                DEF_FC_NON_MEDIA_MASK_OPACITY));
        // When its key is absent, the follow opacity copies the plain non-media opacity read just
        // above.
        data.fcNonMediaFollowMaskOpacity = prefs.contains(KEY_FC_NON_MEDIA_FOLLOW_MASK_OPACITY)
                ? clampMaskStrength(prefs.getInt(
                KEY_FC_NON_MEDIA_FOLLOW_MASK_OPACITY,
                DEF_FC_NON_MEDIA_FOLLOW_MASK_OPACITY))
                : data.fcNonMediaMaskOpacity;
        // Stored gradient values are repaired here; for example, a file holding start 95 and end
        // 50 loads as start 90 and end 100.
        int[] grad = normalizeGradientPct(
                prefs.getInt(KEY_FC_MASK_GRAD_START, DEF_FC_MASK_GRAD_START),
                prefs.getInt(KEY_FC_MASK_GRAD_END, DEF_FC_MASK_GRAD_END),
                prefs.getInt(KEY_FC_MASK_GRAD_MID, DEF_FC_MASK_GRAD_MID));
        data.fcMaskGradStart = grad[0];
        data.fcMaskGradEnd = grad[1];
        data.fcMaskGradMid = grad[2];
        data.fcMaskGradStrength = clampMaskStrength(prefs.getInt(
                KEY_FC_MASK_GRAD_STRENGTH,
                DEF_FC_MASK_GRAD_STRENGTH));
        data.fcDebugMode = prefs.getBoolean(KEY_FC_DEBUG_MODE, false);
        // The version is passed through unchanged, and saveLocal increments it on the next save.
        data.fcVer = prefs.getInt(KEY_FC_VER, 0);
        return data;
    }

    /**
     * Map counterpart of loadFromPrefs with the same fallbacks. A null map returns createDefaults
     * unchanged.
     */
    public static SettingsData loadFromMap(Map<String, Object> map) {
        SettingsData data = createDefaults();
        if (map == null) {
            return data;
        }
        data.align = readMapBool(map, KEY_ALIGN, false);
        data.offset = clamp(readMapInt(map, KEY_OFFSET, 0));
        data.immersiveFp = readMapBool(map, KEY_IMMERSIVE_FP, true);
        data.hideFpOnCapsule = readMapBool(map, KEY_HIDE_FP_ON_CAPSULE, true);
        data.aodNotifTranslucent = readMapBool(map, KEY_AOD_NOTIF_TRANSLUCENT, false);
        data.lockNotifGlowFollowMedia = readMapBool(
                map,
                KEY_LOCK_NOTIF_GLOW_FOLLOW_MEDIA,
                false);
        data.fcEnabled = readMapBool(map, KEY_FC_ENABLED, true);
        data.fcOpacity = clampOpacity(readMapInt(map, KEY_FC_OPACITY, DEF_FC_OPACITY));
        data.fcImmersiveOpacity = clampOpacity(readMapInt(
                map,
                KEY_FC_IMMERSIVE_OPACITY,
                map.containsKey(KEY_FC_OPACITY)
                        ? data.fcOpacity
                        : DEF_FC_IMMERSIVE_OPACITY));
        // As in loadFromPrefs, island opacity inherits the general opacity only when that key is
        // in the map.
        data.fcIslandOpacity = clampOpacity(readMapInt(
                map,
                KEY_FC_ISLAND_OPACITY,
                map.containsKey(KEY_FC_OPACITY)
                        ? data.fcOpacity
                        : DEF_FC_ISLAND_OPACITY));
        data.fcBlur = clampBlur(readMapInt(map, KEY_FC_BLUR, DEF_FC_BLUR));
        // Reads the boost key first, then converts the legacy value from the map.
        data.fcBottomGlow = readGlowBoostFromMap(map);
        data.fcBottomGlowChroma = clampBottomGlowChroma(readMapInt(
                map,
                KEY_FC_BOTTOM_GLOW_CHROMA,
                DEF_FC_BOTTOM_GLOW_CHROMA));
        // Single glow falls back to the bottom-glow values computed above, so this order must be
        // kept.
        data.fcSingleGlow = map.containsKey(KEY_FC_SINGLE_GLOW_BOOST)
                ? clampBottomGlow(readMapInt(
                map,
                KEY_FC_SINGLE_GLOW_BOOST,
                DEF_FC_BOTTOM_GLOW))
                : data.fcBottomGlow;
        data.fcSingleGlowChroma = map.containsKey(KEY_FC_SINGLE_GLOW_CHROMA)
                ? clampBottomGlowChroma(readMapInt(
                map,
                KEY_FC_SINGLE_GLOW_CHROMA,
                DEF_FC_BOTTOM_GLOW_CHROMA))
                : data.fcBottomGlowChroma;
        // Same enable-flag and last-color scheme as loadFromPrefs, with containsKey in place of
        // contains.
        int storedColor = readMapInt(map, KEY_FC_COLOR, DEF_FC_COLOR);
        boolean fcColorEnabledFresh = map.containsKey(KEY_FC_COLOR_ENABLED);
        data.fcColorEnabled = fcColorEnabledFresh
                ? readMapBool(map, KEY_FC_COLOR_ENABLED, false)
                : storedColor != DEF_FC_COLOR;
        data.fcColor = data.fcColorEnabled
                ? (fcColorEnabledFresh ? storedColor : normalizeColor(storedColor))
                : DEF_FC_COLOR;
        int storedLast = readMapInt(map, KEY_FC_LAST_COLOR, DEF_CUSTOM_COLOR);
        data.fcLastColor = fcColorEnabledFresh
                ? storedLast
                : (normalizeColor(storedLast) != DEF_FC_COLOR
                ? normalizeColor(storedLast)
                : DEF_CUSTOM_COLOR);
        int storedCustomMask = readMapInt(map, KEY_FC_CUSTOM_MASK_COLOR, DEF_FC_CUSTOM_MASK_COLOR);
        boolean fcCustomMaskEnabledFresh = map.containsKey(KEY_FC_CUSTOM_MASK_ENABLED);
        data.fcCustomMaskEnabled = fcCustomMaskEnabledFresh
                ? readMapBool(map, KEY_FC_CUSTOM_MASK_ENABLED, false)
                : (storedCustomMask != DEF_FC_CUSTOM_MASK_COLOR);
        data.fcCustomMaskColor = data.fcCustomMaskEnabled
                ? (fcCustomMaskEnabledFresh ? storedCustomMask : normalizeColor(storedCustomMask))
                : DEF_FC_CUSTOM_MASK_COLOR;
        int storedCustomMaskLast = readMapInt(map, KEY_FC_CUSTOM_MASK_LAST_COLOR, DEF_FC_CUSTOM_MASK_COLOR);
        data.fcCustomMaskHasLast = data.fcCustomMaskEnabled
                || (fcCustomMaskEnabledFresh && map.containsKey(KEY_FC_CUSTOM_MASK_LAST_COLOR))
                || storedCustomMaskLast != DEF_FC_CUSTOM_MASK_COLOR;
        data.fcCustomMaskLastColor = fcCustomMaskEnabledFresh
                ? storedCustomMaskLast
                : normalizeColor(storedCustomMaskLast);
        int storedCustomGlow = readMapInt(map, KEY_FC_CUSTOM_GLOW_COLOR, DEF_FC_CUSTOM_GLOW_COLOR);
        boolean fcCustomGlowEnabledFresh = map.containsKey(KEY_FC_CUSTOM_GLOW_ENABLED);
        data.fcCustomGlowEnabled = fcCustomGlowEnabledFresh
                ? readMapBool(map, KEY_FC_CUSTOM_GLOW_ENABLED, false)
                : (storedCustomGlow != DEF_FC_CUSTOM_GLOW_COLOR);
        data.fcCustomGlowColor = data.fcCustomGlowEnabled
                ? (fcCustomGlowEnabledFresh ? storedCustomGlow : normalizeColor(storedCustomGlow))
                : DEF_FC_CUSTOM_GLOW_COLOR;
        int storedCustomGlowLast = readMapInt(map, KEY_FC_CUSTOM_GLOW_LAST_COLOR, DEF_FC_CUSTOM_GLOW_COLOR);
        data.fcCustomGlowHasLast = data.fcCustomGlowEnabled
                || (fcCustomGlowEnabledFresh && map.containsKey(KEY_FC_CUSTOM_GLOW_LAST_COLOR))
                || storedCustomGlowLast != DEF_FC_CUSTOM_GLOW_COLOR;
        data.fcCustomGlowLastColor = fcCustomGlowEnabledFresh
                ? storedCustomGlowLast
                : normalizeColor(storedCustomGlowLast);
        data.fcMatchCard = readMapBool(map, KEY_FC_MATCH_CARD, true);
        // When the map lacks its key, remove-island-mask copies match-card.
        data.fcRemoveIslandMask = map.containsKey(KEY_FC_REMOVE_ISLAND_MASK)
                ? readMapBool(map, KEY_FC_REMOVE_ISLAND_MASK, true)
                : data.fcMatchCard;
        data.fcRemoveShadeMask = readMapBool(map, KEY_FC_REMOVE_SHADE_MASK, false);
        data.fcMaskFollowMedia = readMapBool(map, KEY_FC_MASK_FOLLOW_MEDIA, false);
        data.fcMaskBrightness = clampMaskPercent(readMapInt(map, KEY_FC_MASK_BRIGHTNESS, DEF_FC_MASK_BRIGHTNESS));
        data.fcMaskChroma = clampMaskPercent(readMapInt(map, KEY_FC_MASK_CHROMA, DEF_FC_MASK_CHROMA));
        data.fcMaskStrength = clampMaskStrength(readMapInt(map, KEY_FC_MASK_STRENGTH, DEF_FC_MASK_STRENGTH));
        int storedNonMediaMask = readMapInt(map, KEY_FC_NON_MEDIA_MASK_COLOR, DEF_NON_MEDIA_MASK_COLOR);
        data.fcNonMediaMaskEnabled = readMapBool(
                map,
                KEY_FC_NON_MEDIA_MASK_ENABLED,
                false);
        data.fcNonMediaMaskColor = normalizePickerColor(storedNonMediaMask);
        data.fcNonMediaMaskLastColor = normalizePickerColor(readMapInt(
                map,
                KEY_FC_NON_MEDIA_MASK_LAST_COLOR,
                DEF_NON_MEDIA_MASK_COLOR));
        data.fcNonMediaMaskOpacity = clampMaskStrength(readMapInt(
                map,
                KEY_FC_NON_MEDIA_MASK_OPACITY,
                DEF_FC_NON_MEDIA_MASK_OPACITY));
        data.fcNonMediaFollowMaskOpacity = map.containsKey(
                KEY_FC_NON_MEDIA_FOLLOW_MASK_OPACITY)
                ? clampMaskStrength(readMapInt(
                map,
                KEY_FC_NON_MEDIA_FOLLOW_MASK_OPACITY,
                DEF_FC_NON_MEDIA_FOLLOW_MASK_OPACITY))
                : data.fcNonMediaMaskOpacity;
        // Gradient values from the map are repaired the same way as stored ones.
        int[] grad = normalizeGradientPct(
                readMapInt(map, KEY_FC_MASK_GRAD_START, DEF_FC_MASK_GRAD_START),
                readMapInt(map, KEY_FC_MASK_GRAD_END, DEF_FC_MASK_GRAD_END),
                readMapInt(map, KEY_FC_MASK_GRAD_MID, DEF_FC_MASK_GRAD_MID));
        data.fcMaskGradStart = grad[0];
        data.fcMaskGradEnd = grad[1];
        data.fcMaskGradMid = grad[2];
        data.fcMaskGradStrength = clampMaskStrength(readMapInt(
                map,
                KEY_FC_MASK_GRAD_STRENGTH,
                DEF_FC_MASK_GRAD_STRENGTH));
        data.fcDebugMode = readMapBool(map, KEY_FC_DEBUG_MODE, false);
        // Read through readMapInt, so a Long in the map is narrowed by intValue.
        data.fcVer = readMapInt(map, KEY_FC_VER, 0);
        return data;
    }

    /**
     * Builds the full key-value map that pushRemote sends, clamping every ranged value and
     * repairing the gradient without changing data. Glow is written under the boost key only. A
     * disabled color feature is written with its default color, while its last color is kept.
     */
    public static Map<String, Object> toMap(SettingsData data) {
        Map<String, Object> values = new HashMap<String, Object>();
        // The gradient is normalized once up front, and its three results fill the gradient keys
        // further down.
        int[] grad = normalizeGradientPct(
                data.fcMaskGradStart,
                data.fcMaskGradEnd,
                data.fcMaskGradMid);
        values.put(KEY_ALIGN, data.align);
        values.put(KEY_OFFSET, clamp(data.offset));
        values.put(KEY_IMMERSIVE_FP, data.immersiveFp);
        values.put(KEY_HIDE_FP_ON_CAPSULE, data.hideFpOnCapsule);
        values.put(KEY_AOD_NOTIF_TRANSLUCENT, data.aodNotifTranslucent);
        values.put(KEY_LOCK_NOTIF_GLOW_FOLLOW_MEDIA, data.lockNotifGlowFollowMedia);
        values.put(KEY_FC_ENABLED, data.fcEnabled);
        values.put(KEY_FC_OPACITY, clampOpacity(data.fcOpacity));
        values.put(KEY_FC_IMMERSIVE_OPACITY, clampOpacity(data.fcImmersiveOpacity));
        values.put(KEY_FC_ISLAND_OPACITY, clampOpacity(data.fcIslandOpacity));
        values.put(KEY_FC_BLUR, clampBlur(data.fcBlur));
        values.put(KEY_FC_BOTTOM_GLOW_BOOST, clampBottomGlow(data.fcBottomGlow));
        values.put(KEY_FC_BOTTOM_GLOW_CHROMA, clampBottomGlowChroma(data.fcBottomGlowChroma));
        values.put(KEY_FC_SINGLE_GLOW_BOOST, clampBottomGlow(data.fcSingleGlow));
        values.put(KEY_FC_SINGLE_GLOW_CHROMA, clampBottomGlowChroma(data.fcSingleGlowChroma));
        values.put(KEY_FC_COLOR_ENABLED, data.fcColorEnabled);
        // A disabled tint is written as DEF_FC_COLOR. The last-color key gets the active color
        // when the tint is enabled, and the remembered color when it is not.
        values.put(KEY_FC_COLOR, data.fcColorEnabled ? data.fcColor : DEF_FC_COLOR);
        values.put(KEY_FC_LAST_COLOR, data.fcColorEnabled ? data.fcColor : data.fcLastColor);
        values.put(KEY_FC_CUSTOM_MASK_ENABLED, data.fcCustomMaskEnabled);
        values.put(KEY_FC_CUSTOM_MASK_COLOR, data.fcCustomMaskEnabled
                ? data.fcCustomMaskColor
                : DEF_FC_CUSTOM_MASK_COLOR);
        // When there is no remembered pick, the last mask color key is left out of the map
        // entirely; saveLocal removes the key in that case instead.
        if (data.fcCustomMaskEnabled || data.fcCustomMaskHasLast) {
            values.put(KEY_FC_CUSTOM_MASK_LAST_COLOR, data.fcCustomMaskEnabled
                    ? data.fcCustomMaskColor
                    : data.fcCustomMaskLastColor);
        }
        values.put(KEY_FC_CUSTOM_GLOW_ENABLED, data.fcCustomGlowEnabled);
        values.put(KEY_FC_CUSTOM_GLOW_COLOR, data.fcCustomGlowEnabled
                ? data.fcCustomGlowColor
                : DEF_FC_CUSTOM_GLOW_COLOR);
        if (data.fcCustomGlowEnabled || data.fcCustomGlowHasLast) {
            values.put(KEY_FC_CUSTOM_GLOW_LAST_COLOR, data.fcCustomGlowEnabled
                    ? data.fcCustomGlowColor
                    : data.fcCustomGlowLastColor);
        }
        values.put(KEY_FC_MATCH_CARD, data.fcMatchCard);
        values.put(KEY_FC_REMOVE_ISLAND_MASK, data.fcRemoveIslandMask);
        values.put(KEY_FC_REMOVE_SHADE_MASK, data.fcRemoveShadeMask);
        values.put(KEY_FC_MASK_FOLLOW_MEDIA, data.fcMaskFollowMedia);
        values.put(KEY_FC_MASK_BRIGHTNESS, clampMaskPercent(data.fcMaskBrightness));
        values.put(KEY_FC_MASK_CHROMA, clampMaskPercent(data.fcMaskChroma));
        values.put(KEY_FC_MASK_STRENGTH, clampMaskStrength(data.fcMaskStrength));
        values.put(KEY_FC_NON_MEDIA_MASK_ENABLED, data.fcNonMediaMaskEnabled);
        // Non-media colors are made opaque, and zero is replaced by the default color.
        values.put(KEY_FC_NON_MEDIA_MASK_COLOR, normalizePickerColor(data.fcNonMediaMaskColor));
        values.put(KEY_FC_NON_MEDIA_MASK_LAST_COLOR,
                normalizePickerColor(data.fcNonMediaMaskLastColor));
        values.put(KEY_FC_NON_MEDIA_MASK_OPACITY,
                clampMaskStrength(data.fcNonMediaMaskOpacity));
        values.put(KEY_FC_NON_MEDIA_FOLLOW_MASK_OPACITY,
                clampMaskStrength(data.fcNonMediaFollowMaskOpacity));
        values.put(KEY_FC_MASK_GRAD_START, grad[0]);
        values.put(KEY_FC_MASK_GRAD_END, grad[1]);
        values.put(KEY_FC_MASK_GRAD_MID, grad[2]);
        values.put(KEY_FC_MASK_GRAD_STRENGTH,
                clampMaskStrength(data.fcMaskGradStrength));
        values.put(KEY_FC_DEBUG_MODE, data.fcDebugMode);
        // The version is copied as is: toMap neither increments it nor adds KEY_FC_MIGRATED or any
        // app appearance key.
        values.put(KEY_FC_VER, data.fcVer);
        return values;
    }

    /**
     * Brightness and chroma share the 0..100 opacity clamp.
     */
    public static int clampMaskPercent(int value) {
        return clampOpacity(value);
    }

    /**
     * Clamps to 0..200; for example, -5 gives 0 and 250 gives 200.
     */
    public static int clampMaskStrength(int value) {
        if (value < 0) return 0;
        if (value > MAX_FC_MASK_STRENGTH) return MAX_FC_MASK_STRENGTH;
        return value;
    }

    /**
     * Clamps to 15..85; for example, a midpoint of 5 becomes 15 and 90 becomes 85.
     */
    public static int clampMaskGradMid(int value) {
        if (value < MIN_FC_MASK_GRAD_MID) return MIN_FC_MASK_GRAD_MID;
        if (value > MAX_FC_MASK_GRAD_MID) return MAX_FC_MASK_GRAD_MID;
        return value;
    }

    /**
     * 正規化漸層的起點/終點/中點百分比，確保終點至少比起點大 {@link #MIN_FC_MASK_GRAD_SPAN}。
     * 回傳 {起點, 終點, 中點}。
     */
    public static int[] normalizeGradientPct(int start, int end, int mid) {
        // Start is clamped to 0..90 so that there is always room for the span above it, and end is
        // clamped to 10..100.
        int s = Math.max(0, Math.min(100 - MIN_FC_MASK_GRAD_SPAN, start));
        int e = Math.max(MIN_FC_MASK_GRAD_SPAN, Math.min(100, end));
        // If the span is too small, end is pushed up to start + 10. Example: start 30 with end 35
        // becomes end 40, and start 90 with end 50 becomes end 100.
        if (e < s + MIN_FC_MASK_GRAD_SPAN) {
            if (s + MIN_FC_MASK_GRAD_SPAN <= 100) {
                e = s + MIN_FC_MASK_GRAD_SPAN;
            } else {
                s = 100 - MIN_FC_MASK_GRAD_SPAN;
                e = 100;
            }
        }
        // Mid is clamped on its own and is not tied to start or end.
        return new int[]{s, e, clampMaskGradMid(mid)};
    }

    /**
     * Holds color and position arrays of the same length, in parallel. buildSmoothGradient fills
     * positions in ascending order, starting at 0 when a lead stop exists and ending at 1 when a
     * tail stop exists.
     */
    public static final class SmoothGradientSpec {
        public final int[] colors;
        public final float[] positions;

        SmoothGradientSpec(int[] colors, float[] positions) {
            this.colors = colors;
            this.positions = positions;
        }
    }

    /** 回傳 {起點, 中點, 終點}，皆為 0..1 的比例。 */
    public static float[] computeSmoothGradientParams(int gradStartPct, int gradEndPct, int gradMidPct) {
        // Normalizes first, so the returned stops satisfy end - start >= 0.1 and mid within
        // 0.15..0.85. The defaults give {0, 0.5, 0.8}; note the reordering to start, mid, end.
        int[] norm = normalizeGradientPct(gradStartPct, gradEndPct, gradMidPct);
        return new float[] {
                norm[0] / 100f,
                norm[2] / 100f,
                norm[1] / 100f,
        };
    }

    /**
     * 計算漸層在 t（0..1）處的 alpha 係數：1 為不透明、0 為透明。
     * 先以 mid 對 t 做偏移，再套用 smootherstep 取反。
     */
    public static float evaluateSmoothGradientFactor(float t, float mid) {
        // t is clamped to 0..1 first, so callers may pass values slightly out of range.
        float clamped = Math.max(0f, Math.min(1f, t));
        // mid is clamped to 0.15..0.85, the same limits as clampMaskGradMid expressed as
        // fractions.
        float m = Math.max(MIN_FC_MASK_GRAD_MID / 100f, Math.min(MAX_FC_MASK_GRAD_MID / 100f, mid));
        // Rational remap that sends t=0 to 0, t=1 to 1 and t=mid to 0.5. At t=m the expression
        // becomes m(1-m) / (2m(1-m)) = 0.5, so a lower mid reaches the halfway point earlier.
        float u = (clamped * (1f - m)) / Math.max(m + (1f - 2f * m) * clamped, 1e-3f);
        // Smootherstep 6u^5 - 15u^4 + 10u^3, which has zero slope at both ends. Example: mid 0.25
        // and t 0.5 give u 0.75, eased about 0.896 and factor about 0.104; mid 0.5 and t 0.5 give
        // factor exactly 0.5.
        float eased = u * u * u * (u * (u * 6f - 15f) + 10f);
        // Inverted so the ramp starts opaque, with factor 1 at t=0, and ends transparent, with
        // factor 0 at t=1. The final clamp absorbs float rounding.
        return Math.max(0f, Math.min(1f, 1f - eased));
    }

    /**
     * Samples the fade into gradient stops. The ramp covers start..end, an opaque lead stop covers
     * 0..start and a transparent tail stop covers end..1. With defaults and alpha 255 there are 18
     * stops: ramp stops at 0, 0.05 and so on up to 0.8, the ninth at 0.4 with alpha 128, then a
     * fully transparent stop at 1.0.
     */
    public static SmoothGradientSpec buildSmoothGradient(
            int rgb,
            int baseAlpha255,
            int gradStartPct,
            int gradEndPct,
            int gradMidPct) {
        float[] params = computeSmoothGradientParams(gradStartPct, gradEndPct, gradMidPct);
        float u0 = params[0];
        float m = params[1];
        float end = params[2];

        // The alpha bits of rgb are dropped; opacity comes only from baseAlpha255, clamped to
        // 0..255.
        int colorRgb = rgb & 0x00FFFFFF;
        int alpha = Math.max(0, Math.min(255, baseAlpha255));

        // Lead and tail stops are added only when the ramp does not already reach 0 or 1, within a
        // 0.001 tolerance.
        boolean hasLead = u0 > 0.001f;
        boolean hasTail = end < 0.999f;

        // The array size must match exactly the number of stops the branches below write.
        int count = SMOOTH_GRAD_SAMPLES + 1 + (hasLead ? 1 : 0) + (hasTail ? 1 : 0);
        int[] colors = new int[count];
        float[] positions = new float[count];
        int i = 0;

        if (hasLead) {
            positions[i] = 0f;
            colors[i] = (alpha << 24) | colorRgb;
            i++;
        }

        // Ramp samples are spread evenly over start..end. The factor uses each sample's own t
        // rather than its position, so mid stays relative to the ramp.
        float range = end - u0;
        for (int s = 0; s <= SMOOTH_GRAD_SAMPLES; s++) {
            float t = s / (float) SMOOTH_GRAD_SAMPLES;
            float factor = evaluateSmoothGradientFactor(t, m);
            // Rounded and clamped so that the alpha fits the top byte of the color.
            int a = Math.max(0, Math.min(255, Math.round(alpha * factor)));
            positions[i] = u0 + t * range;
            colors[i] = (a << 24) | colorRgb;
            i++;
        }

        // The tail stop is the bare RGB with alpha 0, so everything past end is transparent.
        if (hasTail) {
            positions[i] = 1f;
            colors[i] = colorRgb;
        }

        return new SmoothGradientSpec(colors, positions);
    }

    /** 正規化為不透明顏色；透明時退回預設顏色。 */
    public static int normalizePickerColor(int argb) {
        // For example, 0 becomes DEF_NON_MEDIA_MASK_COLOR, and 0x00FF0000 becomes 0xFFFF0000.
        int c = normalizeColor(argb);
        return c != DEF_FC_COLOR ? c : DEF_NON_MEDIA_MASK_COLOR;
    }

    /**
     * Offset clamp; for example, -200 gives -150.
     */
    public static int clamp(int value) {
        if (value < -OFFSET_LIMIT) return -OFFSET_LIMIT;
        if (value > OFFSET_LIMIT) return OFFSET_LIMIT;
        return value;
    }

    /**
     * Also used for mask brightness and chroma, through clampMaskPercent.
     */
    public static int clampOpacity(int value) {
        if (value < 0) return 0;
        if (value > 100) return 100;
        return value;
    }

    /**
     * Clamps the blur percentage to 0..300.
     */
    public static int clampBlur(int value) {
        if (value < 0) return 0;
        if (value > MAX_FC_BLUR) return MAX_FC_BLUR;
        return value;
    }

    /**
     * Clamps the glow boost to 0..200; it is shared by bottom and single glow.
     */
    public static int clampBottomGlow(int value) {
        if (value < 0) return 0;
        if (value > MAX_FC_BOTTOM_GLOW) return MAX_FC_BOTTOM_GLOW;
        return value;
    }

    /**
     * Clamps chroma to 0..200; it is shared by bottom and single glow chroma.
     */
    public static int clampBottomGlowChroma(int value) {
        if (value < 0) return 0;
        if (value > MAX_FC_BOTTOM_GLOW_CHROMA) return MAX_FC_BOTTOM_GLOW_CHROMA;
        return value;
    }

    /**
     * Converts the legacy scale, where 100 was neutral, to the boost scale, where 0 is neutral.
     * Legacy 150 gives 50, legacy 80 gives 0, and legacy 400 gives 300, which is clamped to 200.
     * The boost key always wins when it is present.
     */
    private static int readGlowBoostFromPrefs(SharedPreferences prefs) {
        if (prefs.contains(KEY_FC_BOTTOM_GLOW_BOOST)) {
            return clampBottomGlow(prefs.getInt(KEY_FC_BOTTOM_GLOW_BOOST, DEF_FC_BOTTOM_GLOW));
        }
        if (prefs.contains(KEY_FC_BOTTOM_GLOW)) {
            int legacy = prefs.getInt(KEY_FC_BOTTOM_GLOW, 100);
            int boost = Math.max(0, legacy - 100);
            return clampBottomGlow(boost);
        }
        return DEF_FC_BOTTOM_GLOW;
    }

    /**
     * Map twin of the conversion above, using the same thresholds.
     */
    private static int readGlowBoostFromMap(Map<String, Object> map) {
        if (map.containsKey(KEY_FC_BOTTOM_GLOW_BOOST)) {
            return clampBottomGlow(readMapInt(map, KEY_FC_BOTTOM_GLOW_BOOST, DEF_FC_BOTTOM_GLOW));
        }
        if (map.containsKey(KEY_FC_BOTTOM_GLOW)) {
            int legacy = readMapInt(map, KEY_FC_BOTTOM_GLOW, 100);
            int boost = Math.max(0, legacy - 100);
            return clampBottomGlow(boost);
        }
        return DEF_FC_BOTTOM_GLOW;
    }

    /**
     * Only real Boolean values count; a string such as "true", or a number, returns the fallback.
     */
    private static boolean readMapBool(Map<String, Object> map, String key, boolean fallback) {
        Object value = map.get(key);
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        return fallback;
    }

    /**
     * Any Number is accepted and truncated by intValue: Long 42 gives 42 and Float 3.9 gives 3.
     * Strings and booleans return the fallback.
     */
    private static int readMapInt(Map<String, Object> map, String key, int fallback) {
        Object value = map.get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return fallback;
    }

    /**
     * Normalizes data in place: clamps values, zeroes disabled colors, updates last colors and
     * increments fcVer. It then writes every key in one asynchronous apply, so calling it twice
     * with the same object bumps the version twice.
     */
    public static void saveLocal(Context context, SharedPreferences prefs, boolean mutateRemote,
                                 SettingsData data) {
        data.offset = clamp(data.offset);
        data.fcOpacity = clampOpacity(data.fcOpacity);
        data.fcImmersiveOpacity = clampOpacity(data.fcImmersiveOpacity);
        data.fcIslandOpacity = clampOpacity(data.fcIslandOpacity);
        data.fcBlur = clampBlur(data.fcBlur);
        data.fcBottomGlow = clampBottomGlow(data.fcBottomGlow);
        data.fcBottomGlowChroma = clampBottomGlowChroma(data.fcBottomGlowChroma);
        data.fcSingleGlow = clampBottomGlow(data.fcSingleGlow);
        data.fcSingleGlowChroma = clampBottomGlowChroma(data.fcSingleGlowChroma);
        data.fcMaskBrightness = clampMaskPercent(data.fcMaskBrightness);
        data.fcMaskChroma = clampMaskPercent(data.fcMaskChroma);
        data.fcMaskStrength = clampMaskStrength(data.fcMaskStrength);
        // An enabled tint becomes the remembered last color. A disabled tint is cleared to the
        // no-color marker, and fcLastColor keeps the earlier pick.
        if (data.fcColorEnabled) {
            data.fcLastColor = data.fcColor;
        } else {
            data.fcColor = DEF_FC_COLOR;
        }
        // Enabling a custom mask or glow also sets its has-last flag, so the pick survives a later
        // switch-off.
        if (data.fcCustomMaskEnabled) {
            data.fcCustomMaskLastColor = data.fcCustomMaskColor;
            data.fcCustomMaskHasLast = true;
        } else {
            data.fcCustomMaskColor = DEF_FC_CUSTOM_MASK_COLOR;
        }
        if (data.fcCustomGlowEnabled) {
            data.fcCustomGlowLastColor = data.fcCustomGlowColor;
            data.fcCustomGlowHasLast = true;
        } else {
            data.fcCustomGlowColor = DEF_FC_CUSTOM_GLOW_COLOR;
        }
        // The non-media last color is always set to the current one, so both keys are written with
        // the same value.
        data.fcNonMediaMaskColor = normalizePickerColor(data.fcNonMediaMaskColor);
        data.fcNonMediaMaskLastColor = data.fcNonMediaMaskColor;
        data.fcNonMediaMaskOpacity = clampMaskStrength(data.fcNonMediaMaskOpacity);
        data.fcNonMediaFollowMaskOpacity = clampMaskStrength(
                data.fcNonMediaFollowMaskOpacity);
        int[] grad = normalizeGradientPct(
                data.fcMaskGradStart,
                data.fcMaskGradEnd,
                data.fcMaskGradMid);
        data.fcMaskGradStart = grad[0];
        data.fcMaskGradEnd = grad[1];
        data.fcMaskGradMid = grad[2];
        data.fcMaskGradStrength = clampMaskStrength(data.fcMaskGradStrength);
        // Incremented on every save so that readers can tell successive saves apart.
        data.fcVer++;
        // Also writes KEY_FC_MIGRATED, so a file created by saveLocal never runs the
        // Settings.Global migration. The legacy glow key is not written, and from then on it is
        // ignored because the boost key wins.
        SharedPreferences.Editor editor = prefs.edit()
                .putBoolean(KEY_ALIGN, data.align)
                .putInt(KEY_OFFSET, data.offset)
                .putBoolean(KEY_IMMERSIVE_FP, data.immersiveFp)
                .putBoolean(KEY_HIDE_FP_ON_CAPSULE, data.hideFpOnCapsule)
                .putBoolean(KEY_AOD_NOTIF_TRANSLUCENT, data.aodNotifTranslucent)
                .putBoolean(KEY_LOCK_NOTIF_GLOW_FOLLOW_MEDIA, data.lockNotifGlowFollowMedia)
                .putBoolean(KEY_FC_ENABLED, data.fcEnabled)
                .putInt(KEY_FC_OPACITY, data.fcOpacity)
                .putInt(KEY_FC_IMMERSIVE_OPACITY, data.fcImmersiveOpacity)
                .putInt(KEY_FC_ISLAND_OPACITY, data.fcIslandOpacity)
                .putInt(KEY_FC_BLUR, data.fcBlur)
                .putInt(KEY_FC_BOTTOM_GLOW_BOOST, data.fcBottomGlow)
                .putInt(KEY_FC_BOTTOM_GLOW_CHROMA, data.fcBottomGlowChroma)
                .putInt(KEY_FC_SINGLE_GLOW_BOOST, data.fcSingleGlow)
                .putInt(KEY_FC_SINGLE_GLOW_CHROMA, data.fcSingleGlowChroma)
                .putBoolean(KEY_FC_COLOR_ENABLED, data.fcColorEnabled)
                .putInt(KEY_FC_COLOR, data.fcColor)
                .putInt(KEY_FC_LAST_COLOR, data.fcLastColor)
                .putBoolean(KEY_FC_CUSTOM_MASK_ENABLED, data.fcCustomMaskEnabled)
                .putInt(KEY_FC_CUSTOM_MASK_COLOR, data.fcCustomMaskColor)
                .putBoolean(KEY_FC_CUSTOM_GLOW_ENABLED, data.fcCustomGlowEnabled)
                .putInt(KEY_FC_CUSTOM_GLOW_COLOR, data.fcCustomGlowColor)
                .putBoolean(KEY_FC_MATCH_CARD, data.fcMatchCard)
                .putBoolean(KEY_FC_REMOVE_ISLAND_MASK, data.fcRemoveIslandMask)
                .putBoolean(KEY_FC_REMOVE_SHADE_MASK, data.fcRemoveShadeMask)
                .putBoolean(KEY_FC_MASK_FOLLOW_MEDIA, data.fcMaskFollowMedia)
                .putInt(KEY_FC_MASK_BRIGHTNESS, data.fcMaskBrightness)
                .putInt(KEY_FC_MASK_CHROMA, data.fcMaskChroma)
                .putInt(KEY_FC_MASK_STRENGTH, data.fcMaskStrength)
                .putBoolean(KEY_FC_NON_MEDIA_MASK_ENABLED, data.fcNonMediaMaskEnabled)
                .putInt(KEY_FC_NON_MEDIA_MASK_COLOR, data.fcNonMediaMaskColor)
                .putInt(KEY_FC_NON_MEDIA_MASK_LAST_COLOR, data.fcNonMediaMaskLastColor)
                .putInt(KEY_FC_NON_MEDIA_MASK_OPACITY, data.fcNonMediaMaskOpacity)
                .putInt(KEY_FC_NON_MEDIA_FOLLOW_MASK_OPACITY,
                        data.fcNonMediaFollowMaskOpacity)
                .putInt(KEY_FC_MASK_GRAD_START, data.fcMaskGradStart)
                .putInt(KEY_FC_MASK_GRAD_END, data.fcMaskGradEnd)
                .putInt(KEY_FC_MASK_GRAD_MID, data.fcMaskGradMid)
                .putInt(KEY_FC_MASK_GRAD_STRENGTH, data.fcMaskGradStrength)
                .putBoolean(KEY_FC_DEBUG_MODE, data.fcDebugMode)
                .putInt(KEY_FC_VER, data.fcVer)
                .putBoolean(KEY_FC_MIGRATED, true);
        // When there is no remembered pick, the last mask and glow colors are removed rather than
        // stored as zero, which matches the loaders treating an absent key as no pick.
        if (data.fcCustomMaskEnabled || data.fcCustomMaskHasLast) {
            editor.putInt(KEY_FC_CUSTOM_MASK_LAST_COLOR, data.fcCustomMaskLastColor);
        } else {
            editor.remove(KEY_FC_CUSTOM_MASK_LAST_COLOR);
        }
        if (data.fcCustomGlowEnabled || data.fcCustomGlowHasLast) {
            editor.putInt(KEY_FC_CUSTOM_GLOW_LAST_COLOR, data.fcCustomGlowLastColor);
        } else {
            editor.remove(KEY_FC_CUSTOM_GLOW_LAST_COLOR);
        }
        // apply commits to memory at once and writes to disk in the background.
        editor.apply();
    }

    /**
     * 透過 XposedProvider 把目前的設定推送到 remote preferences。
     */
    public static boolean pushRemote(SettingsData data) {
        // Sends the whole toMap output in one call and returns the provider's result; data itself
        // is not modified.
        return XposedProvider.pushRemotePrefs(PREFS_NAME, toMap(data));
    }
}
