/*
 * Wraps MVDatabase with an in-memory read cache. Each overridden getter builds a key from its
 * arguments and asks the superclass only when that key is absent. It then stores the result and
 * returns the stored value. Any execInsert or execUpdate replaces the whole Data object, so every
 * cached answer is dropped after a write and computed again on the next read.
 */
package com.pelnoro.mobileview.sql;

import android.util.Pair;

import com.pelnoro.mobileview.MVEnabledFeedbackConstants;
import com.pelnoro.mobileview.structure.MVCompany;
import com.pelnoro.mobileview.structure.MVGroup;
import com.pelnoro.mobileview.structure.MVOfflineAction;
import com.pelnoro.mobileview.structure.MVOfflineActionKeyConstants;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Triple;

public class MVDatabaseCached extends MVDatabase {
    /**
     * Never reassigned; clear() swaps its data field rather than emptying the maps, so a Data
     * object a reader has already taken stays unchanged.
     */
    private Cache cache = new Cache();

    /**
     * Groups the per-query maps inside Data so that a single reference swap invalidates all of
     * them together.
     */
    public class Cache {
        public Data data = new Data();

        public void clear() {
            data = new Data();
        }

        public class Data {
            /**
             * Each key combines every argument of the matching getter, here (companyID,
             * attributeID, actionKey), so calls that differ in any one argument are cached apart.
             */
            public HashMap<Triple<Long, Long, MVOfflineActionKeyConstants>, MVOfflineAction> offlineActionForAttribute = new HashMap<Triple<Long, Long, MVOfflineActionKeyConstants>, MVOfflineAction>();
            public HashMap<Triple<Long, Long, Long>, Long> numberOfUnreadCommentsForItemID = new HashMap<Triple<Long, Long, Long>, Long>();
            public HashMap<Pair<Long, Long>, Long> numberOfUnreadItemsForGroupID = new HashMap<Pair<Long, Long>, Long>();
            public HashMap<Long, List<String>> recursiveGroupNamesForGroupID = new HashMap<Long, List<String>>();
            public HashMap<Pair<Long, Long>, Long> numberOfCommentsForItemID = new HashMap<Pair<Long, Long>, Long>();
            public HashMap<Long, Long> numberOfUnreadItemsForCompanyID = new HashMap<Long, Long>();
            public HashMap<Long, String> accentColorForCompanyID = new HashMap<Long, String>();
            public HashMap<Long, String> iconColorForCompanyID = new HashMap<Long, String>();
            public HashMap<Long, String> color1ForCompanyID = new HashMap<Long, String>();
            public HashMap<Long, MVCompany> getCompanyForID = new HashMap<Long, MVCompany>();
            public HashMap<Pair<Long, Long>, Boolean> isForceAccForImportanceID = new HashMap<Pair<Long, Long>, Boolean>();
            public HashMap<Long, List<MVGroup>> getGroupsForItemID = new HashMap<Long, List<MVGroup>>();
            public HashMap<Pair<Long, Long>, EnumSet<MVEnabledFeedbackConstants>> getEnabledFeedbackForItemID = new HashMap<Pair<Long, Long>, EnumSet<MVEnabledFeedbackConstants>>();
            public HashMap<Long, EnumSet<MVEnabledFeedbackConstants>> getEnabledFeedbackForCompanyID = new HashMap<Long, EnumSet<MVEnabledFeedbackConstants>>();
        }
    }

    @Override
    public MVOfflineAction getOfflineActionForAttribute(long companyID, long attributeID, MVOfflineActionKeyConstants actionKey) {
        Cache.Data data = cache.data;
        Triple<Long, Long, MVOfflineActionKeyConstants> key = Triple.of(companyID, attributeID, actionKey);
        // Uses containsKey rather than a null check on get, so a null result from the database is
        // cached too: a second call for an attribute with no offline action returns null without
        // querying again.
        if (!data.offlineActionForAttribute.containsKey(key)) {
            MVOfflineAction value = super.getOfflineActionForAttribute(companyID, attributeID, actionKey);
            data.offlineActionForAttribute.put(key, value);
        }
        return data.offlineActionForAttribute.get(key);
    }

    @Override
    public long getNumberOfCommentsForItemID(long companyID, long itemID) {
        Cache.Data data = cache.data;
        Pair<Long, Long> key = Pair.create(companyID, itemID);
        if (!data.numberOfCommentsForItemID.containsKey(key)) {
            long value = super.getNumberOfCommentsForItemID(companyID, itemID);
            data.numberOfCommentsForItemID.put(key, value);
        }
        // The maps are read from the Data taken above: a write on another thread may swap in a
        // fresh Data meanwhile, and its maps would not hold the value just stored.
        return data.numberOfCommentsForItemID.get(key);
    }

    @Override
    public long getNumberOfUnreadCommentsForItemID(long companyID, long itemID, long userID) {
        Cache.Data data = cache.data;
        // Unread counts depend on the user, so userID is part of the key: the same item read by
        // users 7 and 8 gets two entries.
        Triple<Long, Long, Long> key = Triple.of(companyID, itemID, userID);
        if (!data.numberOfUnreadCommentsForItemID.containsKey(key)) {
            long value = super.getNumberOfUnreadCommentsForItemID(companyID, itemID, userID);
            data.numberOfUnreadCommentsForItemID.put(key, value);
        }
        return data.numberOfUnreadCommentsForItemID.get(key);
    }

    @Override
    public long getNumberOfUnreadItemsForCompanyID(long companyID) {
        Cache.Data data = cache.data;
        // The long companyID is boxed to a Long key; equal IDs box to equal keys, so lookups match
        // by value.
        if (!data.numberOfUnreadItemsForCompanyID.containsKey(companyID)) {
            long value = super.getNumberOfUnreadItemsForCompanyID(companyID);
            data.numberOfUnreadItemsForCompanyID.put(companyID, value);
        }
        return data.numberOfUnreadItemsForCompanyID.get(companyID);
    }

    @Override
    public long getNumberOfUnreadItemsForGroupID(long companyID, long groupID) {
        Cache.Data data = cache.data;
        Pair<Long, Long> key = Pair.create(companyID, groupID);
        if (!data.numberOfUnreadItemsForGroupID.containsKey(key)) {
            long value = super.getNumberOfUnreadItemsForGroupID(companyID, groupID);
            data.numberOfUnreadItemsForGroupID.put(key, value);
        }
        return data.numberOfUnreadItemsForGroupID.get(key);
    }

    @Override
    protected void execInsert(String sql, Map<String, Object> values) {
        super.execInsert(sql, values);
        // If an insert runs while MVDatabase's constructor is still running, cache is still null,
        // because this class's field initializers run only after that constructor; the check lets
        // such a write go through.
        if (cache != null) {
            // Every insert drops every cached answer, not only those the new row touches, since
            // the SQL text is not inspected.
            cache.clear();
        }
    }

    @Override
    public void execUpdate(String sql, Map<String, Object> values) {
        // Same rule as in execInsert: any update, whatever table it hits, empties the whole cache.
        super.execUpdate(sql, values);
        if (cache != null) {
            cache.clear();
        }
    }

    @Override
    public EnumSet<MVEnabledFeedbackConstants> getEnabledFeedbackForItemID(long companyID, long itemID) {
        Cache.Data data = cache.data;
        Pair<Long, Long> key = Pair.create(companyID, itemID);
        if (!data.getEnabledFeedbackForItemID.containsKey(key)) {
            // The EnumSet from the superclass is stored and handed out as is, so every caller for
            // this key gets the same set object.
            EnumSet<MVEnabledFeedbackConstants> value = super.getEnabledFeedbackForItemID(companyID, itemID);
            data.getEnabledFeedbackForItemID.put(key, value);
        }
        return data.getEnabledFeedbackForItemID.get(key);
    }

    @Override
    public EnumSet<MVEnabledFeedbackConstants> getEnabledFeedbackForCompanyID(long companyID) {
        Cache.Data data = cache.data;
        if (!data.getEnabledFeedbackForCompanyID.containsKey(companyID)) {
            EnumSet<MVEnabledFeedbackConstants> value = super.getEnabledFeedbackForCompanyID(companyID);
            data.getEnabledFeedbackForCompanyID.put(companyID, value);
        }
        return data.getEnabledFeedbackForCompanyID.get(companyID);
    }

    @Override
    public List<MVGroup> getGroupsForItemID(long itemID) {
        Cache.Data data = cache.data;
        // Same cache-then-return pattern; the stored List is returned as is to each caller until
        // the next write.
        if (!data.getGroupsForItemID.containsKey(itemID)) {
            List<MVGroup> value = super.getGroupsForItemID(itemID);
            data.getGroupsForItemID.put(itemID, value);
        }
        return data.getGroupsForItemID.get(itemID);
    }

    @Override
    public MVCompany getCompanyForID(long companyID) {
        Cache.Data data = cache.data;
        // Example: getCompanyForID(5) queries once; later calls for 5 return the same MVCompany
        // object until an insert or update clears the cache.
        if (!data.getCompanyForID.containsKey(companyID)) {
            MVCompany value = super.getCompanyForID(companyID);
            data.getCompanyForID.put(companyID, value);
        }
        return data.getCompanyForID.get(companyID);
    }
}
