/*
 * Lists the actions of the current company and starts a search whenever reloadData is called with
 * a company or filter that differs from the running search. Results arrive through the searcher's
 * UI listener, and only the latest searcher's results are shown: they replace the items, rebuild
 * the adapter and switch between the list and the empty view. Owners hear of loading through
 * onLoadStart and onLoadEnd, and of taps through their own OnItemClickListener.
 */
package com.pelnoro.mobileview.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.pelnoro.mobileview.R;
import com.pelnoro.mobileview.cells.MVActionCell;
import com.pelnoro.mobileview.objects.ApplicationEx;
import com.pelnoro.mobileview.objects.MVActionsSearcher;
import com.pelnoro.mobileview.objects.MVSearcher;
import com.pelnoro.mobileview.structure.MVAction;
import com.pelnoro.mobileview.structure.MVCompany;
import com.pelnoro.shared.objects.CollectionsEx;
import com.pelnoro.shared.objects.OnReadyListener;
import com.pelnoro.shared.objects.ViewEx;

import java.util.List;

public class MVActionsListView extends MVListView<MVAction> {
	public MVActionsListView(Context context) {
		super(context);
	}

	public MVActionsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MVActionsListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	protected OnItemClickListener onItemClickListener;

	public void setOnItemClickListener(OnItemClickListener value) {
		this.onItemClickListener = value;
	}

	public interface OnItemClickListener {
		void onItemClick(MVActionsListView listView, View view, int position, MVAction action);
	}

	@Override
	public int getUnreadCount() {
		// Counts the loaded actions that pass MVAction.filterByNotFinished, so finished actions do
		// not add to the unread count.
		return CollectionsEx.getFilterCount(getItems(), MVAction.filterByNotFinished);
	}

	@Override
	protected void onInflate(Context context) {
		setContentView(R.layout.playlist_actions);

		vwEmpty = findViewById(R.id.vwActionsEmpty);

		lvwList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				MVAction action = (MVAction) parent.getItemAtPosition(position);

				if (onItemClickListener != null) {
					onItemClickListener.onItemClick(MVActionsListView.this, view, position, action);
				}
			}
		});
	}

	/**
	 * Takes both the shown items and the unfiltered allItems from the searcher. With zero results
	 * the empty view, set to the current company, is shown and the list hidden; otherwise the
	 * reverse.
	 */
	public void onSearchResults(MVActionsSearcher searcher) {
		if (getContext() == null) {
			return;
		}

		items = searcher.items;
		allItems = searcher.allItems;

		adapter = new Adapter(getContext(), items);

		lvwList.setAdapter(adapter);
		((MVActionsEmptyView) vwEmpty).setObject(MVCompany.getCurrent());

		vwEmpty.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
		lvwList.setVisibility(adapter.getCount() == 0 ? View.GONE : View.VISIBLE);
	}

	@Override
	public void reloadData() {
		super.reloadData();

		MVActionsSearcher searcher = new MVActionsSearcher();
		searcher.companyID = ApplicationEx.getInstance().getCurrentCompanyID();
		searcher.filter = filter;

		// A search for the same company and filter as the current one is not restarted, so
		// repeated reloads keep the list as it is.
		if(MVActionsSearcher.equals(_searcher, searcher))
			return;

		// Sent only when a new search starts, so each onLoadStart gets its onLoadEnd.
		if (onMVListViewListener != null) {
			onMVListViewListener.onLoadStart(this);
		}

		// The old rows are removed while the new search runs.
		lvwList.setAdapter(null);
		_searcher = searcher;

		_searcher.OnBusyListenersOnUI.add(new OnReadyListener<MVSearcher>() {
			@Override
			public void onReady(MVSearcher searcher) {
				// Results from a searcher that has since been replaced are dropped.
				if (_searcher != searcher) {
					return;
				}

				if (onMVListViewListener != null) {
					onMVListViewListener.onLoadEnd(MVActionsListView.this);
				}

				onSearchResults((MVActionsSearcher) searcher);
			}
		});
		_searcher.go();
	}

	@Override
	public void reloadViews() {
		// Refreshes the visible cells in place without a new search; every child of the list is
		// taken to be an MVActionCell.
		for (View view : ViewEx.getChildren(lvwList)) {
			((MVActionCell) view).reloadData();
		}
	}

	private class Adapter extends ArrayAdapter<MVAction> {
		public Adapter(Context context, List<MVAction> objects) {
			super(context, android.R.layout.simple_list_item_1, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MVAction action = getItem(position);

			MVActionCell cell = (MVActionCell) convertView;
			if (cell == null) {
				cell = new MVActionCell(getContext(), null);
			}
			cell.setObject(action);

			return cell;
		}
	}
}
