/*
 * Opens the main screen for company 1 or 2 and checks the feed list against the synced items:
 * their order and read markers, the intents that a row and its comment control start, group
 * filtering with its Show all, and search in both feed and actions. The search and tab helpers
 * come from MainScreenBase, and each expect reads the list again after the change it checks.
 */
package com.pelnoro.mobileview;

import android.content.Intent;
import android.view.View;

import com.pelnoro.mobileview.activities.ActivityComments;
import com.pelnoro.mobileview.activities.ActivityPlayer;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 11 and 12: the feed of the synced items, its group filter, and search in feed and actions. */
public class FeedTest extends MainScreenBase {
    /** The feed without item 108, which its weekday schedule shows only at some hours. */
    private List<Long> unscheduledFeedIDs() {
        List<Long> ids = feedIDs();
        // Long.valueOf makes this remove the value 108; remove(108) with an int would remove the
        // element at index 108 instead.
        ids.remove(Long.valueOf(108));
        return ids;
    }

    private static boolean readLayout(View row) {
        // A row counts as read only when the read marker shows and the unread marker does not; a
        // row showing both markers, or neither, fails.
        return row.findViewById(R.id.vwReadItem).getVisibility() == View.VISIBLE
                && row.findViewById(R.id.vwUnreadItem).getVisibility() != View.VISIBLE;
    }

    @Test
    public void feedShowsTheSyncedItemsReadAndUnread() {
        openMain("anna@example.com", "anna1234", 1);
        // Newest first; Anna sees the direct message 107 of her unnamed group.
        expect(ids(107, 105, 104, 103, 102, 101, 100, 106), this::unscheduledFeedIDs);
        // Anna has seen 100 and 104.
        assertTrue(readLayout(feedRow(100)));
        assertTrue(readLayout(feedRow(104)));
        assertFalse(readLayout(feedRow(103)));
        assertFalse(readLayout(feedRow(107)));
    }

    @Test
    public void tapOpensThePlayerOnTheItemAndCommentTapOpensComments() {
        openMain("anna@example.com", "anna1234", 1);
        expect(true, () -> feedIDs().contains(103L));

        feedRow(103).performClick();
        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityPlayer.class.getName(), player.getComponent().getClassName());
        // The player gets the tapped item, its company, and as its playlist every ID the feed
        // shows, in feed order.
        assertEquals(103, player.getLongExtra("playlistItem", 0));
        assertEquals(1, player.getLongExtra("playlistCompany", 0));
        // Copied into a long array so it can be compared with the playlistItems extra.
        long[] shown = new long[feedIDs().size()];
        for (int i = 0; i < shown.length; i++)
            shown[i] = feedIDs().get(i);
        assertArrayEquals(shown, player.getLongArrayExtra("playlistItems"));

        // The comment control on a row opens comments for that item and company instead of the
        // player.
        feedRow(100).findViewById(R.id.vwComment).performClick();
        Intent comments = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityComments.class.getName(), comments.getComponent().getClassName());
        assertEquals(100, comments.getLongExtra("entryID", 0));
        assertEquals(1, comments.getLongExtra("companyID", 0));
    }

    @Test
    public void groupFilterShowsOnlyThatGroupsItems() {
        openMain("anna@example.com", "anna1234", 1);
        // The playlist header shows only while a group filter is active.
        assertFalse(shown(R.id.vwPlayListHeader));
        openFilters();
        tapFilter("Staff");
        expect(ids(105, 104), this::feedIDs);
        assertTrue(shown(R.id.vwPlayListHeader));

        // The whole company again with its "Show all".
        openFilters();
        // Show all on the company's row drops the group filter and brings back the whole feed.
        filterRow("[Northwind Media]").findViewById(R.id.lblShowAll).performClick();
        settle();
        expect(ids(107, 105, 104, 103, 102, 101, 100, 106), this::unscheduledFeedIDs);
        assertFalse(shown(R.id.vwPlayListHeader));
    }

    @Test
    public void searchMatchesNamesAndGroupsInFeedAndActions() {
        openMain("anna@example.com", "anna1234", 1);
        assertTrue(menuItem(R.id.action_search).isVisible());
        search("poster");
        expect(ids(100), this::feedIDs);
        // An item matches by the names of its group and the groups above it.
        search("SALES");
        // Upper case still matches, so search ignores case; items 102 and 101 match through Sales,
        // the group above their own.
        expect(ids(102, 101), this::unscheduledFeedIDs);

        view(R.id.vwTabActions).performClick();
        settle();
        search("checklist");
        expect(ids(10), this::actionIDs);
        // An action matches by the names of its groups too.
        search("staff");
        expect(ids(11), this::actionIDs);
        // An empty search brings every action back, 11 before 10.
        search("");
        expect(ids(11, 10), this::actionIDs);
    }

    @Test
    public void searchIsNotOfferedOnTheFrontPage() {
        openMain("anna@example.com", "anna1234", 2);
        assertTrue(view(R.id.vwTabFront).isSelected());
        // While the front tab is selected the search item is hidden; switching to the feed tab
        // shows it again.
        assertFalse(menuItem(R.id.action_search).isVisible());
        view(R.id.vwTabFeed).performClick();
        settle();
        assertTrue(menuItem(R.id.action_search).isVisible());
    }
}
