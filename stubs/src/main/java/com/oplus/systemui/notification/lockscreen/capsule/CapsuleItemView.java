/*
 * Stand-in for SystemUI's lockscreen notification capsule: one item of the capsule container.
 */
package com.oplus.systemui.notification.lockscreen.capsule;

import android.content.Context;
import android.view.View;

public class CapsuleItemView extends View {
    public CapsuleItemView(Context context) {
        super(context);
    }
}
