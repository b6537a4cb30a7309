/*
 * Builds a side panel listing the current user's companies by name, with the filters of one
 * expanded company inserted under its row. Tapping a company row toggles which company is expanded
 * and rebuilds the adapter. Tapping a filter row, or a company's show-all control, stores it in
 * _filter. If that filter belongs to another company it switches the application's current company
 * and reloads, then notifies the external listener and refreshes highlights in the visible rows.
 * _expandedCompanyID of 0 means the current company is expanded, and it becomes -1 when the open
 * company is tapped again.
 */
package com.pelnoro.mobileview.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.common.collect.Collections2;
import com.pelnoro.mobileview.R;
import com.pelnoro.mobileview.objects.ApplicationEx;
import com.pelnoro.mobileview.objects.MVFilter;
import com.pelnoro.mobileview.objects.MVFilterCompany;
import com.pelnoro.mobileview.objects.MVFilterDirect;
import com.pelnoro.mobileview.objects.MVFilterFollow;
import com.pelnoro.mobileview.objects.MVFilterGroup;
import com.pelnoro.mobileview.objects.MVMenuTheme;
import com.pelnoro.mobileview.sql.MVDatabase;
import com.pelnoro.mobileview.structure.MVCompany;
import com.pelnoro.mobileview.structure.MVGroup;
import com.pelnoro.shared.controls.FrameLayoutEx;
import com.pelnoro.shared.objects.IntegerEx;
import com.pelnoro.shared.objects.ObjectEx;
import com.pelnoro.shared.objects.ObjectsViewAdapter;
import com.pelnoro.shared.objects.StringEx;
import com.pelnoro.shared.objects.ViewEx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class MVPanelFilters extends FrameLayoutEx {
    protected List<Object> _filters;
    protected MVFilter _filter;
    protected long _expandedCompanyID;

    private ListView lvwList;
    private AdapterView.OnItemClickListener onItemClickListener;

    public MVPanelFilters(Context context) {
        super(context);
    }
    public MVPanelFilters(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public MVPanelFilters(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    protected void onInflate(Context context) {
        setContentView(R.layout.actions_view);

        lvwList = (ListView)findViewById(R.id.lvwList);

        lvwList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (view instanceof MVFiltersCell) {
                    long companyID = ((MVFiltersCell) view).getObject().getObject().companyID;
                    // Example: with company 5 expanded, tapping 5 sets -1 and collapses it, while
                    // tapping 7 sets 7.
                    if (getExpandedCompanyID() != companyID) _expandedCompanyID = companyID;
                    else _expandedCompanyID = -1;
                    reloadData();
                }
                else if (view instanceof MVFilterCell) {
                    _filter = ((MVFilterCell) view).getObject();
                    // A company switch rebuilds the list before the listener runs, so the listener
                    // sees the new current company.
                    if (ApplicationEx.getInstance().getCurrentCompanyID() != _filter.companyID) {
                        ApplicationEx.getInstance().setCurrentCompanyID(_filter.companyID);
                        reloadData();
                    }
                    if (onItemClickListener != null) onItemClickListener.onItemClick(parent, view, position, id);
                    // Done after the listener so the highlight reflects the final _filter without
                    // building a new adapter.
                    reloadSelected2();
                }
            }
        });

        lvwList.setDivider(new ColorDrawable(Color.TRANSPARENT));
        lvwList.setDividerHeight(0);

        reloadData();
    }

    private void reloadSelected2() {
        // This function reloads the selection in the displayed list, without reloading the entire adapter.

        for (View child: ViewEx.getChildren(lvwList))
            reloadSelected2(child);
    }
    private void reloadSelected2(View child) {
        if (child instanceof MVFiltersCell) {
            MVFiltersCell cell = (MVFiltersCell)child;
            // A cell is highlighted when its filter equals the stored selection.
            cell.setSelected2(ObjectEx.equals(cell.getObject(), _filter));
        }
        else if (child instanceof MVFilterCell) {
            MVFilterCell cell = (MVFilterCell) child;
            cell.setSelected2(ObjectEx.equals(cell.getObject(), _filter));
        }
    }

    public void reloadData() {
        if (isInEditMode())
            return;

        // Maps each filter class to the cell class the adapter creates for it: one cell type for
        // companies, another for all other filters.
        HashMap<Class<? extends MVFilter>, Class<? extends View>> bindViews = new HashMap<>();
        bindViews.put(MVFilterCompany.class, MVFiltersCell.class);
        bindViews.put(MVFilterGroup.class, MVFilterCell.class);
        bindViews.put(MVFilterFollow.class, MVFilterCell.class);
        bindViews.put(MVFilterDirect.class, MVFilterCell.class);

        // A fresh adapter is built on every reload from the current company and expansion state.
        lvwList.setAdapter(new Adapter(getAllItems(), bindViews));

        reloadCompanyTheme();
    }
    public void reloadCompanyTheme() {
        setBackgroundColor(MVMenuTheme.getCurrent().background);
    }

    private List<MVCompany> getAllCompanies() {
        // The returned list is sorted in place, case-insensitively by name.
        List<MVCompany> companies = MVDatabase.getInstance().getCompaniesForUserID(ApplicationEx.getInstance().getCurrentUserID());

        // Sort
        Collections.sort(companies, new Comparator<MVCompany>() {
            @Override
            public int compare(MVCompany a, MVCompany b) {
                return StringEx.compareIgnoreCase(a.name, b.name);
            }
        });

        return companies;
    }
    private long getExpandedCompanyID() {
        // 0 means no explicit choice, so it falls back to the application's current company.
        if (_expandedCompanyID != 0)
            return _expandedCompanyID;

        return ApplicationEx.getInstance().getCurrentCompanyID();
    }

    private List<MVFilter> getAllItems() {
        List<MVFilter> companies = new ArrayList<>();

        for (MVCompany company: getAllCompanies()) {
            companies.add(new MVFilterCompany(company));

            // Only the expanded company's filters are added, directly after its own row.
            if (getExpandedCompanyID() == company.companyID)
                companies.addAll(getAllFiltersForCompany(company));
        }

        return companies;
    }
    private List<MVFilter> getAllFiltersForCompany(MVCompany company) {
        List<MVFilter> items = new ArrayList<>();

        // Adds one follow filter, one direct filter built from the unnamed groups, and then one
        // filter per named group.
        items.add(new MVFilterFollow(company));

        items.add(new MVFilterDirect(Collections2.filter(company.getGroups(), MVGroup.filterByHasNoName), company));

        items.addAll(Collections2.transform(Collections2.filter(company.getGroups(),  MVGroup.filterByHasName), MVGroup.transformToFilter));

        Collections.sort(items, new Comparator<MVFilter>() {
            @Override
            public int compare(MVFilter a, MVFilter b) {
                // Orders by type: follow first, then direct, then groups.
                Map<Class<? extends MVFilter>, Integer> typePrecedence = new HashMap<>();
                typePrecedence.put(MVFilterFollow.class, 1);
                typePrecedence.put(MVFilterDirect.class, 2);
                typePrecedence.put(MVFilterGroup.class, 3);

                // Sort by type, then by name
                int cmp = IntegerEx.compare(typePrecedence.get(a.getClass()), typePrecedence.get(b.getClass()));
                if (cmp == 0) {
                    // Replacing the " > " separator with char 0 keeps each child right after its
                    // parent, e.g. "Sales", "Sales\0East", then "Sales-West", because char 0 sorts
                    // below '-'.
                    String aName = (a instanceof MVFilterGroup)? StringUtils.replace(((MVGroup)((MVFilterGroup) a).object).pathname, " > ", String.valueOf((char)0)): a.getName();
                    String bName = (b instanceof MVFilterGroup)? StringUtils.replace(((MVGroup)((MVFilterGroup) b).object).pathname, " > ", String.valueOf((char)0)): b.getName();
                    cmp = StringEx.compareIgnoreCase(aName, bName);
                }

                return cmp;
            }
        });

        return items;
    }

    // Cell adapter
    protected class Adapter extends ObjectsViewAdapter {
        public Adapter(List<?> objects, HashMap<Class<? extends MVFilter>, Class<? extends View>> bindViews) {
            super(objects, bindViews);
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            // Passes null instead of the recycled view, so every row is a newly created cell.
            final View ret = super.getView(position, null, parent);

            if (ret instanceof MVFiltersCell) {
                ((MVFiltersCell)ret).setOnClickShowAllListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The show-all control selects the company-level filter itself, following
                        // the same path as a filter-row tap.
                        _filter = ((MVFiltersCell)view).getObject();
                        if (ApplicationEx.getInstance().getCurrentCompanyID() != _filter.companyID) {
                            ApplicationEx.getInstance().setCurrentCompanyID(_filter.companyID);
                            reloadData();
                        }
                        // The position is passed as both position and id.
                        if (onItemClickListener != null) onItemClickListener.onItemClick(lvwList, ret, position, position);
                        reloadSelected2();
                    }
                });
            }
            // New cells get their highlight at creation, since reloadSelected2 only reaches rows
            // already on screen.
            reloadSelected2(ret);

            return ret;
        }
    }
}
