/*
 * Stand-in for SystemUI's lockscreen notification ext-state manager: goToExtState moves the
 * lockscreen between its states (0 normal, 2 immersive card, 3 ...), and getExtStateEvent().getValue()
 * is the last change, whose newState the fingerprint hooks read.
 */
package com.oplus.systemui.notification.lockscreen.statemanager;

public class LockScreenNotificationExtStateManager {
    /** One ext-state change. */
    public static final class ExtStateEvent {
        public int newState;

        public ExtStateEvent(int newState) {
            this.newState = newState;
        }

        public int getNewState() {
            return newState;
        }
    }

    /** Holds the latest event, as SystemUI's state flow does. */
    public static final class EventHolder {
        private ExtStateEvent value = new ExtStateEvent(0);

        public ExtStateEvent getValue() {
            return value;
        }
    }

    private final EventHolder extStateEvent = new EventHolder();

    public EventHolder getExtStateEvent() {
        return extStateEvent;
    }

    public void goToExtState(int newState) {
        extStateEvent.value = new ExtStateEvent(newState);
    }
}
