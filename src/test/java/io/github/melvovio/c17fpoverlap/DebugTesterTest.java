/*
 * Checks the debug tester that the About page offers once debug mode is switched on, against
 * Robolectric's notification manager and toast shadows. Each test starts from the About page with
 * the debug switch already clicked, opens the tester dialog through its row, and then picks a list
 * item or a dialog button. The tests check what gets posted (count, channel, extras, tap intent),
 * clearing everything, and the path taken when the notification permission is denied.
 */
package io.github.melvovio.c17fpoverlap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The debug tester, opened from the About page with debug mode on. */
@RunWith(RobolectricTestRunner.class)
public class DebugTesterTest {
    /**
     * The application context and its NotificationManager belong to this test instance; the tests
     * read posted notifications through the manager's shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private MainActivity activity;

    @Before
    public void openAboutWithDebugMode() {
        // Built fresh before each test, so every test starts with no dialogs or posted
        // notifications of its own.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The tester row starts hidden, and turning debug mode on below is what makes it
        // clickable.
        assertEquals(View.GONE, activity.findViewById(R.id.rowAboutDebugTester).getVisibility());
        activity.findViewById(R.id.navAbout).performClick();
        activity.findViewById(R.id.swAboutDebugMode).performClick();
    }

    private AlertDialog openTester() {
        // The row click opens a new dialog each time, so callers call this again for every action
        // instead of reusing an earlier dialog.
        activity.findViewById(R.id.rowAboutDebugTester).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void idle() {
        // Runs every task already queued on the main looper without moving the clock forward; the
        // dialog buttons post their work, so it only lands after this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification posted(int id) {
        // Returns whatever is currently posted under that id, so a second post with the same id
        // replaces what the first call returned.
        return shadowOf(nm).getNotification(id);
    }

    @Test
    public void oneTestIsPostedWithItsChannelExtrasAndTapIntent() {
        shadowOf(app).grantPermissions(FluidCloudDebugTester.PERMISSION_POST_NOTIFICATIONS);
        // List item 3 posts under ID_PROGRESS straight away, with no idle needed; it is clicked
        // twice through two separate dialogs.
        shadowOf(openTester()).clickOnItem(3);
        Notification first = posted(FluidCloudDebugTester.ID_PROGRESS);
        shadowOf(openTester()).clickOnItem(3);
        Notification second = posted(FluidCloudDebugTester.ID_PROGRESS);

        // Both posts share the same id, so only one notification remains even though the titles
        // differ between the first and second post.
        assertEquals(1, shadowOf(nm).size());
        assertEquals("fc_debug_livealert", first.getChannelId());
        assertTrue(first.extras.getBoolean(FluidCloudDebugTester.EXTRA_DEBUG_LIVE_ALERT));
        assertNotEquals(first.extras.getString(Notification.EXTRA_TITLE),
                second.extras.getString(Notification.EXTRA_TITLE));
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(first.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(app.getString(R.string.toast_debug_posted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void postAllThenClearAll() {
        shadowOf(app).grantPermissions(FluidCloudDebugTester.PERMISSION_POST_NOTIFICATIONS);
        // The positive button posts the whole set: 8 notifications once the looper has run.
        openTester().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(8, shadowOf(nm).size());
        assertEquals("fc_debug_normal", posted(FluidCloudDebugTester.ID_NORMAL).getChannelId());

        // The neutral button removes every notification posted above, leaving the count at 0.
        openTester().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void withoutThePermissionItAsksAndPostsNothing() {
        shadowOf(app).denyPermissions(FluidCloudDebugTester.PERMISSION_POST_NOTIFICATIONS);
        // Item 0 would post a notification, but without the permission it only requests it from
        // the activity and shows a toast.
        shadowOf(openTester()).clickOnItem(0);

        assertEquals(0, shadowOf(nm).size());
        assertEquals(FluidCloudDebugTester.PERMISSION_POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(app.getString(R.string.toast_debug_perm_needed), ShadowToast.getTextOfLatestToast());
    }
}
