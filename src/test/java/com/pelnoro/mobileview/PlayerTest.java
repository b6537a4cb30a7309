/*
 * Tests of the item player, with helpers shared as static methods. The helpers open ActivityPlayer
 * with the intent the feed sends, swipe pages, read the title and tap the screen. They can also
 * wait until the offline queue is sent and then sync, so read states come back from the server.
 * The tests cover paging and the page label, the overlay that a tap shows and hides, marking read
 * on leaving, and marking unread. They also cover the question a must-read item asks before
 * leaving, front items without an unread action or overlay, a player started without a playlist,
 * and the page kept when the player is recreated.
 */
package com.pelnoro.mobileview;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnoro.mobileview.activities.ActivityComments;
import com.pelnoro.mobileview.activities.ActivityPlayer;
import com.pelnoro.mobileview.objects.ApplicationEx;
import com.pelnoro.mobileview.sql.MVDatabase;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every test logs in and syncs first, so the player reads items from the database that the sync
 * filled.
 */
public class PlayerTest extends ServerTestBase {
    /** The intent the feed sends (ActivityMain.doShowPlaylistItem). */
    static Intent showItem(long company, long item, long... items) {
        // The extras carry the company, the item to show first and the IDs of the whole list.
        Intent intent = new Intent(ApplicationEx.getInstance(), ActivityPlayer.class);
        intent.setAction(ActivityPlayer.INTENT_ACTION_SHOW_PLAYLISTITEM);
        intent.putExtra(ActivityPlayer.INTENT_EXTRAS_PLAYLIST_COMPANY, company);
        intent.putExtra(ActivityPlayer.INTENT_EXTRAS_PLAYLIST_ITEM, item);
        intent.putExtra(ActivityPlayer.INTENT_EXTRAS_PLAYLIST_LIST, items);
        return intent;
    }

    static ActivityPlayer open(long company, long item, long... items) {
        // setup() runs the player through create, start and resume, so its pager and menu exist.
        return Robolectric.buildActivity(ActivityPlayer.class, showItem(company, item, items)).setup().get();
    }

    static ViewPager pager(ActivityPlayer player) {
        // The pager is taken as the first child of the player container, not looked up by ID.
        return (ViewPager) ((ViewGroup) player.findViewById(R.id.vwPlayer)).getChildAt(0);
    }

    /** A swipe to the page, its settling animation run to the end. */
    static void swipeTo(ActivityPlayer player, int page) {
        // setCurrentItem scrolls with an animation, so the main looper is then run for one second
        // of virtual time to finish it and deliver the page change.
        pager(player).setCurrentItem(page);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static String title(ActivityPlayer player) {
        return player.getSupportActionBar().getTitle().toString();
    }

    static void tap(ActivityPlayer player) {
        // A down and an up at the same point, 50 ms apart, make a single tap; the point (200, 400)
        // lies within the page.
        long now = SystemClock.uptimeMillis();
        player.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 400, 0));
        player.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 200, 400, 0));
    }

    /** Waits until the offline queue has been sent, then syncs: the server's next reply. */
    static void sentAndSynced(ServerTestBase test) {
        // Reads are sent through the offline queue, so syncing before the queue is empty could
        // bring back the old state.
        waitFor(() -> MVDatabase.getInstance().getAnyPendingOfflineAction() == null);
        test.sync();
    }

    static boolean isRead(long itemID) {
        // Read state is looked up as the item belongs to company 1.
        return MVDatabase.getInstance().getItemForID(itemID, 1).isRead();
    }

    @Test
    public void playerPagesShowsOverlayAndMarksReadOnLeaving() {
        loginAndSync("anna@example.com", "anna1234");
        // Sorted by date: Legacy banner, Welcome video, Friday lunch; opened on the video.
        ActivityPlayer player = open(1, 103, 105, 106, 103);
        assertEquals("Welcome video", title(player));
        swipeTo(player, 2);
        assertEquals("Friday lunch", title(player));
        TextView page = player.findViewById(R.id.lblPage);
        // The label counts pages from 1: index 2 out of 3 pages reads "3 / 3".
        assertEquals("3 / 3", page.getText().toString());

        View overlay = player.findViewById(R.id.vwItem);
        // The overlay starts hidden; each tap switches it, together with the action bar
        // placeholder.
        assertEquals(View.GONE, overlay.getVisibility());
        tap(player);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(View.VISIBLE, player.findViewById(R.id.vwActionBarDummy).getVisibility());
        // The overlay's comment button opens the shown item's comments, as a feed row's does.
        overlay.findViewById(R.id.vwComment).performClick();
        Intent comments = shadowOf(player).getNextStartedActivity();
        assertEquals(ActivityComments.class.getName(), comments.getComponent().getClassName());
        // The comments screen gets the item and company of the shown page, 105 in company 1.
        assertEquals(105, comments.getLongExtra("entryID", 0));
        assertEquals(1, comments.getLongExtra("companyID", 0));
        // A second tap hides the overlay again.
        tap(player);
        assertEquals(View.GONE, overlay.getVisibility());

        // Back finishes at once here, because item 105 asks nothing before leaving.
        player.onBackPressed();
        assertTrue(player.isFinishing());
        sentAndSynced(this);
        assertTrue(isRead(105));
        // Only the item shown when leaving is marked read; item 103 was shown first and swiped
        // past, and it stays unread.
        assertFalse(isRead(103));
    }

    @Test
    public void itemMarkedUnreadStaysUnreadOnLeaving() {
        loginAndSync("anna@example.com", "anna1234");
        // Item 100 is read after the sync, so the unread action has something to change.
        assertTrue(isRead(100));
        ActivityPlayer player = open(1, 100, 100);
        // Marking the item unread means that leaving the player does not mark it read again.
        shadowOf(player).clickMenuItem(R.id.action_bar_player_unread);
        player.onBackPressed();
        assertTrue(player.isFinishing());
        sentAndSynced(this);
        assertFalse(isRead(100));
    }

    @Test
    public void mustReadItemAsksBeforeLeaving() {
        loginAndSync("anna@example.com", "anna1234");
        ActivityPlayer player = open(1, 107, 107);
        player.onBackPressed();
        // Item 107 must be read, so Back opens a dialog instead of finishing.
        assertFalse(player.isFinishing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The negative answer leaves without marking the item read.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Running the looper delivers the dialog's click result and the finish.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isFinishing());
        // The local state can be checked at once, since no read was queued.
        assertFalse(isRead(107));

        // A fresh player for the same item, where the positive answer marks it read on leaving.
        player = open(1, 107, 107);
        player.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isFinishing());
        sentAndSynced(this);
        assertTrue(isRead(107));
    }

    /** Front items (no groups) have no unread action and, with the bar shown, no overlay panel. */
    @Test
    public void frontItemsHaveNoUnreadActionNorOverlay() {
        loginAndSync("anna@example.com", "anna1234");
        // Item 200 of company 2 is a front item; item 203 on the second page is not.
        ActivityPlayer player = open(2, 200, 200, 203);
        MenuItem unread = shadowOf(player).getOptionsMenu().findItem(R.id.action_bar_player_unread);
        assertFalse(unread.isVisible());
        tap(player);
        // With the bar shown by the tap, the overlay panel still stays hidden for a front item.
        assertEquals(View.VISIBLE, player.findViewById(R.id.vwActionBarDummy).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.vwItem).getVisibility());
        swipeTo(player, 1);
        // The same menu item becomes visible again once the page shows item 203.
        assertTrue(unread.isVisible());
        assertEquals(View.VISIBLE, player.findViewById(R.id.vwItem).getVisibility());
    }

    /** Started without a playlist, the player has no page; its menu, a tap and Back still work. */
    @Test
    public void playerWithoutPlaylistOpensAndLeaves() {
        loginAndSync("anna@example.com", "anna1234");
        // Without an intent there are no extras, so no playlist and no page.
        ActivityPlayer player = Robolectric.buildActivity(ActivityPlayer.class).setup().get();
        // With no item shown there is nothing to mark unread, so the action stays hidden.
        assertFalse(shadowOf(player).getOptionsMenu().findItem(R.id.action_bar_player_unread).isVisible());
        tap(player);
        player.onBackPressed();
        assertTrue(player.isFinishing());
    }

    /** A recreated player (e.g. on rotation) shows the page it was on. */
    @Test
    public void recreatedPlayerKeepsItsPage() {
        loginAndSync("anna@example.com", "anna1234");
        // Started on 106, then swiped to page 2, which holds Friday lunch.
        ActivityController<ActivityPlayer> controller = Robolectric.buildActivity(ActivityPlayer.class, showItem(1, 106, 105, 106, 103)).setup();
        swipeTo(controller.get(), 2);
        // recreate() destroys the activity and builds a new one from its saved state.
        controller.recreate();
        // The new player restores page 2 and its title, not the item the intent named.
        assertEquals(2, pager(controller.get()).getCurrentItem());
        assertEquals("Friday lunch", title(controller.get()));
    }
}
