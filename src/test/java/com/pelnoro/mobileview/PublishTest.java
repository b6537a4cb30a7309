/*
 * Drives publishing against the server set up by MainScreenBase, through a group list, a template
 * list for the chosen group, and a player that shows a web page. The helpers read row names
 * through the list adapter and tap rows by name. They then build the next screen from the intent
 * the tapping screen started for a result, so each screen sees the extras its caller sent. Results
 * travel back up the chain only when a test hands them over with receiveResult. Further tests
 * cover a sync reply with unreadable template groups, the top level's templates and the theme of a
 * publishing group.
 */
package com.pelnoro.mobileview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnoro.mobileview.activities.ActivityPublishGroups;
import com.pelnoro.mobileview.activities.ActivityPublishPlayer;
import com.pelnoro.mobileview.activities.ActivityPublishTemplates;
import com.pelnoro.mobileview.objects.ApplicationEx;
import com.pelnoro.mobileview.objects.MVTaskKeyConstants;
import com.pelnoro.mobileview.server.MVUserSync;
import com.pelnoro.mobileview.sql.MVDatabase;
import com.pelnoro.mobileview.structure.MVCompanyTheme;
import com.pelnoro.mobileview.structure.MVItem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PublishTest extends MainScreenBase {
    /**
     * Builds each row through the adapter with no recycled view and reads its name label, so the
     * names come back in the order the list shows them.
     */
    private static List<String> names(Activity activity) {
        ListView list = activity.findViewById(R.id.lvwList);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.lblName)).getText().toString());
        return names;
    }

    private static void tap(Activity activity, String name) {
        ListView list = activity.findViewById(R.id.lvwList);
        // The position is looked up by name on each tap, because the list's rows change as the
        // user steps into and out of groups.
        int i = names(activity).indexOf(name);
        // The row's position is passed as both the position and the id of the click.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    /** Taps the row and opens the screen it starts. */
    private static <T extends Activity> T open(Activity activity, String name, Class<T> type) {
        tap(activity, name);
        // The next screen is started for a result, so it is taken from the for-result queue, and
        // the class check fails if the tap opened a different screen.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Built from that intent so that the new screen gets the extras the tapping screen put
        // into it.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static WebView page(ActivityPublishPlayer player) {
        // The page's web view is the control view inside the player's webView container.
        return player.findViewById(R.id.webView).findViewById(R.id.control);
    }

    private ActivityPublishGroups groups() {
        // Logs in, syncs and makes company 1 current, all before the groups screen reads its
        // groups.
        loginAndSync("anna@example.com", "anna1234");
        ApplicationEx.getInstance().setCurrentCompanyID(1);
        return Robolectric.buildActivity(ActivityPublishGroups.class).setup().get();
    }

    @Test
    public void publishingFromGroupThroughTemplateToPageAndDone() throws Exception {
        openMain("anna@example.com", "anna1234", 1);
        view(R.id.vwTabFeed).performClick();
        openTasks();
        tapTask(MVTaskKeyConstants.PUBLISH);
        // The publish task starts the groups screen for a result, and the same intent is later
        // handed back to main as the request of that result.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityPublishGroups groups = Robolectric.buildActivity(ActivityPublishGroups.class, request).setup().get();
        // News has subgroups, so tapping it steps into the group instead of opening templates.
        tap(groups, "News");
        ActivityPublishTemplates templates = open(groups, "Sales", ActivityPublishTemplates.class);
        assertEquals(List.of("Quick note", "Sales flash"), names(templates));
        ActivityPublishPlayer player = open(templates, "Sales flash", ActivityPublishPlayer.class);
        String url = shadowOf(page(player)).getLastLoadedUrl();
        // The page URL carries the company, group and template as query parameters: Sales is group
        // 11 and Sales flash is template 6.
        assertTrue(url, url.startsWith(server.getUrl() + "/publish?tpl=6&cid=1&mvPlaylistGroupID=11&templateID=6&"));

        // The page's Publish: its post to the server, then its call into the app.
        String query = url.substring(url.indexOf('?') + 1);
        // A JSON status of 0 in the reply counts as success.
        assertTrue(WebPages.post(server.getUrl() + "/publish", query + "&title=Record+week&text=Thanks+all").contains("\"status\":0"));
        // onDone is the page's call into the app, ending the publishing step.
        assertTrue(WebPages.call(page(player), "onDone", ""));
        // Its sync starts a second later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The player finishes only once that sync has ended.
        waitFor(player::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
        // The sync after done brought the new item.
        long published = 0;
        // Finds the new item by its title among company 1's stored items; a value of 0 means it
        // was not found.
        for (MVItem item : MVDatabase.getInstance().getItemsForCompanyID(1))
            if (item.name.equals("Record week"))
                published = item.itemID;
        assertTrue(published > 0);

        // Done closes the chain.
        shadowOf(templates).receiveResult(shadowOf(groups).peekNextStartedActivity(), Activity.RESULT_OK, null);
        assertTrue(templates.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(templates).getResultCode());
        shadowOf(groups).receiveResult(new Intent(groups, ActivityPublishTemplates.class), Activity.RESULT_OK, null);
        assertTrue(groups.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(groups).getResultCode());

        // The main screen's feed is reloaded: the new note's row, its thumbnail loaded.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
        View row = feedRow(published);
        // A row shows either its read view or its unread view, so the thumbnail is taken from
        // whichever one is visible.
        ImageView thumbnail = row.findViewById(row.findViewById(R.id.vwReadItem).getVisibility() == View.VISIBLE ? R.id.imgReadThumbnail : R.id.imgUnreadThumbnail);
        waitFor(() -> ((BitmapDrawable) thumbnail.getDrawable()).getBitmap() != null);
        String shown = shadowOf(((BitmapDrawable) thumbnail.getDrawable()).getBitmap()).getDescription();
        // The bitmap's Robolectric description names what was loaded, which here contains the
        // item's id followed by "-thumbnail".
        assertTrue(shown, shown.contains("-" + published + "-thumbnail"));
    }

    @Test
    public void groupTreeClimbsBackAndTemplatesFollowTheGroup() {
        ActivityPublishGroups groups = groups();
        // Top level; the unnamed direct group is not offered.
        assertEquals(List.of("News", "Staff"), names(groups));
        tap(groups, "News");
        assertEquals(List.of("Everyone in News", "Sales"), names(groups));
        // The group itself, though it has subgroups; Sales flash may be used in Sales only.
        ActivityPublishTemplates templates = open(groups, "Everyone in News", ActivityPublishTemplates.class);
        // The chosen group's own id, 10 for News, reaches the templates screen as the "groupid"
        // extra.
        assertEquals(10, templates.getIntent().getLongExtra("groupid", 0));
        assertEquals(List.of("Quick note"), names(templates));
        // Back inside a group climbs one level up and keeps the screen open; at the top level,
        // back finishes the screen.
        groups.onBackPressed();
        assertFalse(groups.isFinishing());
        assertEquals(List.of("News", "Staff"), names(groups));
        groups.onBackPressed();
        assertTrue(groups.isFinishing());
    }

    @Test
    public void leavingThePublishPageKeepsTheTemplates() throws Exception {
        // Staff has no subgroups, so tapping it opens the templates directly.
        ActivityPublishTemplates templates = open(groups(), "Staff", ActivityPublishTemplates.class);
        ActivityPublishPlayer player = open(templates, "Quick note", ActivityPublishPlayer.class);
        // Quick note loads from its own path, and group 13 is Staff.
        assertTrue(shadowOf(page(player)).getLastLoadedUrl().startsWith(server.getUrl() + "/common/public/ippapps/quicknote.php?cid=1&mvPlaylistGroupID=13&templateID=5&"));
        // Back goes to the page, which answers with onLeave.
        player.onBackPressed();
        // Back is forwarded to the page as a javascript: URL that calls onBackPressed, and the
        // player stays open until the page answers.
        assertEquals("javascript:onBackPressed()", shadowOf(page(player)).getLastLoadedUrl());
        assertFalse(player.isFinishing());
        // The page's onLeave ends the player with a canceled result.
        assertTrue(WebPages.call(page(player), "onLeave", ""));
        assertTrue(player.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(player).getResultCode());
        // A canceled result leaves the templates screen open, so another template can still be
        // chosen.
        shadowOf(templates).receiveResult(shadowOf(templates).peekNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertFalse(templates.isFinishing());
    }

    /** A template whose groups can't be read ends the sync, and the database stays usable. */
    @Test
    public void anUnreadableTemplateGroupEndsTheSyncAndLeavesTheDatabaseUsable() throws Exception {
        loginAndSync("anna@example.com", "anna1234");
        // The template's groups are given as "10,x", and the entry that is not a number is what
        // the sync cannot read.
        assertUnreadableReplyLeavesDatabaseFree(new MVUserSync(), "{\"companies\":"
                + "[{\"id\":1,\"companyID\":1,\"name\":\"Northwind Media\",\"templates\":[{\"id\":5,\"name\":\"Quick note\",\"xres\":1920,"
                + "\"yres\":1080,\"revision\":1,\"rendering\":0,\"thumbURL\":\"\",\"editURL\":\"\",\"groups\":\"10,x\"}]}]}");
    }

    /** The top level, which is no stored group, lists the templates no group is kept to. */
    @Test
    public void theTopLevelListsTheTemplatesOfNoGroup() {
        groups();
        // No groupid extra is given, so the screen lists the templates at the top level.
        Intent intent = new Intent(ApplicationEx.getInstance(), ActivityPublishTemplates.class).putExtra("companyid", 1L);
        assertEquals(List.of("Quick note"), names(Robolectric.buildActivity(ActivityPublishTemplates.class, intent).setup().get()));
    }

    /** A publishing group, given as any object, has its company's theme. */
    @Test
    public void aPublishingGroupHasItsCompanysTheme() {
        groups();
        // Declared as Object so that the call resolves to getFor's object-taking form rather than
        // the one given the company id.
        Object group = MVDatabase.getInstance().getPubGroupForID(10, 1);
        assertEquals(MVCompanyTheme.getFor(1).getColor1(), MVCompanyTheme.getFor(group).getColor1());
    }
}
