/*
 * Pulls the current user's full data set from the server with a "getAllData" request and writes it
 * into the local database. go1 runs two earlier requests first, a unique-hash refresh and then a
 * templates sync. Each one re-enters go1 through the executor when it finishes, so the three
 * requests run in order and stop at the first non-OK status. onResponse compares the reply text
 * with a cached copy to set receivedNewData. onData then saves companies and their content inside
 * one database transaction and aborts it if any step throws.
 */
package com.pelnoro.mobileview.server;

import com.pelnoro.mobileview.MVEnabledFeedbackConstants;
import com.pelnoro.mobileview.objects.ApplicationEx;
import com.pelnoro.mobileview.objects.MVFrontRow;
import com.pelnoro.mobileview.objects.MVFrontTile;
import com.pelnoro.mobileview.objects.MVFrontZone;
import com.pelnoro.mobileview.sql.MVDatabase;
import com.pelnoro.mobileview.structure.MVAction;
import com.pelnoro.mobileview.structure.MVComment;
import com.pelnoro.mobileview.structure.MVCompany;
import com.pelnoro.mobileview.structure.MVCompanyTheme;
import com.pelnoro.mobileview.structure.MVFeedback;
import com.pelnoro.mobileview.structure.MVFile;
import com.pelnoro.mobileview.structure.MVGroup;
import com.pelnoro.mobileview.structure.MVItem;
import com.pelnoro.mobileview.structure.MVSchedule;
import com.pelnoro.shared.objects.CollectionsEx;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.JSONEx;
import com.pelnoro.shared.objects.JSONObjectEx;
import com.pelnoro.shared.objects.LongEx;
import com.pelnoro.shared.objects.ObjectEx;
import com.pelnoro.shared.objects.OnReadyListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

public class MVUserSync extends MVServerRequest<MVUserSync> {

    /**
     * Set by onResponse when the reply text differs from the cached copy; onData does nothing
     * while it is false.
     */
    public boolean receivedNewData;
    /**
     * Static, so one completed hash refresh lets every later MVUserSync instance skip it. It stays
     * true after a failed refresh, so the next sync tries again.
     */
    public static boolean isPendingHashRefresh = true;
    /**
     * IDs of companies the reply marks as locked. It stays null until the first locked company is
     * seen and is passed to the database as is, null included.
     */
    public Set<Long> locks;

    /**
     * Per instance, unlike the hash flag, so every new MVUserSync runs the templates sync once
     * before its own request.
     */
    public boolean isPendingPubSync = true;

    public long userID;
    public String uniqueHash;
    public long lastUpdate;

    /**
     * Captures the user and that user's stored last-update value at construction. A sync built
     * before the current user changes keeps the old user.
     */
    public MVUserSync() {
        userID = ApplicationEx.getInstance().getCurrentUserID();
        uniqueHash = ApplicationEx.getInstance().getUniqueHash();
        lastUpdate = MVDatabase.getInstance().getLastUpdateForUserID(userID);
    }

    @Override
    public void go1() {

        // A zero user ID ends the call at once, before any of the three requests are sent.
        if (userID == 0) {
            onReadyPending();
            return;
        }

        // First step: refresh the unique hash. go1 returns after starting it and resumes only from
        // the callback.
        if (isPendingHashRefresh) {

            MVUniqueHash request = new MVUniqueHash();
            request.OnBusyListenersOnUI.add(new OnReadyListener<MVUniqueHash>() {
                public void onReady(MVUniqueHash boundObject) {

                    // A failed refresh copies its status onto this sync and finishes it. The flag
                    // is left true and no template or data request is sent.
                    if (boundObject.status != MVServerStatusConstants.OK) {
                        status = boundObject.status;
                        onReadyPending();
                        return;
                    }

                    // The flag must be cleared before go1 runs again, or go1 would start another
                    // hash request and never get past this step.
                    isPendingHashRefresh = false;

                    // go1 is re-run as a new task on the executor rather than called inside the
                    // listener.
                    getExecutor().execute(new Runnable() {
                        public void run() {
                            go1();
                        }
                    });
                }
            });
            request.go();

            return;
        }

        // Second step: sync the published templates through MVUserTemplates, with the same failure
        // handling and re-entry as the hash step.
        if (isPendingPubSync) {

            MVUserTemplates request = new MVUserTemplates();
            request.OnBusyListenersOnUI.add(new OnReadyListener<MVUserTemplates>() {
                public void onReady(MVUserTemplates boundObject) {

                    if (boundObject.status != MVServerStatusConstants.OK) {
                        status = boundObject.status;
                        onReadyPending();
                        return;
                    }

                    isPendingPubSync = false;

                    getExecutor().execute(new Runnable() {
                        public void run() {
                            go1();
                        }
                    });
                }
            });
            request.go();

            return;
        }

        // Reached only when both earlier steps are done; the base class sends this object's own
        // request.
        super.go1();
    }

    @Override
    protected void onRequest(HashMap<String, Object> map) {
        super.onRequest(map);

        // lastUpdate is the value read from the database in the constructor.
        map.put("module", "getAllData");
        map.put("lastUpdate", lastUpdate);
    }

    @Override
    protected void onResponse(JSONObjectEx root) throws JSONException {

        // Reset on every reply so that a true value from an earlier reply on this object cannot
        // carry over.
        receivedNewData = false;

        // user.dat holds the normalized hash of the reply. It is rewritten only when it differs,
        // and it has no effect on receivedNewData.
        File timestampFile = ApplicationEx.getInstance().getFile("/cache/sync/user.dat");
        String newMD5 = getNormalizedMD5(root);

        if (!ObjectEx.equals(newMD5, FileEx.readString(timestampFile))) {
            FileEx.writeString(timestampFile, newMD5);
        }

        timestampFile = ApplicationEx.getInstance().getFile("/cache/sync/user.json");
        // Here newMD5 holds the whole response text. Any change to that text, even one the
        // normalized hash ignores, counts as new data. The text is kept only once the data has
        // been stored.
        newMD5 = root.toString();

        // Compares the raw text with the copy in user.json. A missing or different copy marks the
        // reply as new data.
        if (!ObjectEx.equals(newMD5, FileEx.readString(timestampFile))) {
            receivedNewData = true;
        }

        // receivedNewData has to be set before this call, because onData returns early without it.
        super.onResponse(root);

        if (receivedNewData) {
            // The raw text is written only after the base handling has returned without throwing.
            // A failed save therefore leaves the old copy, and the same reply counts as new next
            // time.
            FileEx.writeString(timestampFile, newMD5);
        }
    }

    @Override
    protected void onData(JSONObjectEx data) throws JSONException {

        // A non-OK status or an unchanged reply leaves the database untouched.
        if (status != MVServerStatusConstants.OK) {
            return;
        }

        if (!receivedNewData) {
            return;
        }

        // The company list is read before the transaction opens, so a missing key throws with
        // nothing to roll back.
        Collection<JSONObjectEx> jsonCompanies = data.getJSONObjects("companies");

        MVDatabase.getInstance().enterTransaction();

        try {
            // Collects the ID of every company in the reply, locked ones too, and is saved against
            // the user after the loop.
            Collection<Long> companyIDs = new ArrayList<Long>();

            for (JSONObjectEx jsonCompany : jsonCompanies) {

                // The stored front flag is read before this company is saved over it, so it can be
                // carried forward.
                boolean previousEnabledFront = MVDatabase.getInstance().isFrontEnabledForCompanyID(jsonCompany.getLong("id"));
                boolean hasFrontZones = jsonCompany.has("frontZones");

                MVCompany company = new MVCompany(jsonCompany);
                companyIDs.add(company.companyID);

                company.userID = userID;

                // For a locked company, or one whose reply has no "frontZones", the flag from the
                // reply is replaced by the stored one. Example: stored true, no "frontZones" in
                // the reply, so it stays true.
                if (company.locked || !hasFrontZones) {
                    company.enabledFront = previousEnabledFront;
                }

                // Only the value 1 enables publishing; 0 or any other number disables it.
                company.enabledPublish = jsonCompany.getInt("allowPublish") == 1;

                // Actions count as enabled only when the reply has an "actions" key, even if its
                // list is empty.
                company.enabledActions = false;

                if (jsonCompany.has("actions")) {

                    company.enabledActions = true;

                    Collection<Long> actionIDs = new ArrayList<Long>();

                    for (JSONObjectEx jsonAction : jsonCompany.getJSONObjects("actions")) {
                        MVAction action = new MVAction(jsonAction);
                        action.companyID = company.companyID;
                        MVDatabase.getInstance().saveAction(action);

                        actionIDs.add(action.actionID);
                    }

                    // The full list of action IDs for the company is saved after each action row.
                    MVDatabase.getInstance().saveActionIds(actionIDs, company.companyID);
                }

                if (jsonCompany.has("feedback")) {

                    // Comments are saved even for a feedback entry that fails isValid and is
                    // itself skipped.
                    for (JSONObjectEx jsonFeedback : jsonCompany.getJSONObject("feedback").getJSONObjects("entries")) {

                        MVFeedback feedback = new MVFeedback(jsonFeedback);
                        if (feedback.isValid()) {
                            MVDatabase.getInstance().saveFeedback(feedback);
                        }

                        if (jsonFeedback.has("comments")) {
                            for (JSONObjectEx jsonComment : jsonFeedback.getJSONObjects("comments")) {
                                MVComment comment = new MVComment(jsonComment);
                                comment.companyID = company.companyID;

                                MVDatabase.getInstance().saveComment(comment);
                            }
                        }
                    }

                    // Any "feedback" key enables comments by default. An "enabledFeedback"
                    // bitmask, when present, replaces this default in both branches.
                    company.enabledFeedback = EnumSet.of(MVEnabledFeedbackConstants.COMMENT);
                } else {
                    company.enabledFeedback = EnumSet.noneOf(MVEnabledFeedbackConstants.class);
                }

                if (jsonCompany.has("enabledFeedback")) {
                    company.enabledFeedback = MVEnabledFeedbackConstants.fromBitmask(jsonCompany.getLong("enabledFeedback"));
                }

                // The company is saved here and, when "frontZones" is present, again near the end
                // with a recomputed front flag.
                MVDatabase.getInstance().saveCompany(company);

                // A locked company is recorded and then skipped. Its front zones, theme, files,
                // groups and read markers keep their stored values.
                if (company.locked) {

                    if (locks == null) {
                        locks = new HashSet<Long>();
                    }

                    locks.add(company.companyID);

                    continue;
                }

                // The company's stored front row and zone ID lists are cleared whenever
                // "frontZones" is present. New zones are saved only while the company's front is
                // enabled, so a disabled front ends with no zone list.
                if (hasFrontZones) {

                    MVDatabase.getInstance().saveFrontRowIds(null, company.companyID);
                    MVDatabase.getInstance().saveFrontZoneIds(null, company.companyID);

                    if (company.enabledFront) {

                        Collection<JSONObjectEx> jsonFrontZones = jsonCompany.getJSONObjects("frontZones");
                        Collection<Long> zoneIDs = new ArrayList<Long>();

                        for (JSONObjectEx jsonFrontZone : jsonFrontZones) {

                            MVFrontZone frontZone = new MVFrontZone(jsonFrontZone);
                            frontZone.companyID = company.companyID;

                            MVDatabase.getInstance().saveFrontZone(frontZone);

                            zoneIDs.add(frontZone._id);
                        }

                        MVDatabase.getInstance().saveFrontZoneIds(zoneIDs, company.companyID);
                    }
                }

                // A company without a "theme" key still gets a theme row, built with the
                // no-argument constructor.
                MVCompanyTheme theme = new MVCompanyTheme();

                if (jsonCompany.has("theme")) {
                    JSONObjectEx jsonTheme = jsonCompany.getJSONObject("theme");
                    theme = new MVCompanyTheme(jsonTheme);
                }

                theme.companyID = company.companyID;

                MVDatabase.getInstance().saveCompanyTheme(theme);

                if (jsonCompany.has("additionalFiles")) {

                    Collection<JSONObjectEx> jsonFiles = jsonCompany.getJSONObjects("additionalFiles");
                    Collection<MVFile> files = new ArrayList<MVFile>();

                    for (JSONObjectEx jsonFile : jsonFiles) {
                        MVFile file = new MVFile(jsonFile);
                        file.companyID = company.companyID;

                        files.add(file);
                    }

                    MVDatabase.getInstance().saveCompanyAdditionalFiles(company, files);
                }

                // Becomes true once any tile is saved for this company, in any group.
                boolean hasFrontTiles = false;

                if (jsonCompany.has("playlistGroups")) {

                    Collection<JSONObjectEx> jsonGroups = jsonCompany.getJSONObjects("playlistGroups");
                    Collection<Long> groupIDs = new ArrayList<Long>();

                    for (JSONObjectEx jsonGroup : jsonGroups) {

                        MVGroup group = new MVGroup(jsonGroup);
                        group.companyID = company.companyID;

                        MVDatabase.getInstance().saveGroup(group);

                        groupIDs.add(group.groupID);

                        // The group's links are cleared before they are re-added. Each link is
                        // stored as parent then child, so a "parents" entry is added with this
                        // group as the child.
                        MVDatabase.getInstance().clearHierarchyForGroupID(group.groupID);

                        for (Long childGroupID : JSONEx.getLongArray(jsonGroup.getJSONObject("children").parent)) {
                            MVDatabase.getInstance().addChildToGroup(group.groupID, childGroupID, company.companyID);
                        }

                        for (Long parentGroupID : JSONEx.getLongArray(jsonGroup.getJSONObject("parents").parent)) {
                            MVDatabase.getInstance().addChildToGroup(parentGroupID, group.groupID, company.companyID);
                        }

                        Collection<JSONObjectEx> jsonItems = jsonGroup.getJSONObjects("playlistEntries");
                        Collection<Long> itemIDs = new ArrayList<Long>();

                        for (JSONObjectEx jsonItem : jsonItems) {

                            MVItem item = new MVItem(jsonItem);

                            // Items take their company from the group, which was set to this
                            // company above.
                            item.groupID = group.groupID;
                            item.companyID = group.companyID;

                            MVDatabase.getInstance().saveItem(item);

                            itemIDs.add(item.itemID);

                            if (jsonItem.has("additionalFiles")) {

                                Collection<JSONObjectEx> jsonFiles = jsonItem.getJSONObjects("additionalFiles");
                                Collection<MVFile> files = new ArrayList<MVFile>();

                                for (JSONObjectEx jsonFile : jsonFiles) {
                                    MVFile file = new MVFile(jsonFile);
                                    file.companyID = company.companyID;

                                    files.add(file);
                                }

                                MVDatabase.getInstance().saveItemAdditionalFiles(item, files);
                            }

                            if (jsonItem.has("schedules")) {

                                Collection<JSONObjectEx> jsonSchedules = jsonItem.getJSONObjects("schedules");
                                Collection<MVSchedule> schedules = new ArrayList<MVSchedule>();

                                for (JSONObjectEx jsonSchedule : jsonSchedules) {
                                    MVSchedule schedule = new MVSchedule(jsonSchedule);

                                    schedule.companyID = item.companyID;
                                    schedule.itemID = item.itemID;

                                    schedules.add(schedule);
                                }

                                // Existing schedules are cleared before the new set is saved, so
                                // the reply replaces them rather than adding to them. An item
                                // without a "schedules" key keeps its stored ones.
                                MVDatabase.getInstance().clearItemSchedules(item.itemID, item.companyID);
                                MVDatabase.getInstance().saveItemSchedules(item.itemID, schedules);
                            }
                        }

                        MVDatabase.getInstance().saveItemIds(itemIDs, group.groupID);

                        // Uses the same test as hasFrontZones. Rows and tiles are saved for every
                        // group whether or not the front is enabled.
                        if (jsonCompany.has("frontZones")) {

                            Collection<JSONObjectEx> jsonRows = jsonGroup.getJSONObjects("frontRows");
                            Collection<Long> rowIDs = new ArrayList<Long>();

                            for (JSONObjectEx jsonRow : jsonRows) {

                                MVFrontRow row = new MVFrontRow(jsonRow);

                                row.groupID = group.groupID;
                                row.companyID = company.companyID;

                                MVDatabase.getInstance().saveFrontRow(row);

                                rowIDs.add(row._id);

                                for (JSONObjectEx jsonTile : jsonRow.getJSONObjects("tiles")) {

                                    MVFrontTile tile = new MVFrontTile(jsonTile);

                                    tile.rowID = row._id;
                                    tile.companyID = company.companyID;

                                    // Only the first tile item is read; the tile is saved without
                                    // playlist links when there is none.
                                    JSONObjectEx jsonTileItem = CollectionsEx.getFirst(jsonTile.getJSONObjects("tileItems"));
                                    if (jsonTileItem != null) {

                                        // A display task's entry is saved as an active item and
                                        // linked as the tile's outer playlist; an open task's
                                        // entry below becomes the inner one. These entries are
                                        // saved without a group ID.
                                        if (jsonTileItem.has("displayTask")) {

                                            JSONObjectEx jsonDisplayTask = jsonTileItem.getJSONObject("displayTask");

                                            if (jsonDisplayTask.has("playlistEntryInfo")) {

                                                JSONObjectEx jsonEntry = jsonDisplayTask.getJSONObject("playlistEntryInfo");

                                                MVItem entry = new MVItem(jsonEntry);

                                                entry.companyID = group.companyID;
                                                entry.active = true;

                                                MVDatabase.getInstance().saveItem(entry);

                                                tile.outerPlayListID = entry.itemID;

                                                if (jsonEntry.has("additionalFiles")) {

                                                    Collection<JSONObjectEx> jsonFiles = jsonEntry.getJSONObjects("additionalFiles");
                                                    Collection<MVFile> files = new ArrayList<MVFile>();

                                                    for (JSONObjectEx jsonFile : jsonFiles) {
                                                        MVFile file = new MVFile(jsonFile);
                                                        file.companyID = company.companyID;

                                                        files.add(file);
                                                    }

                                                    MVDatabase.getInstance().saveItemAdditionalFiles(entry, files);
                                                }
                                            }
                                        }

                                        if (jsonTileItem.has("openTask")) {

                                            JSONObjectEx jsonOpenTask = jsonTileItem.getJSONObject("openTask");

                                            if (jsonOpenTask.has("playlistEntryInfo")) {

                                                JSONObjectEx jsonEntry = jsonOpenTask.getJSONObject("playlistEntryInfo");

                                                MVItem entry = new MVItem(jsonEntry);

                                                entry.companyID = group.companyID;
                                                entry.active = true;

                                                MVDatabase.getInstance().saveItem(entry);

                                                tile.innerPlayListID = entry.itemID;

                                                if (jsonEntry.has("additionalFiles")) {

                                                    Collection<JSONObjectEx> jsonFiles = jsonEntry.getJSONObjects("additionalFiles");
                                                    Collection<MVFile> files = new ArrayList<MVFile>();

                                                    for (JSONObjectEx jsonFile : jsonFiles) {
                                                        MVFile file = new MVFile(jsonFile);
                                                        file.companyID = company.companyID;

                                                        files.add(file);
                                                    }

                                                    MVDatabase.getInstance().saveItemAdditionalFiles(entry, files);
                                                }
                                            }
                                        }
                                    }

                                    MVDatabase.getInstance().saveFrontTile(tile);

                                    // Set only after saveFrontTile, so a row without tiles does
                                    // not count.
                                    hasFrontTiles = true;
                                }
                            }

                            MVDatabase.getInstance().saveFrontRowIds(rowIDs, group.groupID);
                        }
                    }

                    MVDatabase.getInstance().saveGroupIds(groupIDs, company.companyID);
                }

                if (hasFrontZones) {

                    // The front flag ends up reflecting whether any tile arrived and overrides the
                    // earlier value. Example: a company with "frontZones" and front enabled, but
                    // no group with tiles, is saved with its front disabled.
                    company.enabledFront = hasFrontTiles;

                    MVDatabase.getInstance().saveCompany(company);
                }

                // "readentries" maps feedback IDs, as string keys, to the last comment read in
                // each.
                if (jsonCompany.has("feedback") && jsonCompany.getJSONObject("feedback").has("readentries")) {

                    Map<String, Long> commentIDs = jsonCompany.getJSONObject("feedback").getMap("readentries");
                    for (String key : commentIDs.keySet()) {

                        long feedbackID = LongEx.valueOf(key);
                        long commentID = commentIDs.get(key);

                        MVDatabase.getInstance().saveLastReadCommentID(commentID, feedbackID, company.companyID);
                    }
                }
            }

            // The list includes locked companies, so their stored data is kept in the user's
            // company list.
            MVDatabase.getInstance().saveCompanyIds(companyIDs, userID);

            // The user's last-update value moves forward only when no company was locked. A sync
            // with locks leaves it unchanged, so the next request sends the older value again.
            if ((locks == null) || (locks.size() == 0)) {
                MVDatabase.getInstance().setUserLastUpdate(userID, timestamp);
            }

            MVDatabase.getInstance().savePreparedData();
            // Receives the locked set, or null when no company was locked.
            MVDatabase.getInstance().setCompanyLocks(locks);
            MVDatabase.getInstance().clearOfflineActions();
        } catch (JSONException | RuntimeException e) {
            // A failed reply leaves the stored data as it was.
            MVDatabase.getInstance().abortTransaction();
            throw e;
        }

        // Reached only when the try block completes, so the transaction is either closed here or
        // aborted above, never both.
        MVDatabase.getInstance().exitTransaction();

        // Runs only after the transaction has been closed.
        MVSyncActions.synchronize();
        ApplicationEx.getInstance().clearCache();
    }
}
