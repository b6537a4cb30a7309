/*
 * Tests ActivityComments against the server: listing an item's comments, sending, editing and
 * deleting own comments from the long-press menu, dropping a draft on back, pull to refresh with
 * read marking, anonymized authors, and a bad feedback reply. The activity is opened with entry
 * and company ids as extras. rows reads text through the adapter, row finds laid-out children, and
 * texts reads what MVDatabase holds after a send-and-sync round. A shadow input method manager
 * replies to showSoftInput, so the activity can learn that the keyboard is up.
 */
package com.pelnoro.mobileview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnoro.mobileview.activities.ActivityComments;
import com.pelnoro.mobileview.objects.ApplicationEx;
import com.pelnoro.mobileview.server.MVSyncFeedback;
import com.pelnoro.mobileview.sql.MVDatabase;
import com.pelnoro.mobileview.structure.MVComment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInputMethodManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shadow replaces the input method manager for every test in the class.
 */
@Config(shadows = CommentsTest.ReplyingInputMethodManager.class)
public class CommentsTest extends ServerTestBase {
    /**
     * The platform's input method answers showSoftInput through its ResultReceiver, which
     * ActivityComments reads to know whether the keyboard is up; Robolectric's does not answer.
     */
    @Implements(InputMethodManager.class)
    public static class ReplyingInputMethodManager extends ShadowInputMethodManager {
        @Implementation
        @Override
        protected boolean showSoftInput(View view, int flags, ResultReceiver resultReceiver) {
            // Read before super marks the keyboard visible, so the first call reports RESULT_SHOWN
            // and later ones RESULT_UNCHANGED_SHOWN.
            boolean wasShown = isSoftInputVisible();
            super.showSoftInput(view, flags, resultReceiver);
            if (resultReceiver != null)
                resultReceiver.send(wasShown ? InputMethodManager.RESULT_UNCHANGED_SHOWN : InputMethodManager.RESULT_SHOWN, null);
            // The call reports success whatever state the keyboard was in.
            return true;
        }
    }

    private static ActivityComments open(long company, long item) {
        Intent intent = new Intent(ApplicationEx.getInstance(), ActivityComments.class);
        // entryID and companyID together pick the item whose comments are shown.
        intent.putExtra("entryID", item);
        intent.putExtra("companyID", company);
        return Robolectric.buildActivity(ActivityComments.class, intent).setup().get();
    }

    /** The rows the list shows: author line and text. */
    private static List<String> rows(ActivityComments activity) {
        ListView list = activity.findViewById(R.id.lvwList);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with no recycled view builds a fresh row for every position, including rows
            // that are off screen.
            View cell = list.getAdapter().getView(i, null, list);
            // The author line can hold more than a name, so tests match it by prefix; the text
            // follows after a colon.
            rows.add(((TextView) cell.findViewById(R.id.lblAuthor)).getText() + ": " + ((TextView) cell.findViewById(R.id.lblText)).getText());
        }
        return rows;
    }

    /** Types the text, the keyboard up as typing has it, and taps send. */
    private static void send(ActivityComments activity, String text) {
        EditText box = activity.findViewById(R.id.txtNew);
        box.setText(text);
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(box, 0);
        // Tapping send must empty the box; the assertion after it fails if the send was not taken.
        activity.findViewById(R.id.cmdNew).performClick();
        assertEquals("", box.getText().toString());
    }

    /** The list's row showing the comment with the text, laid out as the screen has it. */
    private static View row(ActivityComments activity, String text) {
        // Running 100 ms of the main looper lets pending layout and posts finish; unlike rows,
        // this reads only rows actually laid out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ListView list = activity.findViewById(R.id.lvwList);
        for (int i = 0; i < list.getChildCount(); i++)
            if (text.equals(((TextView) list.getChildAt(i).findViewById(R.id.lblText)).getText().toString()))
                return list.getChildAt(i);
        throw new AssertionError("no row " + text);
    }

    /** Long-presses the row with the text and picks an option of its menu. */
    private static void pick(ActivityComments activity, String text, int option) {
        row(activity, text).performLongClick();
        // Option 0 of the menu is edit and option 1 is delete, as the tests below use them.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> texts(long company, long item) {
        // Each entry is the comment's ID and text, in the order the database returns them, so IDs
        // show whether a comment was replaced or duplicated.
        List<String> texts = new ArrayList<>();
        for (MVComment comment : MVDatabase.getInstance().getCommentsForItemID(item, company))
            texts.add(comment.commentID + " " + comment.text);
        return texts;
    }

    private void sentAndSynced() {
        // The round of sending and syncing is shared with PlayerTest through its static helper,
        // given this test.
        PlayerTest.sentAndSynced(this);
    }

    @Test
    public void commentsAreListedAndANewOneIsSentOnceWithTheServersID() {
        loginAndSync("anna@example.com", "anna1234");
        ActivityComments activity = open(1, 100);
        List<String> rows = rows(activity);
        // The item has two comments: another user's first, then the user's own, whose author line
        // starts with the "you" string.
        assertEquals(2, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("Bo Ek  ") && rows.get(0).endsWith(": Looks great!"));
        assertTrue(rows.get(1), rows.get(1).startsWith(activity.getString(R.string.you)));

        send(activity, "See you at noon");
        // The new comment shows as the third row straight after sending, before any sync.
        assertTrue(rows(activity).get(2).endsWith(": See you at noon"));
        sentAndSynced();
        // The server's ID replaced the temporary (negative) one: the comment is there once.
        assertEquals(List.of("500 Looks great!", "501 Thanks, printing it today.", "503 See you at noon"), texts(1, 100));
    }

    @Test
    public void ownCommentIsEditedAndDeletedFromItsMenu() {
        loginAndSync("anna@example.com", "anna1234");
        ActivityComments activity = open(1, 100);
        // Edit puts the comment's text in the box; the next send then changes that comment, so its
        // row and ID 501 stay.
        pick(activity, "Thanks, printing it today.", 0);
        EditText box = activity.findViewById(R.id.txtNew);
        assertEquals("Thanks, printing it today.", box.getText().toString());
        send(activity, "Printed 50 copies.");
        assertTrue(rows(activity).get(1).endsWith(": Printed 50 copies."));
        sentAndSynced();
        assertEquals(List.of("500 Looks great!", "501 Printed 50 copies."), texts(1, 100));

        // Delete asks first; the positive button confirms, and after the sync only the other
        // comment remains.
        pick(activity, "Printed 50 copies.", 1);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, rows(activity).size());
        sentAndSynced();
        assertEquals(List.of("500 Looks great!"), texts(1, 100));

        // Someone else's comment has no menu.
        row(activity, "Looks great!").performLongClick();
        // No new dialog opens, so the latest is still the closed confirmation and is not showing.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /** Edit on an own comment with an emoji, written on another device, opens it in the box. */
    @Test
    public void ownCommentWithEmojiOpensForEditing() throws Exception {
        JSONObject anna = new JSONObject(WebPages.post(server.getUrl() + "/api", "module=userLogin&username=anna@example.com&password=anna1234")).getJSONObject("data");
        // The comment is added through the API under the same login, so the app only learns of it
        // by syncing; the character is percent-escaped UTF-8 here and a surrogate pair in the Java
        // string.
        WebPages.post(server.getUrl() + "/api", "module=addPlaylistComment&companyID=1&entryID=100&commentText=Done+%F0%9F%91%8D&UID=" + anna.getLong("UID") + "&uniqueHash=" + anna.getString("uniqueHash"));
        loginAndSync("anna@example.com", "anna1234");
        ActivityComments activity = open(1, 100);
        pick(activity, "Done \uD83D\uDC4D", 0);
        EditText box = activity.findViewById(R.id.txtNew);
        // Edit focuses the box and puts the cursor at its end; length counts UTF-16 units, so the
        // pair counts as two.
        assertTrue(box.hasFocus());
        assertEquals(box.length(), box.getSelectionEnd());
    }

    /** Back with text in the box drops the draft, and the edit it was, before it leaves. */
    @Test
    public void backDropsTheDraftBeforeLeaving() {
        loginAndSync("anna@example.com", "anna1234");
        ActivityComments activity = open(1, 100);
        pick(activity, "Thanks, printing it today.", 0);
        activity.onBackPressed();
        // The first back with text in the box empties it instead of leaving.
        assertFalse(activity.isFinishing());
        assertEquals("", ((EditText) activity.findViewById(R.id.txtNew)).getText().toString());
        // No longer an edit: the next text is a new comment.
        send(activity, "One more thing");
        List<String> rows = rows(activity);
        // The edited comment is unchanged and the text became a new row, so the edit was dropped
        // with the draft.
        assertTrue(rows.get(1).endsWith(": Thanks, printing it today.") && rows.get(2).endsWith(": One more thing"));
        activity.onBackPressed();
        // A second back with an empty box leaves the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refreshBringsOthersCommentsAndLeavingMarksThemRead() throws Exception {
        loginAndSync("anna@example.com", "anna1234");
        ActivityComments activity = open(1, 100);
        // Bo comments on the item.
        JSONObject bo = new JSONObject(WebPages.post(server.getUrl() + "/api", "module=userLogin&username=bo@example.com&password=bo123456")).getJSONObject("data");
        WebPages.post(server.getUrl() + "/api", "module=addPlaylistComment&companyID=1&entryID=100&commentText=Nice%21&UID=" + bo.getLong("UID") + "&uniqueHash=" + bo.getString("uniqueHash"));

        SwipeRefreshLayout refresh = activity.findViewById(R.id.vwRefresh);
        // The refresh listener is private, so it is read by reflection to fire a refresh without a
        // swipe gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // The refresh fetches from the server asynchronously, so the test waits for the third row.
        waitFor(() -> rows(activity).size() == 3);
        assertTrue(rows(activity).get(2).startsWith("Bo Ek  ") && rows(activity).get(2).endsWith(": Nice!"));
        // While the screen is open the new comment counts as unread.
        assertEquals(1, MVDatabase.getInstance().getNumberOfUnreadCommentsForItemID(100, 1, 1));

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        sentAndSynced();
        // Leaving marks it read, and after sending and syncing the unread count is zero.
        assertEquals(0, MVDatabase.getInstance().getNumberOfUnreadCommentsForItemID(100, 1, 1));
    }

    /** Company 2 has ANONYMIZED feedback: others' comments show only their date. */
    @Test
    public void anonymizedItemsShowOnlyTheDateOfOthersComments() {
        loginAndSync("anna@example.com", "anna1234");
        // The first row of item 202 in company 2 holds another user's comment, which must not show
        // their name.
        String row = rows(open(2, 202)).get(0);
        assertFalse(row, row.contains("Carl"));
        assertTrue(row, row.endsWith(": Is there an English version?"));
    }

    /** A feedback reply that can't be read ends its request, and the database stays usable. */
    @Test
    public void anUnreadableFeedbackReplyLeavesTheDatabaseUsable() throws Exception {
        loginAndSync("anna@example.com", "anna1234");
        MVSyncFeedback feedback = new MVSyncFeedback();
        feedback.companyID = 1;
        feedback.entryID = 100;
        // The reply's thumbsUp is a word where a number is expected, so reading it fails; the base
        // class check then confirms the database is still free.
        assertUnreadableReplyLeavesDatabaseFree(feedback, "{\"entryID\":100,\"companyID\":1,\"thumbsUp\":\"many\"}");
    }
}
