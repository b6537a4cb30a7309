/*
 * Loads a company's groups and actions from MVDatabase and sorts the actions. From them it derives
 * the unfinished subset and the subset matching the filter query, then signals completion through
 * onReadyPending. It also records in databaseRevision the database revision current when the read
 * started.
 */
package com.pelnoro.mobileview.objects;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.pelnoro.mobileview.controls.MVListView;
import com.pelnoro.mobileview.sql.MVDatabase;
import com.pelnoro.mobileview.structure.MVAction;

import java.util.ArrayList;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;

public class MVActionsSearcher extends MVSearcher<MVAction> {

    public MVActionsSearcher() {
        super();
    }

    public MVActionsSearcher(long companyID, MVListView.Filter filter) {
        super(companyID, filter);
    }

    @Override
    protected void go1() {
        databaseRevision = MVDatabase.getInstance().revision;

        groups = MVDatabase.getInstance().getGroupsForCompanyID(companyID);

        allItems = MVDatabase.getInstance().getActionsForCompanyID(companyID);
        Collections.sort(allItems, MVAction.comparator);
        allUnreadItems = new ArrayList<>(Collections2.filter(allItems, MVAction.filterByNotFinished));
        items = new ArrayList<>(Collections2.filter(allItems, this.<MVAction>getPredicate()));

        Collections.sort(items, MVAction.comparator);

        onReadyPending();
    }

    /**
     * With no filter every action passes. With a filter, an empty query also passes everything;
     * otherwise action.queryMatch decides.
     */
    private Predicate<MVAction> getPredicate() {
         if (this.filter == null)
             return new Predicate<MVAction>() {
                 @Override
                 public boolean apply(MVAction input) {
                     return true;
                 }
             };

        return new Predicate<MVAction>() {
            @Override
            public boolean apply(MVAction action) {
                return StringUtils.isEmpty(filter.query) || action.queryMatch(filter.query);
            }
        };
    }

}
