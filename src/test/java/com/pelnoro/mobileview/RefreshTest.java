/*
 * Tests pull to refresh on the main feed: an item another user published appears, and a session
 * the server ended finishes main and logs out to the intro screen. An unreachable server gives a
 * no-network toast while the user stays logged in. pullToRefresh stands in for the swipe gesture
 * by marking the layout as refreshing and calling its listener, which it reads by reflection. The
 * last test checks a malformed sync reply through the shared base helper.
 */
package com.pelnoro.mobileview;

import android.support.v4.widget.SwipeRefreshLayout;

import com.pelnoro.mobileview.activities.ActivityIntro;
import com.pelnoro.mobileview.activities.ActivityMain;
import com.pelnoro.mobileview.controls.MVPlayListView;
import com.pelnoro.mobileview.objects.ApplicationEx;
import com.pelnoro.mobileview.server.MVUserSync;
import com.pelnoro.mobileview.sql.MVDatabase;
import com.pelnoro.mobileview.structure.MVItem;
import com.pelnoro.shared.objects.SharedPreferencesEx;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 20: pull to refresh on the main screen syncs the server's changes; an ended session logs out. */
public class RefreshTest extends AppTestBase {

    /** The user pulls the feed down: the swipe layout calls its listener, as at the end of the gesture. */
    static void pullToRefresh(MVPlayListView list) throws Exception {
        SwipeRefreshLayout layout = list.findViewById(R.id.vwRefresh);
        // The listener is read from SwipeRefreshLayout's private mListener field; if the field
        // were renamed, this would throw NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Set before the call, as the gesture would, so that the end of the refresh shows as the
        // layout leaving that state.
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    private static boolean feedShows(MVPlayListView list, String name) {
        // getItems must not be null here, so callers wait for the feed to load first.
        for (MVItem item : list.getItems())
            if (name.equals(item.name))
                return true;
        return false;
    }

    @Test
    public void pullToRefreshShowsAnItemAnotherUserPublished() throws Exception {
        loginAndSync("anna@example.com", "anna1234");
        ActivityMain main = startMain();
        MVPlayListView feed = main.findViewById(R.id.lvwItems);
        waitFor(() -> feed.getItems() != null && !feed.getItems().isEmpty());

        publishAsOtherUser("bo@example.com", "bo123456", 1, 10, "Lunch moved to 12:30");
        // Not shown yet, since the feed changes only when a sync runs.
        assertTrue(!feedShows(feed, "Lunch moved to 12:30"));

        pullToRefresh(feed);
        waitFor(() -> feedShows(feed, "Lunch moved to 12:30"));
        idle();
        SwipeRefreshLayout layout = feed.findViewById(R.id.vwRefresh);
        // The refresh indicator is cleared once the sync has ended.
        assertTrue(!layout.isRefreshing());
    }

    @Test
    public void refreshAfterTheServerEndedTheSessionLogsOutToTheIntro() throws Exception {
        loginAndSync("anna@example.com", "anna1234");
        ActivityMain main = startMain();
        // Ends the session on the server side only, while the app still holds its login.
        apiAsApp("userLogout");

        pullToRefresh((MVPlayListView) main.findViewById(R.id.lvwItems));
        waitFor(main::isFinishing);

        assertEquals(main.getString(R.string.error_playlist_auth_rights), ShadowToast.getTextOfLatestToast());
        assertEquals(ActivityIntro.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, ApplicationEx.getInstance().getCurrentUserID());
        // Logging out removes user 1's companies from the local database.
        assertTrue(MVDatabase.getInstance().getCompaniesForUserID(1).isEmpty());
    }

    @Test
    public void refreshWithoutNetworkSaysSoAndKeepsTheUserLoggedIn() throws Exception {
        loginAndSync("anna@example.com", "anna1234");
        ActivityMain main = startMain();
        // Takes a free port and closes the socket on leaving the block, so the SERVER preference
        // points at a port where nothing listens.
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
            SharedPreferencesEx.putString("SERVER", "http://127.0.0.1:" + closed.getLocalPort());
        }

        pullToRefresh((MVPlayListView) main.findViewById(R.id.lvwItems));
        waitFor(() -> main.getString(R.string.error_login_no_network).equals(ShadowToast.getTextOfLatestToast()));
        idle();
        assertTrue(!main.isFinishing());
        assertEquals(1, ApplicationEx.getInstance().getCurrentUserID());
        // Both of the user's companies remain stored.
        assertEquals(2, MVDatabase.getInstance().getCompaniesForUserID(1).size());
    }

    /** A sync reply whose group lacks its hierarchy ends the sync, and the database stays usable. */
    @Test
    public void anUnreadableSyncReplyLeavesTheDatabaseUsable() throws Exception {
        loginAndSync("anna@example.com", "anna1234");
        // The group has an id and a name but no hierarchy, which the sync cannot read.
        assertUnreadableReplyLeavesDatabaseFree(new MVUserSync(), "{\"companies\":"
                + "[{\"id\":1,\"companyID\":1,\"name\":\"Northwind Media\",\"playlistGroups\":[{\"id\":10,\"name\":\"News\"}]}]}");
    }
}
