/*
 * Stand-in for SystemUI's capsule container animator: updateChildren stacks the container's
 * capsules from its top, one item height apart.
 */
package com.oplus.systemui.notification.lockscreen.capsule.animtor;

import android.view.ViewGroup;

import com.oplus.systemui.notification.lockscreen.config.CapsuleConfig;

public class ContainerAnimatorViewHelper {
    public final ViewGroup hostView;

    public ContainerAnimatorViewHelper(ViewGroup hostView) {
        this.hostView = hostView;
    }

    private void updateChildren() {
        for (int i = 0; i < hostView.getChildCount(); i++) {
            hostView.getChildAt(i).setTranslationY(i * CapsuleConfig.INSTANCE.getItemHeight());
        }
    }

    public static void access$updateChildren(ContainerAnimatorViewHelper helper) {
        helper.updateChildren();
    }
}
