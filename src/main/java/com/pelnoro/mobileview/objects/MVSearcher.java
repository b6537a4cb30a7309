/*
 * Base for background search jobs over one company's list. It carries the filter, the database
 * revision current at construction, and result lists that subclasses fill. The hash and the static
 * equals use only company, revision and filter, so two searches match when they ask the same
 * question against the same revision.
 */
package com.pelnoro.mobileview.objects;

import com.pelnoro.mobileview.controls.MVListView;
import com.pelnoro.mobileview.sql.MVDatabase;
import com.pelnoro.mobileview.structure.MVGroup;
import com.pelnoro.shared.objects.Job;
import com.pelnoro.shared.objects.ObjectEx;

import java.util.List;

public abstract class MVSearcher<T> extends Job<MVSearcher> {
    public long companyID;

    /**
     * Captured once when the searcher is created, so a searcher built before a database change
     * does not equal one built after it.
     */
    public long databaseRevision = MVDatabase.getInstance().revision;
    public List<T> items;
    public List<T> allItems;
    public List<T> allUnreadItems;
    public MVListView.Filter filter;
    public List<MVGroup> groups;

    public MVSearcher() {

    }

    public MVSearcher(long companyID, MVListView.Filter filter) {
        this();
        this.filter = filter;
        this.companyID = companyID;
    }

    @Override
    public int hashCode() {
        return ObjectEx.hashCode(companyID) ^ 0x1d ^
                ObjectEx.hashCode(databaseRevision) ^
                ObjectEx.hashCode(filter);
    }

    public static boolean equals(MVSearcher a, MVSearcher b) {
        if (a == null && b == null)
            return true;
        if (a == null || b == null)
            return false;
        if (a.databaseRevision != b.databaseRevision)
            return false;
        if (!MVListView.Filter.equals(a.filter, b.filter))
            return false;
        if (a.companyID != b.companyID)
            return false;

        return true;
    }
}
