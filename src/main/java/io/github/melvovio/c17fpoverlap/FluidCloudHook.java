/*
 * Styles the fluid-cloud (live alert) card after SystemUI has given it its stock background: the
 * card colour and opacity, the background blur, the mask over the card and the bottom glow. The
 * computations are those FluidCloudPreviewView draws, so the preview and the device agree. Every
 * setting is read when the card is styled, so a change applies at the next update.
 */
package io.github.melvovio.c17fpoverlap;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import java.lang.reflect.Method;

public final class FluidCloudHook {
    private static final String CARD_VIEW =
            "com.oplus.systemui.notification.fluidcloud.FluidCloudCardView";

    /** Last style noted per card in debug mode, so an unchanged restyle stays silent. */
    private static final WeakIdentityMap<Object, String> LAST_NOTED = new WeakIdentityMap<>();

    private FluidCloudHook() {
    }

    public static void install(ClassLoader cl, final ConfigStore.HookConfig config) {
        try {
            XposedCompat.findAndHookMethod(CARD_VIEW, cl, "updateBackground",
                    new XposedCompat.XC_MethodHook() {
                        @Override
                        protected void afterHookedMethod(XposedCompat.MethodHookParam param) {
                            if (param.thisObject instanceof View) {
                                apply((View) param.thisObject, config);
                            }
                        }
                    });
            config.note("hook FluidCloud updateBackground OK");
        } catch (Throwable t) {
            config.note("hook FluidCloud updateBackground failed: " + t);
        }
    }

    /**
     * Disabled or stock appearance leaves the stock look; otherwise the card, its mask and its
     * glow are restyled.
     */
    private static void apply(View card, ConfigStore.HookConfig config) {
        if (!config.isFcEnabled() || config.isFcStockAppearance()) return;
        try {
            Class<?> cls = card.getClass();
            int mediaColor = cls.getField("mediaColor").getInt(card);
            boolean media = mediaColor != 0;
            boolean largeMedia = cls.getField("largeMedia").getBoolean(card);
            boolean onAod = cls.getField("onAod").getBoolean(card);
            boolean onLockscreen = cls.getField("onLockscreen").getBoolean(card);
            boolean inShade = cls.getField("inShade").getBoolean(card);

            // On AOD the card stays opaque unless AOD translucency is on; in the immersive
            // lockscreen state the immersive opacity replaces the card opacity.
            float cardAlpha = FpIconOverlapFadeHook.isLockscreenInImmersiveState()
                    ? config.getFcImmersiveOpacity() : config.getFcOpacity();
            if (onAod && !config.isAodNotifTranslucent()) cardAlpha = 1f;
            // The non-media mask takes precedence over the tint, as in the preview.
            boolean showNonMedia = !media && config.isFcNonMediaMaskEnabled();
            boolean tint = !showNonMedia && config.isFcColorEnabled();
            // Without a tint the card keeps the colour the stock update gave it.
            int cardRgb = tint ? config.getFcColor() : stockBackground(card);
            if (tint) cardAlpha *= ConfigStore.colorAlphaScale(cardRgb);
            card.setBackgroundColor(Color.argb(Math.round(cardAlpha * 255f),
                    Color.red(cardRgb), Color.green(cardRgb), Color.blue(cardRgb)));

            Method getBlur = cls.getMethod("getBlurRadius");
            float blur = ((Number) getBlur.invoke(card)).floatValue() * config.getFcBlurScale();
            cls.getMethod("setBlurRadius", float.class).invoke(card, blur);

            View mask = (View) cls.getMethod("getMaskView").invoke(card);
            String maskNote = applyMask(mask, config, media, mediaColor, inShade, showNonMedia);
            View glow = (View) cls.getMethod("getGlowView").invoke(card);
            applyGlow(glow, config, media, mediaColor, largeMedia, onLockscreen, showNonMedia);

            if (config.isFcDebugMode()) {
                String note = "FluidCloud card media=" + media + " alpha=" + cardAlpha
                        + " rgb=" + Integer.toHexString(cardRgb & 0xFFFFFF) + " blur=" + blur + " mask=" + maskNote;
                if (!note.equals(LAST_NOTED.get(card))) {
                    LAST_NOTED.put(card, note);
                    config.note(note);
                }
            }
        } catch (Throwable t) {
            config.note("FluidCloud style failed: " + t);
        }
    }

    /**
     * The media mask follows the artwork when asked (brightness and chroma as in the preview); a
     * non-media card takes the non-media colour and opacity, or the custom mask colour, or black.
     * Match card and, in the shade, remove shade mask hide the mask. Returns a short description.
     */
    private static String applyMask(View mask, ConfigStore.HookConfig config, boolean media, int mediaColor,
            boolean inShade, boolean showNonMedia) {
        float gradStrength = config.getFcMaskGradStrengthScale();
        int tint;
        int alpha;
        if (media) {
            boolean follow = config.isFcMaskFollowMedia();
            tint = follow ? FluidCloudPreviewView.computePreviewMaskRgb(mediaColor,
                    config.getFcMaskBrightnessInt(), config.getFcMaskChromaInt()) : 0;
            alpha = Math.min(245, Math.round((follow ? 205f : 195f) * config.getFcMaskStrengthScale() * gradStrength));
        } else {
            boolean custom = !showNonMedia && config.isFcCustomMaskEnabled();
            float fade = custom ? ConfigStore.colorAlphaScale(config.getFcCustomMaskColor()) : 1f;
            float opacity = config.getNonMediaMaskOpacityScaleForTint(showNonMedia) * gradStrength;
            alpha = Math.min(235, Math.round(115f * opacity * fade));
            tint = showNonMedia ? config.getFcNonMediaMaskColor()
                    : custom ? config.getFcCustomMaskColor() : 0;
        }
        if ((inShade && config.isFcRemoveShadeMask()) || config.isFcMatchCard() || alpha <= 0) {
            mask.setVisibility(View.GONE);
            return "none";
        }
        ConfigStore.SmoothGradientSpec spec = ConfigStore.buildSmoothGradient(tint, alpha,
                config.getFcMaskGradStartInt(), config.getFcMaskGradEndInt(), config.getFcMaskGradMidInt());
        GradientDrawable drawable = new GradientDrawable();
        drawable.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
        drawable.setColors(spec.colors, spec.positions);
        mask.setBackground(drawable);
        mask.setVisibility(View.VISIBLE);
        return Integer.toHexString((alpha << 24) | (tint & 0xFFFFFF));
    }

    /**
     * The bottom glow of the preview: the large media card uses the bottom glow and tints toward
     * its artwork, the single line uses the single glow, white or the custom glow colour. On the
     * lockscreen the glow follows the media colour when that setting is on.
     */
    private static void applyGlow(View glow, ConfigStore.HookConfig config, boolean media, int mediaColor,
            boolean largeMedia, boolean onLockscreen, boolean showNonMedia) {
        float boost = largeMedia ? config.getFcBottomGlowBoost() : config.getFcSingleGlowBoost();
        float chroma = largeMedia ? config.getFcBottomGlowChromaBoost() : config.getFcSingleGlowChromaBoost();
        boolean customGlow = !largeMedia && !showNonMedia && config.isFcCustomGlowEnabled();
        int baseRgb = 0xFFFFFF;
        if (media && (largeMedia || (onLockscreen && config.isLockNotifGlowFollowMedia()))) {
            baseRgb = mediaColor & 0xFFFFFF;
        } else if (customGlow) {
            baseRgb = config.getFcCustomGlowColor() & 0xFFFFFF;
        }
        float fade = customGlow ? ConfigStore.colorAlphaScale(config.getFcCustomGlowColor()) : 1f;
        int topHi = FluidCloudPreviewView.glowTopAlpha(boost, fade);
        int tint = FluidCloudPreviewView.glowTint(baseRgb, chroma, customGlow);
        int r = Color.red(tint);
        int g = Color.green(tint);
        int b = Color.blue(tint);
        glow.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{
                Color.argb(topHi, r, g, b),
                Color.argb(FluidCloudPreviewView.clampByte(topHi * 0.48f), r, g, b),
                Color.argb(FluidCloudPreviewView.clampByte(topHi * 0.14f), r, g, b),
                Color.argb(0, r, g, b)}));
    }

    /** The colour the stock update gave the view's background, black when it has none. */
    static int stockBackground(View view) {
        return view.getBackground() instanceof ColorDrawable
                ? ((ColorDrawable) view.getBackground()).getColor() : Color.BLACK;
    }
}
