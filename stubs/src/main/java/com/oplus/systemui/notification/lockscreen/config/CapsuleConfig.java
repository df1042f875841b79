/*
 * Stand-in for SystemUI's capsule configuration singleton (a Kotlin object, read through INSTANCE):
 * the height of one capsule item, in px.
 */
package com.oplus.systemui.notification.lockscreen.config;

public final class CapsuleConfig {
    public static final CapsuleConfig INSTANCE = new CapsuleConfig();

    public int itemHeight = 80;

    public int getItemHeight() {
        return itemHeight;
    }
}
