/*
 * Tests of the offline queue. Reading an item while the server cannot be reached stores a READ
 * action and starts NetworkService. Once the server is back and a connectivity broadcast arrives,
 * the action is sent and the service is stopped. An action the server refuses stays queued with
 * its attempts counted and is postponed, two hours and then four. It is tried again on a manual
 * refresh, while the actions behind it still go out.
 */
package com.pelnoro.mobileview;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;

import com.pelnoro.mobileview.activities.ActivityMain;
import com.pelnoro.mobileview.activities.ActivityPlayer;
import com.pelnoro.mobileview.controls.MVPlayListView;
import com.pelnoro.mobileview.services.NetworkService;
import com.pelnoro.mobileview.sql.MVDatabase;
import com.pelnoro.mobileview.structure.MVOfflineActionKeyConstants;
import com.pelnoro.shared.objects.SharedPreferencesEx;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 22: the offline queue, and the retry and postpone rules it rests on. */
public class OfflineQueueTest extends AppTestBase {

    /**
     * Binding port 0 picks a free port, and the socket closes on leaving the try block, so the
     * returned address refuses connections.
     */
    private static String closedServer() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    /** attemptCounter and attemptTimestamp of the queued action, as the queue keeps them. */
    private static long[] attempts(long itemID) {
        // The columns are read straight from the table because the queue's rows, not just pending
        // ones, are needed; the ID is a long, so the query can be built by concatenation.
        try (Cursor c = MVDatabase.getInstance().getReadableDatabase().rawQuery(
                "SELECT attemptCounter, attemptTimestamp FROM offlineActions WHERE objectID=" + itemID, null)) {
            // The row must still exist: a refused action is postponed, not deleted.
            assertTrue(c.moveToFirst());
            return new long[] {c.getLong(0), c.getLong(1)};
        }
    }

    @Test
    public void readingAnItemWhileTheServerIsDownIsSentWhenTheNetworkReturns() throws Exception {
        loginAndSync("anna@example.com", "anna1234");
        ActivityMain main = startMain();
        Application app = RuntimeEnvironment.getApplication();
        // The server address is broken only after login and sync, which need the working server.
        SharedPreferencesEx.putString("SERVER", closedServer());

        main.doShowPlaylistItem(MVDatabase.getInstance().getItemForID(101, 1));
        // The intent the main screen started is used to build a real player, as a tap in the feed
        // would.
        ActivityPlayer player = Robolectric.buildActivity(ActivityPlayer.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Leaving the player is the moment the read is recorded.
        player.onBackPressed();

        // NetworkService is started in the background, so the test polls until a service start is
        // recorded.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent watch = shadowOf(app).getNextStartedService();
        assertEquals(NetworkService.class.getName(), watch.getComponent().getClassName());
        assertNotNull(MVDatabase.getInstance().getOfflineActionForAttribute(1, 101, MVOfflineActionKeyConstants.READ));
        // The server has not seen the read: it only sits in the queue.
        assertTrue(!((Set<?>) serverUserField(1, "viewed")).contains(101L));

        SharedPreferencesEx.putString("SERVER", server.getUrl());
        // The service is created with the same intent and given a start command with start ID 1,
        // as the system would do.
        Robolectric.buildService(NetworkService.class, watch).create().startCommand(0, 1);
        // The connectivity broadcast is what makes the queue send again.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> ((Set<?>) serverUserField(1, "viewed")).contains(101L));
        // The pending READ action for item 101 disappears once it has been sent.
        waitFor(() -> MVDatabase.getInstance().getOfflinePendingActionForAttribute(MVOfflineActionKeyConstants.READ, 1, 101, 0) == null);
        Intent[] stopped = new Intent[1];
        // The service stops once the queue is empty.
        waitFor(() -> (stopped[0] = shadowOf(app).getNextStoppedService()) != null);
        assertEquals(NetworkService.class.getName(), stopped[0].getComponent().getClassName());
    }

    /**
     * An action the server refuses stays queued with its attempt counted and is postponed
     * (2 hours, then 4): the actions behind it are still sent, and it is tried again only by a
     * manual refresh, which resets the timers.
     */
    @Test
    public void aRefusedActionIsCountedAndPostponedUntilAManualRefresh() throws Exception {
        loginAndSync("anna@example.com", "anna1234");
        ActivityMain main = startMain();

        // The action for item 999 is queued first; the server refuses it.
        MVDatabase.getInstance().addOfflineItemAction(999, 1, MVOfflineActionKeyConstants.READ, true);
        MVDatabase.getInstance().addOfflineItemAction(101, 1, MVOfflineActionKeyConstants.READ, true);
        waitFor(() -> ((Set<?>) serverUserField(1, "viewed")).contains(101L));
        // No action is pending even though item 999's row remains, because its postponement keeps
        // it out of the pending set.
        waitFor(() -> MVDatabase.getInstance().getAnyPendingOfflineAction() == null);
        long[] first = attempts(999);
        assertEquals(1, first[0]);
        // Worked example: a timestamp 7,200,000 ms ahead gives 7200 s, that is 2 hours, with 60 s
        // allowed for the test's running time.
        assertEquals(2 * 3600, (first[1] - System.currentTimeMillis()) / 1000, 60);
        // The action behind the refused one was still sent.
        assertNull(MVDatabase.getInstance().getOfflinePendingActionForAttribute(MVOfflineActionKeyConstants.READ, 1, 101, 0));

        // A pull to refresh counts as a manual refresh: it resets the timers, so item 999 is tried
        // at once.
        RefreshTest.pullToRefresh((MVPlayListView) main.findViewById(R.id.lvwItems));
        waitFor(() -> attempts(999)[0] == 2);
        // After the second refusal the delay doubles to 4 hours, that is 14,400 s.
        assertEquals(4 * 3600, (attempts(999)[1] - System.currentTimeMillis()) / 1000, 60);
    }
}
