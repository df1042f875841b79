/*
 * Stand-in for SystemUI's status bar state controller: 0 shade, 1 keyguard, 2 shade locked.
 */
package com.android.systemui.statusbar;

public class StatusBarStateControllerImpl {
    public int state;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
