/*
 * Works out an accent colour, a readable text colour to put on it, and a translucent tonal
 * variant, then paints them onto a view tree, switch tracks, radio indicators and dialog buttons.
 * getAccent is the root: it uses fixed light/dark constants unless dynamic colour is on, in which
 * case it reads the system accent settings when ConfigStore.isLivingFlowUi is true, or the API 31
 * system_accent1 palette otherwise. getOnAccent and getTonal are both derived from getAccent.
 * applyAccent resolves every colour once and passes them down a depth-first walk that styles views
 * by type, id and string tag. No state is kept between calls; each call reads the current settings
 * again.
 */
package io.github.melvovio.c17fpoverlap;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Resolves the accent, on-accent and tonal colours (from the ColorOS system
 * accent settings or the wallpaper palette when dynamic colour is enabled)
 * and applies them to tagged views, switches and dialogs.
 */
public final class DynamicThemeHelper {

    /**
     * Tag strings that applyRecursive compares with a view's String tag; a view whose tag matches
     * none of them is left as it is.
     */
    private static final String TAG_ICON     = "accent_icon";
    private static final String TAG_ICON_BG  = "accent_icon_bg";
    private static final String TAG_TEXT     = "accent_text";
    private static final String TAG_BTN      = "accent_btn";
    private static final String TAG_CHIP     = "accent_chip";

    /**
     * Fallback accents for the non-lf UI, used when dynamic colour is off or no usable colour is
     * found; each tonal value is the same RGB at low alpha (0x1F in light mode, 0x2E in dark
     * mode).
     */
    private static final int CLASSIC_ACCENT_LIGHT = 0xFF0066FF;
    private static final int CLASSIC_TONAL_LIGHT  = 0x1F0066FF;
    private static final int CLASSIC_ACCENT_DARK  = 0xFF3B82FF;
    private static final int CLASSIC_TONAL_DARK   = 0x2E3B82FF;

    /**
     * Same scheme as the classic constants, used when ConfigStore.isLivingFlowUi is true.
     */
    private static final int LF_ACCENT_LIGHT = 0xFF007DFF;
    private static final int LF_TONAL_LIGHT  = 0x1F007DFF;
    private static final int LF_ACCENT_DARK  = 0xFF1A8CFF;
    private static final int LF_TONAL_DARK   = 0x2E1A8CFF;

    private DynamicThemeHelper() {}

    /**
     * The system_accent1 colour resources that the readers use only exist from API 31 (S), so
     * dynamic colour also needs that level, not just the ConfigStore flag.
     */
    public static boolean isDynamicColorActive(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ConfigStore.isMonetEnabled(context);
    }

    public static int getAccent(Context context) {
        boolean dark = ConfigStore.isDarkThemeActive(context);
        boolean lf   = context != null && ConfigStore.isLivingFlowUi(context);
        int fallback = lf
                ? (dark ? LF_ACCENT_DARK  : LF_ACCENT_LIGHT)
                : (dark ? CLASSIC_ACCENT_DARK : CLASSIC_ACCENT_LIGHT);

        // The lf path returns the system accent as it is, while the other path takes the wallpaper
        // palette colour and pushes it toward a vivid tone.
        if (isDynamicColorActive(context) && context != null) {
            if (lf) {
                int sysAccent = readColorOsSystemAccent(context, dark);
                if (sysAccent != 0) return sysAccent;
            } else {
                int wallAccent = readWallpaperAccent(context);
                if (wallAccent != 0) {
                    float[] hsv = new float[3];
                    Color.colorToHSV(wallAccent, hsv);
                    // A wallpaper accent below 4% saturation counts as grey, and the fixed
                    // fallback is used instead of making a grey look vivid.
                    if (hsv[1] < 0.04f) return fallback;
                    return computeVividAccent(hsv, dark);
                }
            }
        }
        return fallback;
    }

    public static int getOnAccent(Context context) {
        int accent = getAccent(context);
        boolean lf = context != null && ConfigStore.isLivingFlowUi(context);
        if (lf) {
            // White text goes on accents darker than the cutoff, and near-black on lighter ones.
            // Example: 0xFF0066FF has luminance (0.587*102 + 0.114*255)/255 ≈ 0.35, so it gets
            // white text in both modes. The lf cutoff of 0.78 keeps white text on brighter accents
            // than the 0.66 cutoff does.
            return luminance(accent) < 0.78f ? 0xFFFFFFFF : 0xFF101215;
        }
        return luminance(accent) < 0.66f ? 0xFFFFFFFF : 0xFF121214;
    }

    public static Drawable createRadioIndicator(Context context, boolean selected) {
        float density = context.getResources().getDisplayMetrics().density;
        boolean dark = ConfigStore.isDarkThemeActive(context);
        GradientDrawable indicator = new GradientDrawable();
        indicator.setShape(GradientDrawable.OVAL);
        if (selected) {
            // When selected, the inner disc takes the card colour and a thick 5.5dp accent stroke,
            // so it looks like a ring around a dot.
            indicator.setColor(context.getColor(R.color.lf_card));
            indicator.setStroke(Math.round(5.5f * density), getAccent(context));
        } else {
            indicator.setColor(Color.TRANSPARENT);
            // Math.max keeps the hairline at least 1px on low-density screens, where 1.5dp could
            // round down to 0.
            indicator.setStroke(Math.max(1, Math.round(1.5f * density)),
                    dark ? 0x45FFFFFF : 0x38000000);
        }
        return indicator;
    }

    public static int getTonal(Context context) {
        boolean dark = ConfigStore.isDarkThemeActive(context);
        boolean lf   = context != null && ConfigStore.isLivingFlowUi(context);
        if (!isDynamicColorActive(context)) {
            if (lf) return dark ? LF_TONAL_DARK : LF_TONAL_LIGHT;
            return dark ? CLASSIC_TONAL_DARK : CLASSIC_TONAL_LIGHT;
        }
        // With dynamic colour on, the tonal value is the live accent with its alpha replaced.
        // Example: accent 0xFF3366CC in light mode gives 0x223366CC.
        int alpha = dark ? 0x36 : 0x22;
        return (alpha << 24) | (getAccent(context) & 0x00FFFFFF);
    }

    public static void applyAccent(View root, Context context) {
        applyAccent(root, context, null);
    }

    /**
     * focusedSwitch is passed through to tintSwitchTrack, so that one switch keeps its track fade
     * animation and every other switch jumps straight to its final state.
     */
    public static void applyAccent(View root, Context context, Switch focusedSwitch) {
        if (root == null || context == null) return;
        int accent     = getAccent(context);
        int onAccent   = getOnAccent(context);
        int tonal      = getTonal(context);
        // All colours and flags are resolved once here rather than for each view, so the whole
        // tree is painted with one consistent set.
        int offColor   = ConfigStore.resolveThemeColor(context,
                R.attr.couiSwitchOff, R.color.coui_switch_off);
        int rippleColor = ConfigStore.resolveThemeColor(context,
                R.attr.couiRipple, R.color.coui_ripple);
        float density  = context.getResources().getDisplayMetrics().density;
        boolean dark   = ConfigStore.isDarkThemeActive(context);
        boolean lf     = ConfigStore.isLivingFlowUi(context);
        applyRecursive(root, accent, onAccent, tonal, offColor, rippleColor, density, dark, lf, focusedSwitch);
    }

    public static void tintAlertDialog(AlertDialog dialog, Context context) {
        if (dialog == null || context == null) return;
        int accent = getAccent(context);
        // Buttons the dialog does not have come back null and are skipped.
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE,
                DialogInterface.BUTTON_NEGATIVE,
                DialogInterface.BUTTON_NEUTRAL}) {
            Button btn = dialog.getButton(which);
            if (btn != null) btn.setTextColor(accent);
        }
    }

    /**
     * Tries several sources in order and returns the first colour with enough saturation: the
     * accent_color or system_palette value in the secure overlay JSON, then the integer custom
     * colour in system settings, then the secure sysui accent string, then the system_accent1
     * resources on S+. It returns 0 when none of them is usable, and getAccent then falls back to
     * its constants.
     */
    private static int readColorOsSystemAccent(Context context, boolean dark) {
        try {
            ContentResolver cr = context.getContentResolver();
            if (cr != null) {
                String overlayJson = Settings.Secure.getString(cr, "theme_customization_overlay_packages");
                if (overlayJson != null && !overlayJson.trim().isEmpty()) {
                    try {
                        JSONObject json = new JSONObject(overlayJson);
                        // If the overlay reports that dynamic colour is off and the colour source
                        // is not "preset", the fixed lf accent is returned at once and no later
                        // source is consulted.
                        int enabled = json.optInt("material_you_overlay_enable", 1);
                        String colorSource = json.optString("android.theme.customization.color_source", "");
                        if (enabled == 0 && !"preset".equalsIgnoreCase(colorSource)) {
                            return dark ? LF_ACCENT_DARK : LF_ACCENT_LIGHT;
                        }
                        String colorHex = json.optString("android.theme.customization.accent_color", "");
                        // system_palette is read only when accent_color is missing or empty.
                        if (colorHex.isEmpty()) colorHex = json.optString("android.theme.customization.system_palette", "");
                        int parsed = parseHexRgb(colorHex);
                        if (parsed != 0) {
                            float[] hsv = new float[3];
                            Color.colorToHSV(parsed, hsv);
                            if (hsv[1] >= 0.03f) {
                                // A dark accent chosen by the user would disappear on a dark
                                // background, so its HSV value is raised to at least 0.58 while
                                // hue and saturation are kept.
                                if (dark && luminance(parsed) < 0.20f) {
                                    hsv[2] = Math.max(hsv[2], 0.58f);
                                    return Color.HSVToColor(0xFF, hsv);
                                }
                                return parsed;
                            }
                        }
                    } catch (Throwable ignored) { }
                }

                try {
                    int custom = Settings.System.getInt(cr, "coui_theme_custom_color", 0);
                    if (custom != 0) {
                        // Only the low 24 bits are kept and alpha is forced to opaque, so a stored
                        // value with zero or partial alpha still gives a solid colour.
                        int opaque = 0xFF000000 | (custom & 0x00FFFFFF);
                        float[] hsv = new float[3];
                        Color.colorToHSV(opaque, hsv);
                        if (hsv[1] >= 0.03f) return opaque;
                    }
                } catch (Throwable ignored) { }

                String sysui = Settings.Secure.getString(cr, "sysui_type_accent_color");
                int parsed = parseHexRgb(sysui);
                if (parsed != 0) {
                    float[] hsv = new float[3];
                    Color.colorToHSV(parsed, hsv);
                    if (hsv[1] >= 0.03f) return parsed;
                }
            }
        } catch (Throwable ignored) { }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // In dark mode the lighter 300 shade is tried first; in light mode the list starts at
            // 400.
            int[] candidates = dark
                    ? new int[]{android.R.color.system_accent1_300,
                            android.R.color.system_accent1_400,
                            android.R.color.system_accent1_500}
                    : new int[]{android.R.color.system_accent1_400,
                            android.R.color.system_accent1_500};
            float[] hsv = new float[3];
            for (int resId : candidates) {
                try {
                    int c = context.getColor(resId);
                    Color.colorToHSV(c, hsv);
                    if (hsv[1] >= 0.04f) return c;
                } catch (Throwable ignored) { }
            }
        }
        return 0;
    }

    /**
     * Accepts an optional "#" or "0x"/"0X" prefix followed by 6 or 8 hex digits. Any alpha digits
     * are dropped and the result is opaque: "80112233" gives 0xFF112233. The result is 0 for null,
     * a wrong length or non-hex text.
     */
    private static int parseHexRgb(String raw) {
        if (raw == null) return 0;
        String s = raw.trim();
        if (s.startsWith("#")) s = s.substring(1);
        else if (s.startsWith("0x") || s.startsWith("0X")) s = s.substring(2);
        if (s.length() != 6 && s.length() != 8) return 0;
        long value;
        try {
            value = Long.parseLong(s, 16);
        } catch (Throwable ignored) {
            return 0;
        }
        return (int) (0xFF000000 | (value & 0x00FFFFFFL));
    }

    private static int readWallpaperAccent(Context context) {
        // The 500 shade is tried first, then 600, then 400. A resource that is missing or too grey
        // moves on to the next one.
        int[] candidates = new int[] {
                android.R.color.system_accent1_500,
                android.R.color.system_accent1_600,
                android.R.color.system_accent1_400
        };
        float[] hsv = new float[3];
        for (int resId : candidates) {
            try {
                int c = context.getColor(resId);
                Color.colorToHSV(c, hsv);
                if (hsv[1] >= 0.04f) return c;
            } catch (Throwable ignored) { }
        }
        return 0;
    }

    /**
     * Keeps the hue and clamps saturation and value into vivid ranges. The power below 1 lifts
     * weak saturation. Dark example: s=0.25 and v=0.5 give 0.25^0.52*1.12 ≈ 0.54, clamped to
     * s=0.72, and v = 0.61, raised to 0.86.
     */
    private static int computeVividAccent(float[] hsv, boolean dark) {
        float h = hsv[0];
        float s;
        float v;
        if (dark) {
            s = Math.min(0.94f, Math.max(0.72f, (float) Math.pow(hsv[1], 0.52) * 1.12f));
            v = Math.max(0.86f, Math.min(0.98f, hsv[2] * 1.22f));
            // Hues from 210 to 285 degrees get extra brightness and a cap on saturation in dark
            // mode. At hue 240 the example above ends with v=0.94 and s=0.72.
            if (h >= 210f && h <= 285f) {
                v = Math.max(v, 0.94f);
                s = Math.min(s, 0.84f);
            }
        } else {
            s = Math.min(0.96f, Math.max(0.78f, (float) Math.pow(hsv[1], 0.48) * 1.15f));
            v = Math.max(0.68f, Math.min(0.88f, hsv[2] * 1.08f));
            float lum = luminance(Color.HSVToColor(0xFF, new float[] { h, s, v }));
            // If the light-mode colour comes out too bright (luminance above 0.60), v is scaled
            // down by 0.60/lum, but never below 0.56, so the accent keeps contrast against light
            // surfaces.
            if (lum > 0.60f) v = Math.max(0.56f, v * (0.60f / lum));
        }
        return Color.HSVToColor(0xFF, new float[] { h, s, v });
    }

    /**
     * Luminance uses the Rec. 601 weights on sRGB bytes, giving a result from 0 (black) to 1
     * (white). It is a perceived-brightness weighting, not true relative luminance.
     */
    private static float luminance(int color) {
        return (0.299f * Color.red(color)
                + 0.587f * Color.green(color)
                + 0.114f * Color.blue(color)) / 255f;
    }

    private static void applyRecursive(View view, int accent, int onAccent, int tonal, int offColor, int rippleColor, float density, boolean dark, boolean lf, Switch focusedSwitch) {
        if (view instanceof Switch) {
            tintSwitchTrack((Switch) view, accent, offColor, density, view == focusedSwitch);
        } else if (view instanceof SeekBar) {
            // Seek bars are only invalidated, so they redraw and pick up colours from their
            // current theme.
            view.invalidate();
        }

        // The sliding navigation pill is painted with the tonal colour only outside the lf UI; in
        // the lf UI its existing background is left alone.
        if (view.getId() == R.id.vNavSlidingPill && !lf) {
            GradientDrawable pill = new GradientDrawable();
            pill.setShape(GradientDrawable.RECTANGLE);
            pill.setColor(tonal);
            pill.setCornerRadius(27f * density);
            view.setBackground(pill);
        }

        Object tagObj = view.getTag();
        if (tagObj instanceof String) {
            String tag = (String) tagObj;
            if (TAG_ICON.equals(tag) && view instanceof ImageView) {
                ((ImageView) view).setColorFilter(accent, PorterDuff.Mode.SRC_IN);
            } else if (TAG_ICON_BG.equals(tag)) {
                GradientDrawable bg = new GradientDrawable();
                bg.setShape(GradientDrawable.RECTANGLE);
                bg.setCornerRadius(11f * density);
                // Icon backgrounds use the accent RGB at a fixed low alpha (0x16 light, 0x28 dark)
                // and do not depend on getTonal.
                int alpha = (dark ? 0x28 : 0x16) << 24;
                bg.setColor(alpha | (accent & 0x00FFFFFF));
                view.setBackground(bg);
            } else if (TAG_TEXT.equals(tag) && view instanceof TextView) {
                ((TextView) view).setTextColor(accent);
            } else if (TAG_CHIP.equals(tag) && view instanceof TextView) {
                TextView chip = (TextView) view;
                GradientDrawable chipBg = new GradientDrawable();
                chipBg.setShape(GradientDrawable.RECTANGLE);
                chipBg.setColor(tonal);
                // A radius of 999dp is far larger than any chip's height, so the chip always ends
                // up with fully rounded ends.
                chipBg.setCornerRadius(999f * density);
                // Only clickable chips get a ripple. The same shape is used as both content and
                // mask, so the ripple stays inside the rounded outline.
                if (chip.isClickable()) {
                    chip.setBackground(new RippleDrawable(ColorStateList.valueOf(rippleColor), chipBg, chipBg));
                } else {
                    chip.setBackground(chipBg);
                }
                chip.setTextColor(accent);
                tintCompoundDrawables(chip, accent);
            } else if (TAG_BTN.equals(tag) && view instanceof TextView) {
                GradientDrawable primaryBg = new GradientDrawable();
                primaryBg.setShape(GradientDrawable.RECTANGLE);
                primaryBg.setColor(accent);
                primaryBg.setCornerRadius((lf ? 999f : 24f) * density);
                // Filled buttons get a fixed translucent-white ripple rather than the theme
                // ripple, so the press feedback shows up on the solid accent fill.
                view.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), primaryBg, primaryBg));
                ((TextView) view).setTextColor(onAccent);
            }
        }

        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            // Children are handled depth-first after their parent, so a tagged view that is also a
            // ViewGroup is styled before its descendants.
            for (int i = 0; i < vg.getChildCount(); i++) {
                applyRecursive(vg.getChildAt(i), accent, onAccent, tonal, offColor, rippleColor, density, dark, lf, focusedSwitch);
            }
        }
    }

    /**
     * Both the relative and the absolute compound drawable arrays are tinted, so icons set through
     * either API are covered. mutate() keeps the colour filter from reaching other users of the
     * same drawable.
     */
    private static void tintCompoundDrawables(TextView view, int color) {
        android.graphics.drawable.Drawable[] rel = view.getCompoundDrawablesRelative();
        if (rel != null) {
            for (android.graphics.drawable.Drawable d : rel) {
                if (d != null) d.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }
        android.graphics.drawable.Drawable[] abs = view.getCompoundDrawables();
        if (abs != null) {
            for (android.graphics.drawable.Drawable d : abs) {
                if (d != null) d.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private static void tintSwitchTrack(Switch sw, int accent, int offColor, float density, boolean isFocused) {
        android.graphics.drawable.Drawable current = sw.getTrackDrawable();

        // On Q and later an existing StateListDrawable track is recoloured in place. Children
        // whose state set contains state_checked get the accent; every other gradient child gets
        // the off colour. This keeps the track's own shape and size.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && current instanceof StateListDrawable) {
            StateListDrawable sld = (StateListDrawable) current.mutate();
            boolean colored = false;
            int count = sld.getStateCount();
            for (int i = 0; i < count; i++) {
                android.graphics.drawable.Drawable child = sld.getStateDrawable(i);
                if (child instanceof GradientDrawable) {
                    int[] states = sld.getStateSet(i);
                    boolean checked = false;
                    if (states != null) {
                        for (int s : states) {
                            if (s == android.R.attr.state_checked) { checked = true; break; }
                        }
                    }
                    GradientDrawable gd = (GradientDrawable) child.mutate();
                    gd.setColor(checked ? accent : offColor);
                    colored = true;
                }
            }
            if (colored) {
                sld.setState(sw.getDrawableState());
                // A switch that has not been laid out yet skips the fade and shows its final
                // colour straight away. The focused switch and switches already on screen keep the
                // animation.
                if (!isFocused && !sw.isLaidOut()) sld.jumpToCurrentState();
                sw.invalidate();
                return;
            }
        }

        // The old track's bounds are copied before it is replaced, so the new track draws at the
        // same place at once instead of waiting for the next layout pass.
        Rect existingBounds = null;
        if (current != null && !current.getBounds().isEmpty()) {
            existingBounds = new Rect(current.getBounds());
        }

        android.graphics.drawable.Drawable track = createSwitchTrack(accent, offColor, density);

        if (existingBounds != null) track.setBounds(existingBounds);
        track.setState(sw.getDrawableState());
        if (!isFocused) track.jumpToCurrentState();

        // Bounds, state and the animation jump are applied again after installation, so the track
        // ends up with the old bounds and current state whatever setTrackDrawable did with them.
        sw.setTrackDrawable(track);
        if (existingBounds != null) track.setBounds(existingBounds);
        track.setState(sw.getDrawableState());
        if (!isFocused) track.jumpToCurrentState();
        sw.invalidate();
    }

    private static android.graphics.drawable.Drawable createSwitchTrack(int accent, int offColor, float density) {
        // The track is 44x24dp with a 12dp corner radius, which is half its height, so both ends
        // are fully rounded.
        float w = 44f, h = 24f, corner = 12f;
        int wPx = Math.round(w * density), hPx = Math.round(h * density);

        GradientDrawable checked = new GradientDrawable();
        checked.setShape(GradientDrawable.RECTANGLE);
        checked.setColor(accent);
        checked.setCornerRadius(corner * density);
        checked.setSize(wPx, hPx);

        GradientDrawable off = new GradientDrawable();
        off.setShape(GradientDrawable.RECTANGLE);
        off.setColor(offColor);
        off.setCornerRadius(corner * density);
        off.setSize(wPx, hPx);

        StateListDrawable sld = new StateListDrawable();
        // A 220ms cross-fade is used when the drawable changes between checked and unchecked.
        sld.setEnterFadeDuration(220);
        sld.setExitFadeDuration(220);
        sld.addState(new int[] { android.R.attr.state_checked }, checked);
        // The empty state set matches any state, so it has to come after the checked entry.
        // StateListDrawable uses the first entry that matches.
        sld.addState(new int[] { }, off);
        return sld;
    }
}
