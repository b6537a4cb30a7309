/*
 * Drives the main screen under Robolectric through helpers inherited from MainScreenBase: openMain
 * logs a user in for a company, openTasks and openFilters open the left and right drawers, and
 * tasks() and filters() read back what those drawers list. The tests check which task keys each
 * company gets, that a task either selects a tab or starts an activity, that logout asks first and
 * then clears the current user, and that picking a filter can switch the current company. Each
 * check of a started activity reads Robolectric's queue of started intents, so it has to follow
 * the tap that started it.
 */
package com.pelnoro.mobileview;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.pelnoro.mobileview.activities.ActivityAbout;
import com.pelnoro.mobileview.activities.ActivityIntro;
import com.pelnoro.mobileview.activities.ActivityPublishGroups;
import com.pelnoro.mobileview.activities.ActivitySettings;
import com.pelnoro.mobileview.controls.MVTaskCell;
import com.pelnoro.mobileview.controls.MVTasksCell;
import com.pelnoro.mobileview.objects.ApplicationEx;
import com.pelnoro.mobileview.objects.MVTask;
import com.pelnoro.mobileview.objects.MVTaskHeader;
import com.pelnoro.mobileview.objects.MVTaskItem;
import com.pelnoro.mobileview.server.MVServerStatusConstants;
import com.pelnoro.mobileview.server.MVUserSync;
import com.pelnoro.shared.objects.ObjectsViewAdapter;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static com.pelnoro.mobileview.objects.MVTaskKeyConstants.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 9 and 10: the tasks drawer (left) and the filters drawer (right). */
public class DrawersTest extends MainScreenBase {
    /**
     * Pops the next intent the main activity started and returns its target class name, or null
     * when nothing is queued; each call uses up one intent, so the calls below must match the taps
     * one for one.
     */
    private String nextStarted() {
        Intent intent = shadowOf(main).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void tasksDrawerOpensEachPageAndScreen() {
        openMain("anna@example.com", "anna1234", 1);
        openTasks();
        // Section headers and task keys come in drawer order; company 1 has the admin section with
        // publishing but no front page.
        assertEquals(Arrays.asList(HEADER_PAGES, FEED, ACTIONS, HEADER_ADMIN, PUBLISH, HEADER_APP, ABOUT, SETTINGS, LOGOUT), tasks());

        // Actions is a tab of the main screen, so the check is that its list shows and its tab is
        // selected.
        tapTask(ACTIONS);
        assertTrue(shown(R.id.lvwActions));
        assertTrue(view(R.id.vwTabActions).isSelected());

        // Each of these three tasks starts its own activity, and the drawer is opened again before
        // each tap.
        openTasks();
        tapTask(PUBLISH);
        assertEquals(ActivityPublishGroups.class.getName(), nextStarted());
        openTasks();
        tapTask(ABOUT);
        assertEquals(ActivityAbout.class.getName(), nextStarted());
        openTasks();
        tapTask(SETTINGS);
        assertEquals(ActivitySettings.class.getName(), nextStarted());
    }

    @Test
    public void tasksDrawerLeavesOutWhatTheCompanyHasNot() {
        // Harbor Clinic has a front page but does not allow publishing: no Admin section.
        openMain("anna@example.com", "anna1234", 2);
        openTasks();
        // Against company 1, FRONT now comes first under the pages header, and both HEADER_ADMIN
        // and PUBLISH are left out.
        assertEquals(Arrays.asList(HEADER_PAGES, FRONT, FEED, ACTIONS, HEADER_APP, ABOUT, SETTINGS, LOGOUT), tasks());
    }

    @Test
    public void logoutAsksFirstThenEndsTheSessionAndShowsTheIntro() {
        openMain("anna@example.com", "anna1234", 1);
        openTasks();
        tapTask(LOGOUT);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Cancelling must leave the session alone: the activity keeps running and user 1 stays
        // current.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertFalse(main.isFinishing());
        assertEquals(1, ApplicationEx.getInstance().getCurrentUserID());

        openTasks();
        tapTask(LOGOUT);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming logs out asynchronously, so the test waits for the main activity to finish
        // before it reads the intent that was started.
        waitFor(main::isFinishing);
        Intent intro = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityIntro.class.getName(), intro.getComponent().getClassName());
        // The intro must be started with FLAG_ACTIVITY_CLEAR_TOP, and after logout the current
        // user ID reads 0.
        assertTrue((intro.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals(0, ApplicationEx.getInstance().getCurrentUserID());

        // The server has ended the session: the old session is refused.
        ApplicationEx.getInstance().setCurrentUserID(1);
        // Putting user 1 back on the device does not bring the session back: a sync must still
        // come back with AUTH_LOGIN.
        assertEquals(MVServerStatusConstants.AUTH_LOGIN, await(goSync()).status);
    }

    /**
     * Starts a user sync and returns it without waiting; callers pass it to await and read its
     * status.
     */
    private static MVUserSync goSync() {
        MVUserSync sync = new MVUserSync();
        sync.go();
        return sync;
    }

    @Test
    public void filtersDrawerListsCompaniesAndSwitchesCompany() {
        openMain("anna@example.com", "anna1234", 2);
        openFilters();
        // Companies by name; the current one is expanded: follow, direct, then its groups as a tree.
        assertEquals(Arrays.asList("[Harbor Clinic]", "Following", "Direct messages", "Clinic news", "Night shift", "[Northwind Media]"), filters());
        // Company rows are shown in brackets, and the badge on the current company's row counts
        // that company's unread items, 3 here.
        expect("3", () -> filterBadge("[Harbor Clinic]"));

        // Tapping the other company's row only expands it and collapses the first one; the current
        // company stays 2 until one of its filters is picked.
        tapFilter("[Northwind Media]");
        assertEquals(Arrays.asList("[Harbor Clinic]", "[Northwind Media]", "Following", "Direct messages", "News", "Sales", "Nordic sales", "Staff"), filters());
        assertEquals(2, ApplicationEx.getInstance().getCurrentCompanyID());

        // Picking a filter of the other company switches to that company.
        tapFilter("Following");
        assertEquals(1, ApplicationEx.getInstance().getCurrentCompanyID());
        // Company 1 has no front page, so its front tab is hidden, the feed tab is selected, and
        // the Following filter leaves only item 100.
        assertFalse(shown(R.id.vwTabFront));
        assertTrue(view(R.id.vwTabFeed).isSelected());
        expect(ids(100), this::feedIDs);
    }

    /** The drawer's adapter builds a task cell for a task even when the list hands it a header's cell to reuse. */
    @Test
    public void aRecycledCellOfAnotherKindIsNotReused() {
        openMain("anna@example.com", "anna1234", 1);
        // The list view only serves as the parent passed to getView.
        ListView list = list(view(R.id.vwPanelActions));
        // Maps each task class to the cell class the adapter builds for it, so headers and items
        // get different cells.
        Map<Class, Class> views = new HashMap<>();
        views.put(MVTaskHeader.class, MVTasksCell.class);
        views.put(MVTaskItem.class, MVTaskCell.class);
        ObjectsViewAdapter<MVTask> adapter = new ObjectsViewAdapter<>(Arrays.asList(new MVTaskHeader(HEADER_PAGES), new MVTaskItem(FEED)), views);
        // The header cell built for position 0 is passed back in as the recycled view for position
        // 1, the way a ListView reuses rows; the adapter must still return an MVTaskCell bound to
        // FEED.
        View cell = adapter.getView(1, adapter.getView(0, null, list), list);
        assertTrue(cell instanceof MVTaskCell);
        assertEquals(FEED, ((MVTaskCell) cell).getObject().key);
    }
}
