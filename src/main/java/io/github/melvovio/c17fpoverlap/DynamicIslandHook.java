/*
 * Styles the dynamic island (the status-bar capsule) after SystemUI has given it its stock
 * background: the island opacity and whether its mask is kept. Settings are read when the island
 * is styled, so a change applies at the next update.
 */
package io.github.melvovio.c17fpoverlap;

import android.view.View;

public final class DynamicIslandHook {
    private static final String ISLAND_VIEW =
            "com.oplus.systemui.dynamicisland.DynamicIslandView";

    private DynamicIslandHook() {
    }

    public static void install(ClassLoader cl, final ConfigStore.HookConfig config) {
        try {
            XposedCompat.findAndHookMethod(ISLAND_VIEW, cl, "updateBackground",
                    new XposedCompat.XC_MethodHook() {
                        @Override
                        protected void afterHookedMethod(XposedCompat.MethodHookParam param) {
                            if (param.thisObject instanceof View) {
                                apply((View) param.thisObject, config);
                            }
                        }
                    });
            config.note("hook DynamicIsland updateBackground OK");
        } catch (Throwable t) {
            config.note("hook DynamicIsland updateBackground failed: " + t);
        }
    }

    /** Disabled or stock island appearance leaves the stock look. */
    private static void apply(View island, ConfigStore.HookConfig config) {
        if (!config.isFcEnabled() || config.isFcIslandStockAppearance()) return;
        try {
            int rgb = FluidCloudHook.stockBackground(island);
            island.setBackgroundColor((Math.round(config.getFcIslandOpacity() * 255f) << 24) | (rgb & 0xFFFFFF));
            View mask = (View) island.getClass().getMethod("getMaskView").invoke(island);
            mask.setVisibility(config.isFcRemoveIslandMask() ? View.GONE : View.VISIBLE);
            if (config.isFcDebugMode()) {
                config.note("DynamicIsland alpha=" + config.getFcIslandOpacity()
                        + " mask=" + (mask.getVisibility() == View.VISIBLE));
            }
        } catch (Throwable t) {
            config.note("DynamicIsland style failed: " + t);
        }
    }
}
