/*
 * Drives the actions tab and the action form against the test server. tapAction logs in, syncs,
 * opens the main screen on company 1 and taps an action row by name, and openForm builds
 * ActivityActions from the intent that tap started. The tests then stand in for the form's web
 * page through WebPages calls and js-frame URLs. They check the form's result code, the local
 * database after a sync, the reloaded list, toasts, dialogs and the web view's settings.
 * Placeholder thumbnails and reading an action from a bare cursor are checked directly on
 * MVThumbnailLoader and MVAction.
 */
package com.pelnoro.mobileview;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.database.MatrixCursor;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnoro.mobileview.activities.ActivityActions;
import com.pelnoro.mobileview.activities.ActivityMain;
import com.pelnoro.mobileview.controls.MVActionsListView;
import com.pelnoro.mobileview.objects.ApplicationEx;
import com.pelnoro.mobileview.objects.MVThumbnailLoader;
import com.pelnoro.mobileview.sql.MVDatabase;
import com.pelnoro.mobileview.structure.MVAction;
import com.pelnoro.shared.objects.CursorEx;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ActionsTest extends ServerTestBase {
    /** Opens the Actions tab of company 1 and taps the action with the given name. */
    private ActivityMain tapAction(String name) {
        // Login and sync come first so the database holds company 1's actions before the main
        // screen reads them.
        loginAndSync("anna@example.com", "anna1234");
        ApplicationEx.getInstance().setCurrentCompanyID(1);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.findViewById(R.id.vwTabActions).performClick();
        ListView list = main.findViewById(R.id.lvwActions).findViewById(R.id.lvwList);
        // The list fills asynchronously, so the search below runs only once both rows of company 1
        // are in the adapter.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // Every row whose action name equals the argument is clicked; a name that matches nothing
        // clicks nothing, so no activity is started.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (name.equals(((MVAction) list.getAdapter().getItem(i)).name))
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        return main;
    }

    private ActivityActions openForm(ActivityMain main) {
        // This takes the start the tap recorded off the shadow's queue, so the form is built from
        // the intent the app sent, after checking it targets ActivityActions.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ActivityActions.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ActivityActions.class, intent).setup().get();
    }

    private static WebView page(ActivityActions form) {
        // The page is the child with id control inside the webView container, not the container
        // itself.
        return form.findViewById(R.id.webView).findViewById(R.id.control);
    }

    @Test
    public void actionFormDoneSyncsAndReturnsOk() throws Exception {
        ActivityMain main = tapAction("Safety checklist");
        // peek leaves the start queued for openForm; the request intent is kept so the form's
        // result can be handed back to the main screen later.
        Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
        ActivityActions form = openForm(main);
        String url = shadowOf(page(form)).getLastLoadedUrl();
        // The URL names action 10 and carries more parameters after it, which the test reuses as
        // the form fields of its post.
        assertTrue(url, url.startsWith(server.getUrl() + "/action?id=10&"));
        TextView title = form.getSupportActionBar().getCustomView().findViewById(R.id.lblTitle);
        assertEquals("Safety checklist", title.getText().toString());

        // The page's Done: its post to the server, then its call into the app.
        String query = url.substring(url.indexOf('?') + 1);
        // The page's own query plus state and answer are posted as the page would submit them;
        // status 0 in the reply is what the test takes as accepted.
        assertTrue(WebPages.post(server.getUrl() + "/action", query + "&state=1&answer=ok").contains("\"status\":0"));
        assertTrue(WebPages.call(page(form), "onDone", ""));
        // onDone finishes only after its sync, so the test waits instead of checking at once.
        waitFor(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // The sync onDone ran brought the server's new state of the action.
        assertTrue(MVDatabase.getInstance().getActionForID(10, 1).isRead());

        // Back on the main screen the list is reloaded: the row shows the action read.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
        MVActionsListView actions = main.findViewById(R.id.lvwActions);
        // The list reloads asynchronously after the result; the wait ends only when the row for
        // action 10 reports read, and a missing row keeps it waiting.
        waitFor(() -> {
            for (MVAction action : actions.getItems())
                if (action.actionID == 10)
                    return action.isRead();
            return false;
        });
    }

    @Test
    public void actionFormLeftReturnsCanceled() throws Exception {
        ActivityActions form = openForm(tapAction("Safety checklist"));
        // onLeave finishes at once, unlike onDone, so no wait is needed before the checks.
        assertTrue(WebPages.call(page(form), "onLeave", ""));
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(form).getResultCode());
        // After a sync the action is still unread, so leaving sent nothing that marks it read.
        sync();
        assertFalse(MVDatabase.getInstance().getActionForID(10, 1).isRead());
    }

    @Test
    public void finishedActionOnlyShowsAToast() {
        ActivityMain main = tapAction("Weekly sales report");
        // A finished action starts no activity; the only response is a toast with the
        // finished-form string.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.ActionsListFormFinished), ShadowToast.getTextOfLatestToast());
    }

    /** The page's other calls: onPage names the screen, onConfirmDialog asks and answers the page. */
    @Test
    public void pageSetsTheTitleAndGetsDialogAnswers() throws Exception {
        ActivityActions form = openForm(tapAction("Safety checklist"));
        assertTrue(WebPages.call(page(form), "onPage", "Checklist: step 2"));
        TextView title = form.getSupportActionBar().getCustomView().findViewById(R.id.lblTitle);
        assertEquals("Checklist: step 2", title.getText().toString());

        // The argument is a JSON array of dialog id 3 and a message whose escaped quotes must
        // reach the dialog as plain quotes.
        assertTrue(WebPages.call(page(form), "onConfirmDialog", "[3,\"Send \\\"now\\\"?\"]"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Send \"now\"?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper lets the posted answer load into the page before its URL is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // The page is answered with the dialog's id 3 and 1 for the positive button.
        assertEquals("javascript:NativeBridge.resultForDialog(3, 1)", shadowOf(page(form)).getLastLoadedUrl());
        assertFalse(form.isFinishing());
    }

    private static Bitmap placeholder(MVAction action, boolean read) {
        // The loader gets the action, a 61 by 47 size and the read flag, which selects the
        // placeholder; go starts it, and it is done only when neither busy nor pending.
        MVThumbnailLoader loader = new MVThumbnailLoader(action, 61, 47, read);
        loader.go();
        waitFor(() -> !loader.isBusy && !loader.isPending);
        return loader.bitmap;
    }

    /** Rows of unread and read actions get their own placeholders, from loaders that share one thread. */
    @Test
    public void placeholdersFollowTheReadStateAndLoadersShareAThread() {
        loginAndSync("anna@example.com", "anna1234");
        MVAction action = MVDatabase.getInstance().getActionsForCompanyID(1).get(0);
        // Threads alive before the loaders run, used as the baseline for the check after twenty
        // more.
        int threads = Thread.activeCount();
        // Robolectric bitmaps describe the resource they were decoded from, so the description
        // shows which placeholder the loader chose.
        assertTrue(shadowOf(placeholder(action, false)).getDescription().contains("thumb_default_unread"));
        assertFalse(shadowOf(placeholder(action, true)).getDescription().contains("unread"));
        // Twenty loaders alternating read and unread; fewer than ten extra threads afterwards
        // shows they do not each keep a thread of their own.
        for (int i = 0; i < 20; i++)
            placeholder(action, i % 2 == 0);
        assertTrue(Thread.activeCount() < threads + 10);
    }

    /** The action page reads no local files; a content check before the page has a body, and a call with no argument, are taken. */
    @Test
    public void pageCheckedBeforeItsBodyAndCallWithoutArgument() throws Exception {
        ActivityActions form = openForm(tapAction("Safety checklist"));
        WebView page = page(form);
        // Both file-URL access settings are off for the action page.
        assertFalse(page.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(page.getSettings().getAllowUniversalAccessFromFileURLs());

        // onPage starts the content check; before the page has a body its script gives null.
        assertTrue(WebPages.call(page, "onPage", "Checklist"));
        // The content check's script result is fed as "null", as it is before the body exists; the
        // form must not close on it.
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertFalse(form.isFinishing());

        // A dialog call without its id and message still shows its dialog.
        for (String call : new String[] {"onAlertDialog", "onConfirmDialog"}) {
            // A bare js-frame URL carries the call name with no argument; true means the web view
            // client took the load itself.
            assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "js-frame:" + call));
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            // Dismissing makes the second round's isShowing check pass only for a newly shown
            // dialog.
            ShadowDialog.getLatestDialog().dismiss();
        }

        // onLeave through the URL route finishes the form with a canceled result, as the WebPages
        // route does.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "js-frame:onLeave"));
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(form).getResultCode());
    }

    /** An action read from rows that have no groups column has no groups. */
    @Test
    public void actionReadWithoutAGroupsColumnHasNone() {
        // The columns deliberately leave out any groups column.
        MatrixCursor cursor = new MatrixCursor(new String[] {"actionID", "companyID", "name"});
        cursor.addRow(new Object[] {10, 1, "Safety checklist"});
        cursor.moveToFirst();
        // The MVAction constructor copes with the missing column and gives an empty groupIDs list
        // instead of failing.
        assertTrue(new MVAction(new CursorEx(cursor)).groupIDs.isEmpty());
    }
}
