package com.pelnoro.mobileview;

import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnoro.mobileview.activities.ActivityMain;
import com.pelnoro.mobileview.cells.MVCellItem;
import com.pelnoro.mobileview.controls.MVActionsListView;
import com.pelnoro.mobileview.controls.MVFilterCell;
import com.pelnoro.mobileview.controls.MVFiltersCell;
import com.pelnoro.mobileview.controls.MVPlayListView;
import com.pelnoro.mobileview.controls.MVTaskCell;
import com.pelnoro.mobileview.controls.MVTasksCell;
import com.pelnoro.mobileview.objects.ApplicationEx;
import com.pelnoro.mobileview.objects.MVTask;
import com.pelnoro.mobileview.objects.MVTaskKeyConstants;
import com.pelnoro.mobileview.structure.MVAction;
import com.pelnoro.mobileview.structure.MVItem;
import com.pelnoro.shared.objects.ObjectView;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen after a real login and sync against the replacement server, with what the
 * user sees of it. The screen is tall, so every feed row is laid out.
 */
@Config(qualifiers = "w360dp-h4000dp")
public abstract class MainScreenBase extends ServerTestBase {
    protected ActivityMain main;
    private ActivityController<ActivityMain> controller;

    /** Logs in and syncs, makes the company current (as a pick in the filters drawer does) and opens the main screen. */
    protected ActivityMain openMain(String email, String password, long companyID) {
        loginAndSync(email, password);
        ApplicationEx.getInstance().setCurrentCompanyID(companyID);
        return startMain();
    }

    /** Opens the main screen anew, as the next start of the app does; an open one is closed first. */
    protected ActivityMain startMain() {
        closeMain();
        controller = Robolectric.buildActivity(ActivityMain.class).setup();
        main = controller.get();
        settle();
        return main;
    }

    /** Closes the open main screen, also after each test, so a late image load can't lay it out against the next test's data. */
    @After
    public void closeMain() {
        if (controller != null)
            controller.pause().stop().destroy();
    }

    /** Lets the screen's background searches and counts finish. */
    protected static void settle() {
        long end = System.currentTimeMillis() + 400;
        waitFor(() -> System.currentTimeMillis() >= end);
    }

    /** Waits until the value is the expected one; fails showing the last value. */
    protected static <T> void expect(T expected, Callable<T> actual) {
        long end = System.currentTimeMillis() + 10000;
        T value = null;
        try {
            do {
                waitFor(() -> true);
                value = actual.call();
                if (Objects.equals(expected, value))
                    return;
                Thread.sleep(20);
            } while (System.currentTimeMillis() < end);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        assertEquals(expected, value);
    }

    protected <V extends View> V view(int id) {
        return main.findViewById(id);
    }

    protected boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    /** A badge's number as shown, or "" while it is hidden. */
    protected String badge(int id) {
        TextView label = view(id);
        return label.getVisibility() == View.VISIBLE ? label.getText().toString() : "";
    }

    protected MVPlayListView feed() {
        return view(R.id.lvwItems);
    }

    protected List<Long> feedIDs() {
        List<Long> ids = new ArrayList<>();
        if (feed().getItems() != null)
            for (MVItem item : feed().getItems())
                ids.add(item.itemID);
        return ids;
    }

    protected List<Long> actionIDs() {
        List<Long> ids = new ArrayList<>();
        MVActionsListView actions = view(R.id.lvwActions);
        if (actions.getItems() != null)
            for (MVAction action : actions.getItems())
                ids.add(action.actionID);
        return ids;
    }

    /** The feed's laid-out row of the item, once it is shown. */
    protected MVCellItem feedRow(long itemID) {
        MVCellItem[] row = new MVCellItem[1];
        waitFor(() -> (row[0] = findFeedRow(itemID)) != null);
        return row[0];
    }

    private MVCellItem findFeedRow(long itemID) {
        ListView list = list(feed());
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i) instanceof MVCellItem && ((MVCellItem) list.getChildAt(i)).getObject().itemID == itemID)
                return (MVCellItem) list.getChildAt(i);
        return null;
    }

    /** Types into the action bar's search field, as the user does after opening it. */
    protected void search(String text) {
        MenuItem item = menuItem(R.id.action_search);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(text, false);
        settle();
    }

    /** The laid-out rows of a list inside the given view. */
    protected static ListView list(View parent) {
        return parent.findViewById(R.id.lvwList);
    }

    protected static void tap(ListView list, View row) {
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        waitFor(() -> true);
    }

    /** Opens the tasks drawer with the action bar's home button. */
    protected void openTasks() {
        shadowOf(main).clickMenuItem(android.R.id.home);
        settle();
    }

    /** Opens the filters drawer with the action bar's filter button. */
    protected void openFilters() {
        shadowOf(main).clickMenuItem(R.id.menu_filter_mvgroups);
        settle();
    }

    /** An item of the action bar's menu as it is now. */
    protected MenuItem menuItem(int id) {
        Toolbar toolbar = view(android.support.v7.appcompat.R.id.action_bar);
        return toolbar.getMenu().findItem(id);
    }

    /** The tasks drawer's rows, by key; null when the drawer shows no such task. */
    protected MVTaskCell task(MVTaskKeyConstants key) {
        ListView list = list(view(R.id.vwPanelActions));
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row instanceof MVTaskCell && ((MVTaskCell) row).getObject().key == key)
                return (MVTaskCell) row;
        }
        return null;
    }

    /** The tasks drawer's headers and tasks as shown, by key. */
    @SuppressWarnings("unchecked")
    protected List<MVTaskKeyConstants> tasks() {
        List<MVTaskKeyConstants> keys = new ArrayList<>();
        ListView list = list(view(R.id.vwPanelActions));
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i) instanceof MVTaskCell || list.getChildAt(i) instanceof MVTasksCell)
                keys.add(((ObjectView<MVTask>) list.getChildAt(i)).getObject().key);
        return keys;
    }

    protected void tapTask(MVTaskKeyConstants key) {
        MVTaskCell cell = task(key);
        if (cell == null)
            fail("no task " + key + " in " + tasks());
        tap(list(view(R.id.vwPanelActions)), cell);
        settle();
    }

    /** The filters drawer's rows as shown: company rows as "[name]", filter rows by their text. */
    protected List<String> filters() {
        List<String> names = new ArrayList<>();
        ListView list = list(view(R.id.vwPanelFilters));
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row instanceof MVFiltersCell)
                names.add("[" + ((TextView) row.findViewById(R.id.lblName)).getText() + "]");
            else if (row instanceof MVFilterCell)
                names.add(((TextView) row.findViewById(R.id.lblText)).getText().toString());
        }
        return names;
    }

    /** The filters drawer's row with that text (see filters()). */
    protected View filterRow(String name) {
        ListView list = list(view(R.id.vwPanelFilters));
        int index = filters().indexOf(name);
        if (index < 0)
            fail("no filter " + name + " in " + filters());
        int seen = -1;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if ((row instanceof MVFiltersCell || row instanceof MVFilterCell) && ++seen == index)
                return row;
        }
        return null;
    }

    protected void tapFilter(String name) {
        tap(list(view(R.id.vwPanelFilters)), filterRow(name));
        settle();
    }

    /** The unread badge on a filters drawer row, or "" while hidden. */
    protected String filterBadge(String name) {
        TextView label = filterRow(name).findViewById(R.id.lblUnreadCount);
        return label.getVisibility() == View.VISIBLE ? label.getText().toString() : "";
    }

    protected static List<Long> ids(long... values) {
        List<Long> ids = new ArrayList<>();
        for (long value : values)
            ids.add(value);
        return ids;
    }

    protected static View child(View parent, int index) {
        return ((ViewGroup) parent).getChildAt(index);
    }
}
