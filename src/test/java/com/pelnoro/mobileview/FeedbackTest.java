/*
 * Checks the feedback bar in the player's overlay. Likes, dislikes and follows must change the
 * bar's counts and states at once and must reach the server, after which a sync stores what the
 * server returned. The company's enabled feedback decides which controls show. bar() opens the
 * player through PlayerTest and taps to show the overlay, PlayerTest.sentAndSynced sends and
 * syncs, and serverFeedback then reads the stored result, so loginAndSync has to run first in each
 * test.
 */
package com.pelnoro.mobileview;

import android.util.StateSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnoro.mobileview.activities.ActivityPlayer;
import com.pelnoro.mobileview.cells.FeedbackBarView;
import com.pelnoro.mobileview.sql.MVDatabase;
import com.pelnoro.mobileview.structure.MVFeedback;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class FeedbackTest extends ServerTestBase {
    /** The feedback bar of the player's overlay, shown by a tap. */
    private static FeedbackBarView bar(long company, long item) {
        ActivityPlayer player = PlayerTest.open(company, item, item);
        PlayerTest.tap(player);
        FeedbackBarView bar = player.findViewById(R.id.vwFeedbackBar);
        // The overlay has to be visible before its controls are clicked.
        assertEquals(View.VISIBLE, bar.getVisibility());
        return bar;
    }

    private static String text(View bar, int id) {
        return ((TextView) bar.findViewById(id)).getText().toString();
    }

    private static MVFeedback serverFeedback(long item) {
        // Always reads company 1, so it fits only items of company 1.
        return MVDatabase.getInstance().getFeedbackForItemID(item, 1);
    }

    @Test
    public void likeDislikeAndFollowAreCountedAndSent() {
        loginAndSync("anna@example.com", "anna1234");
        FeedbackBarView bar = bar(1, 106);
        assertEquals("0", text(bar, R.id.lblThumbsUp));

        // Like counts at once (the action is still queued) and also follows the item.
        bar.findViewById(R.id.vwThumbUp).performClick();
        // The count rises while the action is still queued, before anything is sent.
        assertEquals("1", text(bar, R.id.lblThumbsUp));
        assertTrue(bar.findViewById(R.id.imgThumbsUp).isActivated());
        assertTrue(bar.findViewById(R.id.cmdFollow).isActivated());
        // Dislike takes the like back.
        bar.findViewById(R.id.vwThumbDown).performClick();
        assertEquals("0", text(bar, R.id.lblThumbsUp));
        assertEquals("1", text(bar, R.id.lblThumbsDown));
        assertFalse(bar.findViewById(R.id.imgThumbsUp).isActivated());
        // Unfollow.
        bar.findViewById(R.id.cmdFollow).performClick();
        assertFalse(bar.findViewById(R.id.cmdFollow).isActivated());

        // From here the values come from the database after sending and syncing, so they show the
        // net result of the three taps: no like, one dislike by this user, no followers.
        PlayerTest.sentAndSynced(this);
        MVFeedback feedback = serverFeedback(106);
        assertEquals(0, feedback.thumbsUp);
        assertEquals(1, feedback.thumbsDown);
        assertEquals(0, feedback.followers);
        assertTrue(feedback.isUserThumbDown);
        assertFalse(feedback.isUserFollowing);
    }

    /** A tap turns the state that is shown, also when it came from the server. */
    @Test
    public void undoingServerSideLikeAndFollowSendsTheOpposite() {
        loginAndSync("anna@example.com", "anna1234");
        // Anna and Bo like and follow item 100.
        FeedbackBarView bar = bar(1, 100);
        assertTrue(bar.findViewById(R.id.imgThumbsUp).isActivated());
        assertEquals("2", text(bar, R.id.lblThumbsUp));
        // Starting from the like the server reported, the tap sends an unlike, and the count drops
        // from 2 to 1.
        bar.findViewById(R.id.vwThumbUp).performClick();
        assertEquals("1", text(bar, R.id.lblThumbsUp));
        bar.findViewById(R.id.cmdFollow).performClick();
        assertFalse(bar.findViewById(R.id.cmdFollow).isActivated());

        PlayerTest.sentAndSynced(this);
        MVFeedback feedback = serverFeedback(100);
        // The other user's like and follow are still counted.
        assertEquals(1, feedback.thumbsUp);
        assertFalse(feedback.isUserThumbUp);
        assertEquals(1, feedback.followers);
        assertFalse(feedback.isUserFollowing);
    }

    /** Bars shown at once each draw their own item's like state. */
    @Test
    public void barsShownAtOnceDrawTheirOwnLikeState() {
        loginAndSync("anna@example.com", "anna1234");
        // Anna likes item 100, not item 106.
        FeedbackBarView liked = bar(1, 100);
        // A second bar is built while the first one still exists, so a shared drawable state would
        // make both draw alike.
        FeedbackBarView notLiked = bar(1, 106);
        assertTrue(drawnActivated(liked));
        assertFalse(drawnActivated(notLiked));
    }

    private static boolean drawnActivated(View bar) {
        // Checks the drawable's state, which is what gets drawn, not the view's activated flag;
        // stateSetMatches is true when state_activated is among the drawable's states.
        return StateSet.stateSetMatches(new int[] {android.R.attr.state_activated}, ((ImageView) bar.findViewById(R.id.imgThumbsUp)).getDrawable().getState());
    }

    /** enabledFeedback: company 1 has COMMENT, THUMB_UP and THUMB_DOWN (25), company 2 no THUMB_DOWN (13). */
    @Test
    public void enabledFeedbackDecidesWhichControlsShow() {
        loginAndSync("anna@example.com", "anna1234");
        FeedbackBarView all = bar(1, 101);
        FeedbackBarView noDislike = bar(2, 203);
        for (int id : new int[] {R.id.vwThumbUp, R.id.vwThumbDown, R.id.cmdFollow, R.id.imgComments})
            assertEquals(View.VISIBLE, all.findViewById(id).getVisibility());
        // Company 2's bar hides the dislike control with GONE while the other three stay visible.
        assertEquals(View.GONE, noDislike.findViewById(R.id.vwThumbDown).getVisibility());
        for (int id : new int[] {R.id.vwThumbUp, R.id.cmdFollow, R.id.imgComments})
            assertEquals(View.VISIBLE, noDislike.findViewById(id).getVisibility());
    }
}
