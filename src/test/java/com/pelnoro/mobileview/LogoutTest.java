/*
 * Tests of logging out. After the logout task in the drawer is confirmed, the main screen finishes
 * and the intro starts on top with CLEAR_TOP. The current user is reset, and the synced companies,
 * items, cached sync file and shown notifications are gone. The server refuses the old session
 * hash. Without a network, the logout reports a NETWORK status but still clears the user on the
 * device.
 */
package com.pelnoro.mobileview;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.pelnoro.mobileview.activities.ActivityIntro;
import com.pelnoro.mobileview.activities.ActivityMain;
import com.pelnoro.mobileview.objects.ApplicationEx;
import com.pelnoro.mobileview.objects.MVTask;
import com.pelnoro.mobileview.objects.MVTaskKeyConstants;
import com.pelnoro.mobileview.server.MVServerStatusConstants;
import com.pelnoro.mobileview.server.MVUserLogout;
import com.pelnoro.mobileview.sql.MVDatabase;
import com.pelnoro.shared.objects.SharedPreferencesEx;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 25: logout from the tasks panel. */
public class LogoutTest extends AppTestBase {

    @Test
    public void logoutClearsTheUsersDataEndsTheSessionAndReturnsToTheIntro() throws Exception {
        loginAndSync("anna@example.com", "anna1234");
        // The session hash is saved before logout so that it can be replayed against the server
        // afterwards.
        String uniqueHash = ApplicationEx.getInstance().getUniqueHash();
        ActivityMain main = startMain();
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification is posted beforehand so the test can check that logout removes it; it
        // needs a small icon to be built.
        notifications.notify(77, new android.app.Notification.Builder(main, "new").setSmallIcon(R.drawable.alfatest2).build());

        main.openAccountDrawer();
        // Running the looper lets the drawer open and lay out its task rows before they are
        // searched.
        idle();
        ListView tasks = main.findViewById(R.id.vwPanelActions).findViewById(R.id.lvwList);
        // The logout row is found by its task key, not by its position.
        clickRow(tasks, o -> o instanceof MVTask && ((MVTask) o).key == MVTaskKeyConstants.LOGOUT);
        idle();
        // Logout waits for this confirmation; the positive button goes ahead with it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(main::isFinishing);

        Intent intro = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityIntro.class.getName(), intro.getComponent().getClassName());
        // CLEAR_TOP makes the intro replace the screens above it in the back stack.
        assertTrue((intro.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals(0, ApplicationEx.getInstance().getCurrentUserID());
        assertTrue(MVDatabase.getInstance().getCompaniesForUserID(1).isEmpty());
        assertTrue(MVDatabase.getInstance().getItemsForCompanyID(1).isEmpty());
        assertFalse(ApplicationEx.getInstance().getFile("/cache/sync/user.json").exists());
        assertEquals(0, shadowOf(notifications).size());
        // The saved UID and hash are replayed to the server's getAllData module, which must now
        // answer with status 2.
        assertEquals(2, post("/api", "module", "getAllData", "UID", "1", "uniqueHash", uniqueHash).getInt("status"));
    }

    /** Logging out needs no server: the device forgets the user whatever the reply. */
    @Test
    public void logoutWithoutNetworkStillClearsTheUser() throws Exception {
        loginAndSync("anna@example.com", "anna1234");
        // Port 0 gives a free port; the try block closes the socket at once, so nothing listens
        // there and any connection is refused.
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
            SharedPreferencesEx.putString("SERVER", "http://127.0.0.1:" + closed.getLocalPort());
        }
        MVUserLogout logout = new MVUserLogout();
        // go() starts the logout request, and await waits for its result.
        logout.go();
        // The unreachable server gives a NETWORK status, yet the checks below show the user and
        // their companies are cleared all the same.
        assertEquals(MVServerStatusConstants.NETWORK, await(logout).status);
        assertEquals(0, ApplicationEx.getInstance().getCurrentUserID());
        assertTrue(MVDatabase.getInstance().getCompaniesForUserID(1).isEmpty());
    }
}
