package io.github.melvovio.c17fpoverlap;

import static io.github.melvovio.c17fpoverlap.HookTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Map;

import io.github.libxposed.api.XposedModule;
import stub.framework.RemotePreferences;
import stub.framework.XposedFramework;

/** HookConfig over the framework stand-in's remote prefs: reload and fallbacks. */
@RunWith(RobolectricTestRunner.class)
public class HookConfigTest {

    private static ConfigStore.HookConfig config(Map<String, Object> stored) {
        // Resets the framework so every config starts from a fresh preference store that holds
        // only the given map.
        XposedFramework.reset();
        RemotePreferences prefs = XposedFramework.remotePreferences(ConfigStore.PREFS_NAME);
        prefs.update(false, Collections.emptyList(), stored);
        // An empty anonymous XposedModule is enough for the config to reach the remote
        // preferences.
        return new ConfigStore.HookConfig(new XposedModule() {
        });
    }

    @Test
    public void changeIsSeenAfterTheReload() {
        ConfigStore.HookConfig config = config(Map.of(ConfigStore.KEY_ALIGN, false));
        assertFalse(config.isAlignEnabled());
        XposedFramework.remotePreferences(ConfigStore.PREFS_NAME)
                .update(false, Collections.emptyList(), Map.of(ConfigStore.KEY_ALIGN, true));
        // Straight after the update the config still returns the old value; the reload is queued
        // on the main looper.
        assertFalse(config.isAlignEnabled());
        idle(20);
        // After 20 ms of looper time the reload has run and the new value shows.
        assertTrue(config.isAlignEnabled());
    }

    @Test
    public void absentKeysFallBack() {
        ConfigStore.HookConfig config = config(Map.of(ConfigStore.KEY_FC_ENABLED, true,
                ConfigStore.KEY_FC_OPACITY, 60, ConfigStore.KEY_FC_MATCH_CARD, false));
        // Neither the immersive nor the island opacity is stored, so both fall back to the card
        // opacity of 60.
        assertEquals(60, config.getFcImmersiveOpacityInt());
        assertEquals(60, config.getFcIslandOpacityInt());
        // With match-card stored as false, island mask removal reads false; with nothing stored
        // (bare, below) it reads true.
        assertFalse(config.isFcRemoveIslandMask());
        // No blur is stored, and it falls back to the fixed default, not to the card opacity.
        assertEquals(ConfigStore.DEF_FC_BLUR, config.getFcBlurInt());

        ConfigStore.HookConfig bare = config(Map.of(ConfigStore.KEY_FC_ENABLED, true));
        // Without a stored card opacity, island opacity uses its own default.
        assertEquals(ConfigStore.DEF_FC_ISLAND_OPACITY, bare.getFcIslandOpacityInt());
        assertTrue(bare.isFcRemoveIslandMask());
    }

    @Test
    public void legacyGlowKeyIsConvertedAndCopiedToTheSingleGlow() {
        ConfigStore.HookConfig config = config(Map.of(ConfigStore.KEY_FC_ENABLED, true,
                ConfigStore.KEY_FC_BOTTOM_GLOW, 150));
        // A stored 150 under the legacy key reads back as 50, and the single glow, which has no
        // key of its own here, takes the same 50.
        assertEquals(50, config.getFcBottomGlowInt());
        assertEquals(50, config.getFcSingleGlowInt());
    }
}
