/*
 * Stand-in for SystemUI's lockscreen capsule container: setShowing shows or hides the capsules.
 */
package com.oplus.systemui.notification.lockscreen.capsule;

import android.content.Context;
import android.widget.FrameLayout;

public class NotificationCapsuleContainer extends FrameLayout {
    public NotificationCapsuleContainer(Context context) {
        super(context);
    }

    public void setShowing(boolean showing) {
        super.setVisibility(showing ? VISIBLE : GONE);
    }

    /** Declared here, as in SystemUI, so that it can be hooked on this class. */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
    }
}
