/*
 * Checks ConfigStore against the real SharedPreferences file PREFS_NAME and against the map form.
 * Saving clamps out-of-range fields and stores the colour as the last colour. toMap and
 * loadFromMap must round-trip every setting. The legacy bottom-glow key is read only when the
 * boost key is absent.
 */
package io.github.melvovio.c17fpoverlap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ConfigStoreTest {

    private SharedPreferences prefs() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getSharedPreferences(ConfigStore.PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Test
    public void saveLocalClampsAndRoundTripsThroughPrefs() {
        SharedPreferences prefs = prefs();
        ConfigStore.SettingsData data = ConfigStore.createDefaults();
        data.align = true;
        // Each value here is past its range: -400, 130 and 999 must load as -OFFSET_LIMIT, 100 and
        // MAX_FC_BLUR.
        data.offset = -400;
        data.fcOpacity = 130;
        data.fcBlur = 999;
        data.fcColorEnabled = true;
        data.fcColor = 0xFF112233;
        data.fcCustomMaskEnabled = false;
        data.fcCustomMaskHasLast = false;
        ConfigStore.saveLocal(RuntimeEnvironment.getApplication(), prefs, false, data);

        ConfigStore.SettingsData loaded = ConfigStore.loadFromPrefs(prefs);
        assertTrue(loaded.align);
        assertEquals(-ConfigStore.OFFSET_LIMIT, loaded.offset);
        assertEquals(100, loaded.fcOpacity);
        assertEquals(ConfigStore.MAX_FC_BLUR, loaded.fcBlur);
        assertEquals(0xFF112233, loaded.fcLastColor);
        assertEquals(data.fcVer, loaded.fcVer);
        // With the custom mask off and no last colour, saving must leave that key out of prefs
        // entirely.
        assertFalse(prefs.contains(ConfigStore.KEY_FC_CUSTOM_MASK_LAST_COLOR));
    }

    @Test
    public void toMapThenLoadFromMapKeepsEverySetting() {
        ConfigStore.SettingsData data = ConfigStore.createDefaults();
        data.offset = 35;
        data.fcIslandOpacity = 70;
        data.fcMaskGradMid = 40;
        data.fcDebugMode = true;
        Map<String, Object> map = ConfigStore.toMap(data);

        ConfigStore.SettingsData loaded = ConfigStore.loadFromMap(map);
        // Comparing whole maps checks every key, not only the four changed here.
        assertEquals(map, ConfigStore.toMap(loaded));
        assertEquals(35, loaded.offset);
        assertEquals(70, loaded.fcIslandOpacity);
    }

    @Test
    public void legacyGlowKeyIsConvertedUnlessTheBoostKeyIsThere() {
        SharedPreferences prefs = prefs();
        prefs.edit().putInt(ConfigStore.KEY_FC_BOTTOM_GLOW, 150).commit();
        // The legacy value 150 loads as 50, and 400 loads capped at MAX_FC_BOTTOM_GLOW.
        assertEquals(50, ConfigStore.loadFromPrefs(prefs).fcBottomGlow);
        prefs.edit().putInt(ConfigStore.KEY_FC_BOTTOM_GLOW, 400).commit();
        assertEquals(ConfigStore.MAX_FC_BOTTOM_GLOW, ConfigStore.loadFromPrefs(prefs).fcBottomGlow);
        prefs.edit().putInt(ConfigStore.KEY_FC_BOTTOM_GLOW_BOOST, 20).commit();
        // Once the boost key holds 20, it wins over the legacy 400 still stored.
        assertEquals(20, ConfigStore.loadFromPrefs(prefs).fcBottomGlow);

        Map<String, Object> map = new HashMap<>();
        map.put(ConfigStore.KEY_FC_BOTTOM_GLOW, 80);
        // From a map, the legacy key alone (80) yields a glow of 0.
        assertEquals(0, ConfigStore.loadFromMap(map).fcBottomGlow);
    }
}
