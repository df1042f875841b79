/*
 * Stand-in for SystemUI's panoramic AOD core: whether the panoramic AOD is on.
 */
package com.oplus.systemui.notification.aod;

public class OplusPanoramicAodCoreStartable {
    public boolean isPanoramicAod;

    public void setPanoramicAod(boolean panoramicAod) {
        isPanoramicAod = panoramicAod;
    }
}
