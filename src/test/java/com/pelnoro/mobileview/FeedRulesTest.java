/*
 * Checks the rules the feed rests on against synced data. Reading an item must lower the unread
 * counts in the tab badge and the filter badges, and they must stay lowered once the offline queue
 * has sent the read and a refresh has brought back the server's state. Group, follow and direct
 * filters must pick the right items, and item schedules decide whether item 108 shows at all. Some
 * tests work through the main screen with MainScreenBase helpers; others query MVDatabase and
 * MVFeedSearcher directly after loginAndSync. The schedule test rewrites item 108's schedules
 * between searches, so each search sees only the newest set.
 */
package com.pelnoro.mobileview;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.pelnoro.mobileview.activities.ActivityPlayer;
import com.pelnoro.mobileview.objects.MVFeedSearcher;
import com.pelnoro.mobileview.sql.MVDatabase;
import com.pelnoro.mobileview.structure.MVItem;
import com.pelnoro.mobileview.structure.MVOfflineActionKeyConstants;
import com.pelnoro.mobileview.structure.MVSchedule;
import com.pelnoro.shared.objects.VersionEx;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the feed rests on: unread counts, the filters, schedules and the named queries behind them. */
public class FeedRulesTest extends MainScreenBase {
    /**
     * The stored start date of item 108's schedule is checked as midnight in this zone, and the
     * test's own dates are built here too.
     */
    private static final ZoneId STOCKHOLM = ZoneId.of("Europe/Stockholm");

    /**
     * Counts the feed rows whose unread marker is visible; feedIDs follows the active filter, so
     * the result is that filter's unread count.
     */
    private int unreadShown() {
        int count = 0;
        for (long id : feedIDs())
            if (feedRow(id).findViewById(R.id.vwUnreadItem).getVisibility() == View.VISIBLE)
                count++;
        return count;
    }

    @Test
    public void readingAnItemLowersTheUnreadCountsForGood() {
        openMain("anna@example.com", "anna1234", 2);
        view(R.id.vwTabFeed).performClick();
        // Before anything is read, company 2 has 3 unread items, both on the tab badge and on the
        // company's filter badge.
        expect("3", () -> badge(R.id.lblTabFeedUnreadCount));
        openFilters();
        expect("3", () -> filterBadge("[Harbor Clinic]"));

        // Anna opens 203 and goes back: the player marks it read and the queue sends it.
        feedRow(203).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The player is built from a copy of the intent the row tap started, so it runs on the
        // same extras; pressing back must finish it.
        Activity player = Robolectric.buildActivity(ActivityPlayer.class, new Intent(intent)).setup().get();
        player.onBackPressed();
        assertTrue(player.isFinishing());
        // Handing a cancelled result to the main activity stands in for the return from the
        // player; the wait then lasts until no offline action is left pending, which means the
        // read was sent.
        shadowOf(main).receiveResult(intent, Activity.RESULT_CANCELED, null);
        waitFor(() -> MVDatabase.getInstance().getAnyPendingOfflineAction() == null);

        // Sent but not yet synced back: still read.
        view(R.id.vwTabFeed).performClick();
        // Down to 2 before any sync has come back, because the local read mark counts at once.
        expect("2", () -> badge(R.id.lblTabFeedUnreadCount));
        expect(View.VISIBLE, () -> feedRow(203).findViewById(R.id.vwReadItem).getVisibility());

        // A pull to refresh brings the server's state, which now holds 203 as seen.
        main.onRefresh(feed());
        // The refresh syncs; once the database holds item 203 as read from the server, its READ
        // offline action must be gone and the counts stay at 2.
        waitFor(() -> MVDatabase.getInstance().getItemForID(203, 2).read);
        assertNull(MVDatabase.getInstance().getOfflineActionForAttribute(2, 203, MVOfflineActionKeyConstants.READ));
        openFilters();
        expect("2", () -> filterBadge("[Harbor Clinic]"));
        expect("2", () -> badge(R.id.lblTabFeedUnreadCount));
    }

    @Test
    public void groupFiltersTakeTheGroupAndTheGroupsAboveIt() {
        openMain("anna@example.com", "anna1234", 1);
        openFilters();
        tapFilter("Nordic sales");
        // Nordic sales lies under Sales, so its filter takes items from that group and from the
        // groups above it, while items 104, 105 and 107 stay out.
        expect(true, () -> feedIDs().containsAll(ids(102, 101, 103, 100, 106)));
        assertFalse(feedIDs().contains(104L) || feedIDs().contains(105L) || feedIDs().contains(107L));
        // The group's badge counts the unread items its filter shows.
        openFilters();
        // The badge is checked against the unread markers the filter actually shows, so the check
        // holds whatever that number is.
        String unread = String.valueOf(unreadShown());
        expect(unread, () -> filterBadge("Nordic sales"));

        tapFilter("News");
        expect(ids(103, 100, 106), this::feedIDs);
        openFilters();
        expect("2", () -> filterBadge("News"));
    }

    @Test
    public void followAndDirectFiltersWithTheirBadges() {
        openMain("anna@example.com", "anna1234", 1);
        // Anna follows 103 from its row; she already follows 100, which she has read.
        feedRow(103).findViewById(R.id.cmdFollow).performClick();
        openFilters();
        expect("1", () -> filterBadge("Following"));
        tapFilter("Following");
        expect(ids(103, 100), this::feedIDs);

        // 107 is sent to Anna's unnamed group.
        openFilters();
        expect("1", () -> filterBadge("Direct messages"));
        tapFilter("Direct messages");
        expect(ids(107), this::feedIDs);
    }

    /**
     * Runs a feed search for the company with null as its second argument, waits until the search
     * is neither busy nor pending, and returns the item IDs in result order.
     */
    private static List<Long> feedOf(long companyID) {
        MVFeedSearcher searcher = new MVFeedSearcher(companyID, null);
        searcher.go();
        waitFor(() -> !searcher.isBusy && !searcher.isPending);
        List<Long> ids = new ArrayList<>();
        for (MVItem item : searcher.items)
            ids.add(item.itemID);
        return ids;
    }

    /**
     * Builds a schedule for company 1 from a seven-character weekday string that starts with
     * Monday, as the check on the stored schedule shows; a null date is stored as 0, and a
     * schedule with both dates 0 is ruled out only by its weekdays.
     */
    private static MVSchedule schedule(String weekdays, ZonedDateTime from, ZonedDateTime to, String timeFrom, String timeTo) {
        MVSchedule schedule = new MVSchedule();
        schedule.weekdays = new MVSchedule.Weekdays(weekdays);
        schedule.dateFrom = from == null ? 0 : from.toEpochSecond();
        schedule.dateTo = to == null ? 0 : to.toEpochSecond();
        schedule.timeFrom = timeFrom;
        schedule.timeTo = timeTo;
        schedule.companyID = 1;
        return schedule;
    }

    private static void reschedule(MVSchedule... schedules) {
        // Clears item 108's schedules first, so each call replaces the whole set instead of adding
        // to it.
        MVDatabase.getInstance().clearItemSchedules(108, 1);
        MVDatabase.getInstance().saveItemSchedules(108, Arrays.asList(schedules));
    }

    @Test
    public void itemOutsideItsScheduleIsNotInTheFeed() {
        loginAndSync("anna@example.com", "anna1234");
        // The sync stored 108's weekday schedule as the server gave it.
        List<MVSchedule> stored = MVDatabase.getInstance().getSchedulesForItemID(108, 1);
        assertEquals(1, stored.size());
        assertEquals("07:00", stored.get(0).timeFrom);
        assertEquals("18:00", stored.get(0).timeTo);
        assertTrue(Arrays.equals(new boolean[] {true, true, true, true, true, false, false}, stored.get(0).weekdays.getDays()));
        // Dates are stored as seconds since the epoch.
        assertEquals(ZonedDateTime.of(2024, 1, 1, 0, 0, 0, 0, STOCKHOLM).toEpochSecond(), (long) stored.get(0).dateFrom);

        ZonedDateTime now = ZonedDateTime.now(STOCKHOLM);
        char[] notToday = "1111111".toCharArray();
        // Calendar numbers days from Sunday 1 to Saturday 7, and adding 5 mod 7 turns Monday 2
        // into index 0 and Sunday 1 into index 6. A Wednesday (4) gives index 2, so the string
        // becomes "1101111".
        notToday[(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7] = '0';
        DateTimeFormatter hhmm = DateTimeFormatter.ofPattern("HH:mm");
        // A one-minute window that starts two hours from now never holds the current time; at
        // 10:15 it runs from 12:15 to 12:16.
        String later = now.plusHours(2).format(hhmm);
        String laterStill = now.plusHours(2).plusMinutes(1).format(hhmm);

        // Each of the four cases sets a single schedule that rules out the present in one way: a
        // range that has ended, a range not yet begun, today's weekday off, or other hours.
        reschedule(schedule("1111111", now.minusDays(10), now.minusDays(1), "", ""));
        assertFalse("ended", feedOf(1).contains(108L));
        reschedule(schedule("1111111", now.plusDays(1), null, "", ""));
        assertFalse("not begun", feedOf(1).contains(108L));
        reschedule(schedule(new String(notToday), null, null, "", ""));
        assertFalse("other weekdays", feedOf(1).contains(108L));
        reschedule(schedule("1111111", null, null, later, laterStill));
        assertFalse("other hours", feedOf(1).contains(108L));
        // Read while item 108 is hidden, so the count has to rise by exactly one once it shows.
        long unreadOutside = MVDatabase.getInstance().getNumberOfUnreadItemsForCompanyID(1);

        // Any one schedule that allows now is enough; no weekday set means every day.
        reschedule(schedule(new String(notToday), null, null, "", ""), schedule("0000000", now.minusDays(1), now.plusDays(1), "", ""));
        assertTrue(feedOf(1).contains(108L));
        assertEquals(unreadOutside + 1, MVDatabase.getInstance().getNumberOfUnreadItemsForCompanyID(1));
    }

    @Test
    public void aSecondSyncReplacesWhatTheFirstStored() {
        loginAndSync("anna@example.com", "anna1234");
        // The feed after the first sync is kept so the second sync can be shown to change nothing:
        // no duplicate items, rows or tiles.
        List<Long> feed = feedOf(1);
        sync();
        MVDatabase db = MVDatabase.getInstance();
        assertEquals(feed, feedOf(1));
        assertEquals(ids(204, 203, 202), feedOf(2));
        assertEquals(3, db.getNumberOfUnreadItemsForCompanyID(2));
        assertEquals(1, db.getNumberOfUnreadActionsForCompanyID(1));
        assertEquals(1, db.getRowsForCompanyID(2).size());
        // Company 2 keeps one front-page row with two tiles after the second sync.
        assertEquals(2, db.getRowsForCompanyID(2).get(0).getTiles().size());
    }

    /** Group filters use the recursive query from SQLite 3.8.3 on, also on a later version with a lower last part. */
    @Test
    public void aLaterSqliteVersionTakesTheRecursiveQuery() {
        // The second part, 9 against 8, decides the comparison even though the last part, 2, is
        // lower than 3.
        assertTrue(VersionEx.isVersionAeq("3.9.2", "3.8.3"));
    }
}
