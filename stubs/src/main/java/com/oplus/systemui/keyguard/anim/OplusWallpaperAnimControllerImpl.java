/*
 * Stand-in for SystemUI's wallpaper animation controller: onVisibilityChanged records which
 * wallpaper types (a bit mask, 2 = keyguard) are visible.
 */
package com.oplus.systemui.keyguard.anim;

public class OplusWallpaperAnimControllerImpl {
    public int visibleTypes;

    public void onVisibilityChanged(int type, boolean visible) {
        visibleTypes = visible ? visibleTypes | type : visibleTypes & ~type;
    }
}
