package io.github.melvovio.c17fpoverlap;

import static io.github.melvovio.c17fpoverlap.HookTestSupport.loadInSystemUi;
import static io.github.melvovio.c17fpoverlap.HookTestSupport.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import com.oplus.systemui.dynamicisland.DynamicIslandView;
import com.oplus.systemui.notification.fluidcloud.FluidCloudCardView;
import com.oplus.systemui.notification.lockscreen.statemanager.LockScreenNotificationExtStateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import stub.framework.XposedFramework;

/** FluidCloudHook and DynamicIslandHook through the module, on the card and island stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class FluidCloudHookTest {

    private static int background(View view) {
        // Assumes the hooked view ends up with a plain ColorDrawable background; any other
        // drawable makes the cast throw.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /**
     * Makes a new card with the given artwork colour, where 0 stands for a card with no media,
     * then runs its updateBackground so the hook restyles it.
     */
    private static FluidCloudCardView styledCard(int mediaColor) throws Throwable {
        FluidCloudCardView card = new FluidCloudCardView(RuntimeEnvironment.getApplication());
        card.mediaColor = mediaColor;
        XposedFramework.call(card, "updateBackground");
        return card;
    }

    @Test
    public void cardTakesOpacityTintAndBlur() throws Throwable {
        loadInSystemUi(Map.of(ConfigStore.KEY_FC_OPACITY, 45, ConfigStore.KEY_FC_BLUR, 50));
        // Puts the lock-screen extension in state 0, the non-immersive state; the next test shows
        // that state 2 uses the immersive opacity.
        XposedFramework.call(new LockScreenNotificationExtStateManager(), "goToExtState", 0);
        FluidCloudCardView card = styledCard(0);
        assertEquals(0x731A1C22, background(card));
        assertEquals(30f, card.getBlurRadius(), 0.001f);

        // A half-transparent tint halves the opacity again.
        settings(Map.of(ConfigStore.KEY_FC_COLOR_ENABLED, true, ConfigStore.KEY_FC_COLOR, 0x803366CC));
        // 115 × 128 / 255 ≈ 57.7, which rounds to 58, that is 0x3A, with the tint's own RGB kept.
        assertEquals(0x3A3366CC, background(styledCard(0)));
    }

    @Test
    public void immersiveStateUsesImmersiveOpacity() throws Throwable {
        loadInSystemUi(Map.of(ConfigStore.KEY_FC_OPACITY, 45, ConfigStore.KEY_FC_IMMERSIVE_OPACITY, 80));
        LockScreenNotificationExtStateManager ext = new LockScreenNotificationExtStateManager();
        // In state 2 the immersive opacity of 80 applies instead of 45: 0xCC is 204, which is 80%
        // of 255.
        XposedFramework.call(ext, "goToExtState", 2);
        assertEquals(0xCC1A1C22, background(styledCard(0)));
        // Puts the shared extension state back to 0 at the end.
        XposedFramework.call(ext, "goToExtState", 0);
    }

    @Test
    public void stockAppearanceAndDisabledLeaveTheStockLook() throws Throwable {
        // Turning match-card off gives the stock card colour and blur radius even when a blur
        // value is set, and an island opacity of 100 with the mask kept gives the island's stock
        // colour.
        loadInSystemUi(Map.of(ConfigStore.KEY_FC_MATCH_CARD, false, ConfigStore.KEY_FC_BLUR, 10,
                ConfigStore.KEY_FC_ISLAND_OPACITY, 100, ConfigStore.KEY_FC_REMOVE_ISLAND_MASK, false));
        FluidCloudCardView card = styledCard(0);
        assertEquals(FluidCloudCardView.STOCK_COLOR, background(card));
        assertEquals(FluidCloudCardView.STOCK_BLUR_RADIUS, card.getBlurRadius(), 0f);
        DynamicIslandView island = new DynamicIslandView(RuntimeEnvironment.getApplication());
        XposedFramework.call(island, "updateBackground");
        assertEquals(DynamicIslandView.STOCK_COLOR, background(island));

        // With the feature disabled, opacity values that would otherwise restyle the card and
        // island have no effect.
        settings(Map.of(ConfigStore.KEY_FC_ENABLED, false, ConfigStore.KEY_FC_OPACITY, 45,
                ConfigStore.KEY_FC_ISLAND_OPACITY, 45));
        assertEquals(FluidCloudCardView.STOCK_COLOR, background(styledCard(0)));
        XposedFramework.call(island, "updateBackground");
        assertEquals(DynamicIslandView.STOCK_COLOR, background(island));
    }

    @Test
    public void mediaMaskFollowsArtworkAndNonMediaMaskTakesItsColour() throws Throwable {
        loadInSystemUi(Map.of(ConfigStore.KEY_FC_MATCH_CARD, false, ConfigStore.KEY_FC_MASK_FOLLOW_MEDIA, true,
                ConfigStore.KEY_FC_NON_MEDIA_MASK_ENABLED, true, ConfigStore.KEY_FC_NON_MEDIA_MASK_COLOR, 0xFF4FC3F7,
                ConfigStore.KEY_FC_NON_MEDIA_FOLLOW_MASK_OPACITY, 50, ConfigStore.KEY_FC_COLOR_ENABLED, true,
                ConfigStore.KEY_FC_COLOR, 0xFF3366CC));
        int mediaTop = ((GradientDrawable) styledCard(0xFFE9546B).getMaskView().getBackground()).getColors()[0];
        // The artwork colour goes through the preview's own mask computation, and the hooked
        // card's mask has to match its RGB with alpha 205.
        int followed = FluidCloudPreviewView.computePreviewMaskRgb(0xFFE9546B, 35, 70);
        assertEquals((205 << 24) | (followed & 0xFFFFFF), mediaTop);

        FluidCloudCardView nonMedia = styledCard(0);
        int nonMediaTop = ((GradientDrawable) nonMedia.getMaskView().getBackground()).getColors()[0];
        // The non-media mask keeps its configured RGB and takes alpha 58.
        assertEquals((58 << 24) | 0x4FC3F7, nonMediaTop);
        // The non-media mask takes precedence over the tint.
        assertEquals(0xFF1A1C22, background(nonMedia));

        // With match-card back on, the media mask is hidden completely and not just recoloured.
        settings(Map.of(ConfigStore.KEY_FC_MATCH_CARD, true));
        assertEquals(View.GONE, styledCard(0xFFE9546B).getMaskView().getVisibility());
    }

    @Test
    public void islandTakesOpacityAndMaskRemoval() throws Throwable {
        loadInSystemUi(Map.of(ConfigStore.KEY_FC_ISLAND_OPACITY, 45, ConfigStore.KEY_FC_REMOVE_ISLAND_MASK, true));
        DynamicIslandView island = new DynamicIslandView(RuntimeEnvironment.getApplication());
        XposedFramework.call(island, "updateBackground");
        // Island opacity 45 becomes alpha 0x73 over black.
        assertEquals(0x73000000, background(island));
        assertEquals(View.GONE, island.getMaskView().getVisibility());

        settings(Map.of(ConfigStore.KEY_FC_REMOVE_ISLAND_MASK, false));
        XposedFramework.call(island, "updateBackground");
        // The mask comes back once removal is turned off, and the background still follows the
        // opacity setting instead of going back to stock.
        assertEquals(View.VISIBLE, island.getMaskView().getVisibility());
        assertNotEquals(DynamicIslandView.STOCK_COLOR, background(island));
    }
}
