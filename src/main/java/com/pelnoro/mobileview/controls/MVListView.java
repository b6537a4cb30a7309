/*
 * Provides an abstract base for list screens. It holds the full and displayed item lists, an
 * optional searcher, an adapter, the current Filter and pull-to-refresh wiring. Subclasses
 * implement onInflate, which each constructor calls, and normally call setContentView with a
 * layout that must contain vwRefresh and may contain lvwList or vwScroll. setFilter and
 * setFilterQuery replace the filter and call reloadData, which in this class only reapplies theme
 * colours. Refresh gestures go to the OnMVListViewListener, which is then responsible for calling
 * endRefreshing.
 */
package com.pelnoro.mobileview.controls;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import com.pelnoro.mobileview.R;
import com.pelnoro.mobileview.objects.ApplicationEx;
import com.pelnoro.mobileview.objects.MVSearcher;
import com.pelnoro.mobileview.structure.MVCompanyTheme;
import com.pelnoro.mobileview.structure.MVGroup;
import com.pelnoro.shared.controls.ListViewEx;
import com.pelnoro.shared.objects.ObjectEx;
import com.pelnoro.shared.objects.SimpleOnScrollListener;
import com.pelnoro.shared.objects.StringEx;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public abstract class MVListView<T> extends FrameLayout {
	protected List<T> allItems;
	protected List<T> items;
	protected ListView lvwList;
	protected ScrollView vwScroll;
	protected SwipeRefreshLayout vwRefresh;
	protected MVProgressBar vwBusy;
	protected View vwEmpty;
	
	protected MVSearcher<T> _searcher;
	
	protected BaseAdapter adapter;
	/**
	 * Initialised before the constructor bodies run, so onInflate can already read it.
	 */
	protected Filter filter = new Filter(FilterKindConstants.ALL);
	
	

	public MVListView(Context context) {
		super(context);
		// onInflate runs inside the superclass constructor, before any subclass field
		// initialisers; a subclass field with an initialiser would overwrite whatever onInflate
		// stored in it.
		onInflate(context);
	}
	public MVListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		onInflate(context);
	}
	public MVListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		onInflate(context);
	}
	
	public interface OnMVListViewListener {
        void onReadMore(MVListView sender);
        void onRefresh(MVListView sender);
        void onChanged(MVListView sender);
        void onLoadStart(MVListView sender);
        void onLoadEnd(MVListView sender);
	}
	
	abstract protected void onInflate(Context context);

    public List<T> getItems() {
        return items;
    }
	
	public boolean isSearching() {
		// True only while a searcher exists and reports itself busy.
		return _searcher != null && _searcher.isBusy;
	}
	
	public void endRefreshing() {
		if (vwRefresh != null)
			this.vwRefresh.setRefreshing(false);
	}
	
	public static class Filter {
		public FilterKindConstants kind = FilterKindConstants.ALL;
		public String query = null;
		public long group = 0;
		public List<Long> groups;
		
		public Filter(FilterKindConstants kind) {
			this.kind = kind;
		}
		/**
		 * Keeps kind, group and groups from the previous filter and replaces only the query; the
		 * groups list reference is shared, not copied. A null source leaves the ALL defaults.
		 */
		public Filter(Filter filter, String query) {
			this.query = query;
			
			if (filter != null) {
				this.kind = filter.kind;
				this.group = filter.group;
				this.groups = filter.groups;
			}
		}
		public Filter(String query) {
			this.kind = FilterKindConstants.ALL;
			this.query = query;
		}
		/**
		 * Stores the group's own ID plus the IDs of its whole subtree in groups.
		 */
		public Filter(MVGroup group) {
			this.kind = FilterKindConstants.GROUP;
			this.group = group.groupID;
			this.groups = group.getRecursiveGroupIDs();
		}
		
		/**
		 * Empty filters are treated as null first, so an ALL filter with no query equals null, and
		 * two such filters are equal.
		 */
		public static boolean equals(Filter a, Filter b) {
			if (a != null && a.isEmpty())
				a = null;
			
			if (b != null && b.isEmpty())
				b = null;
			
			if (a == null && b == null)
				return true;
			if ((a == null) != (b == null))
				return false;
			
			return a.equals(b);
		}
		@SuppressWarnings("unchecked")
		@Override
		public int hashCode() {
			// Combines kind, query and group by XOR; groups is left out, matching equals, which
			// also ignores it.
			return ObjectEx.hashCode(kind) ^ 29 ^ ObjectEx.hashCode(query) ^ ObjectEx.hashCode(this.group);
		}
		@SuppressWarnings("unchecked")
		@Override
		public boolean equals(Object o) {
			// Compares only kind, group and query.
			Filter filter2 = (Filter)o;
			
			if (kind != filter2.kind)
				return false;
			if (group != filter2.group)
				return false;
			if (!StringEx.equals(query, filter2.query))
				return false;
			
			return true;
		}
		
		public boolean isEmpty() {
			// A filter counts as empty only when its kind is ALL and its query is null or "".
			if (this.kind != FilterKindConstants.ALL)
				return false;
			
			if (this.kind == FilterKindConstants.GROUP && this.group != 0)
				return false;
			
			if (!StringUtils.isEmpty(query))
				return false;
			
			return true;
		}
	}
	
	public static enum FilterKindConstants {
		ALL, GROUP, DIRECT, FOLLOWING, FAVOURITE,;
	}
	
	public void setFilter(Filter filter) {
		this.filter = filter;
		
		// Each filter change reloads immediately.
		reloadData();
	}
	public void setFilterQuery(String query) {
		setFilter(new Filter(this.filter, query));
	}
	public void setOnMVListViewListener(OnMVListViewListener onMVListViewListener) {
	    this.onMVListViewListener = onMVListViewListener;
	}
	
	protected void setContentView(int layoutResID) {
		// Inflates the layout attached to this frame, then looks up the optional list and scroll
		// views; vwRefresh is dereferenced unconditionally further down.
		LayoutInflater.from(getContext()).inflate(layoutResID, this, true);
		
		lvwList = (ListView)findViewById(R.id.lvwList);
		vwScroll = (ScrollView)findViewById(R.id.vwScroll);
		vwRefresh = (SwipeRefreshLayout)findViewById(R.id.vwRefresh);
		
		if (lvwList != null)
			lvwList.setOnScrollListener(new SimpleOnScrollListener() {
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					if (lvwList == null) return;
					if (view.getChildCount() == 0) return;
					
					// While a refresh is running the enabled state is left alone; otherwise
					// swipe-to-refresh is enabled only when row 0 is visible with its top exactly
					// at 0.
					if (vwRefresh.isRefreshing());
					else
						vwRefresh.setEnabled(firstVisibleItem == 0 && view.getChildAt(firstVisibleItem).getTop() == 0);
				}
			});
		if (vwScroll != null)
			vwScroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
				public void onScrollChanged() {
					int y = vwScroll.getScrollY();

					if (vwRefresh == null) return;
					if (vwRefresh.isRefreshing());
					else 
						vwRefresh.setEnabled(y <= 0);
				}
			});

		vwRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Without a listener the spinner is stopped at once, so it never stays spinning.
				if (onMVListViewListener != null) {
					onMVListViewListener.onRefresh(MVListView.this);
				}
				else {
					endRefreshing();
				}
			}
		});
	}
	
	public void reloadViews() {
		
	}
	
	protected String getString(int resID) {
		// Resolves strings through the application instance rather than this view's context.
		return ApplicationEx.getInstance().getString(resID);
	}
	
	public void reloadTheme() {
		MVCompanyTheme theme = MVCompanyTheme.getCurrent();

		ListViewEx.setEdgeGlowColor(lvwList, theme.getColor1());
		if (vwRefresh != null)
			vwRefresh.setColorSchemeColors(theme.getColor1());
	}
	
	public void reloadData() {
		reloadTheme();
	}
	
	// Members
	protected OnMVListViewListener onMVListViewListener;
	
	public int getUnreadCount() {
		// Base lists report no unread items.
		return 0;
	}
}
