package com.pelnoro.mobileview.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.pelnoro.mobileview.R;
import com.pelnoro.mobileview.cells.MVCellItem;
import com.pelnoro.mobileview.objects.ApplicationEx;
import com.pelnoro.mobileview.objects.MVFeedSearcher;
import com.pelnoro.mobileview.objects.MVSearcher;
import com.pelnoro.mobileview.structure.MVCompany;
import com.pelnoro.mobileview.structure.MVItem;
import com.pelnoro.shared.objects.CollectionsEx;
import com.pelnoro.shared.objects.OnReadyListener;
import com.pelnoro.shared.objects.ViewEx;

import java.util.List;

/**
 * The feed: the current company's items, loaded through an MVFeedSearcher and shown as MVCellItem
 * rows. A filtered feed has a header naming the filter. An empty feed shows MVPlayListEmpty, and a
 * filter that matches nothing shows MVPlayListEmptyFilter.
 */
public class MVPlayListView extends MVListView<MVItem> {
	protected MVPlayListHeader vwHeader;
	protected MVPlayListEmptyFilter vwEmptyFilter;

	public MVPlayListView(Context context) {
		super(context);
	}

	public MVPlayListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MVPlayListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	protected OnItemClickListener onItemClickListener;

	public void setOnItemClickListener(OnItemClickListener value) {
		this.onItemClickListener = value;
	}

	/**
	 * position is the item's index in getItems().
	 */
	public interface OnItemClickListener {
		void onItemClick(MVPlayListView sender, View view, int position, MVItem object);
		void onItemCommentClick(MVPlayListView sender, View view, int position, MVItem object);
	}

	@Override
	public int getUnreadCount() {
		return CollectionsEx.getFilterCount(getItems(), MVItem.filterByNotRead);
	}

	@Override
	protected void onInflate(Context context) {
		setContentView(R.layout.playlist_items);

		vwHeader = (MVPlayListHeader) findViewById(R.id.vwPlayListHeader);
		vwEmpty = findViewById(R.id.vwPlayListEmpty);
		vwEmptyFilter = (MVPlayListEmptyFilter) findViewById(R.id.vwPlayListEmptyFilter);

		final MVPlayListEmpty vwEmptyList = (MVPlayListEmpty) vwEmpty;
		// Reload syncs through the listener; the buttons stay busy until endRefreshing.
		vwEmptyList.setOnClickReloadListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (onMVListViewListener != null) {
					vwEmptyList.setBusy(true);
					onMVListViewListener.onRefresh(MVPlayListView.this);
				}
				else {
					reloadData();
				}
			}
		});
		vwEmptyList.setOnClickReadMoreListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (onMVListViewListener != null) {
					onMVListViewListener.onReadMore(MVPlayListView.this);
				}
			}
		});
	}

	@Override
	public void endRefreshing() {
		super.endRefreshing();

		((MVPlayListEmpty) vwEmpty).setBusy(false);
	}

	public void onSearchResults(MVFeedSearcher searcher) {
		// Results can arrive after the view has lost its context. In that case nothing is applied.
		if (getContext() == null) {
			return;
		}

		items = searcher.items;
		allItems = searcher.allItems;

		adapter = new Adapter(getContext(), items);
		lvwList.setAdapter(adapter);

		// The header names the filter, so it shows only when there is one.
		vwHeader.setObject(searcher);
		vwHeader.setVisibility(filter != null && filter.kind != FilterKindConstants.ALL ? View.VISIBLE : View.GONE);

		// Nothing in the feed at all, or nothing that passes the filter, or the list.
		boolean isFeedEmpty = allItems == null || allItems.isEmpty();
		boolean isFilterEmpty = !isFeedEmpty && adapter.getCount() == 0;

		if (isFeedEmpty) {
			((MVPlayListEmpty) vwEmpty).reloadData();
		}
		if (isFilterEmpty) {
			vwEmptyFilter.setObject(MVCompany.getCurrent());
		}

		vwEmpty.setVisibility(isFeedEmpty ? View.VISIBLE : View.GONE);
		vwEmptyFilter.setVisibility(isFilterEmpty ? View.VISIBLE : View.GONE);
		lvwList.setVisibility(adapter.getCount() == 0 ? View.GONE : View.VISIBLE);
	}

	@Override
	public void reloadData() {
		super.reloadData();

		MVFeedSearcher searcher = new MVFeedSearcher(ApplicationEx.getInstance().getCurrentCompanyID(), filter);

		// The same company, database revision and filter keep the current results.
		if (MVFeedSearcher.equals(_searcher, searcher))
			return;

		if (onMVListViewListener != null) {
			onMVListViewListener.onLoadStart(this);
		}

		_searcher = searcher;

		_searcher.OnBusyListenersOnUI.add(new OnReadyListener<MVSearcher>() {
			@Override
			public void onReady(MVSearcher searcher) {
				// Results from a searcher that has since been replaced are ignored.
				if (_searcher != searcher) {
					return;
				}

				if (onMVListViewListener != null) {
					onMVListViewListener.onLoadEnd(MVPlayListView.this);
				}

				onSearchResults((MVFeedSearcher) searcher);
			}
		});
		_searcher.go();
	}

	@Override
	public void reloadViews() {
		// Rows read their item's read, feedback and comment state again.
		for (View view : ViewEx.getChildren(lvwList)) {
			((MVCellItem) view).reloadData();
		}
	}

	private class Adapter extends ArrayAdapter<MVItem> {
		public Adapter(Context context, List<MVItem> objects) {
			// The layout id is never inflated, because getView always supplies an MVCellItem.
			super(context, android.R.layout.simple_list_item_1, objects);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final MVItem item = getItem(position);

			MVCellItem cell = (MVCellItem) convertView;
			if (cell == null) {
				cell = new MVCellItem(getContext());
			}
			cell.setObject(item);

			cell.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if (onItemClickListener != null) {
						onItemClickListener.onItemClick(MVPlayListView.this, view, position, item);
					}
				}
			});
			cell.setOnCommentClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if (onItemClickListener != null) {
						onItemClickListener.onItemCommentClick(MVPlayListView.this, view, position, item);
					}
				}
			});
			// A thumb changes the counts the tabs show.
			OnClickListener onThumbClickListener = new OnClickListener() {
				@Override
				public void onClick(View view) {
					if (onMVListViewListener != null) {
						onMVListViewListener.onChanged(MVPlayListView.this);
					}
				}
			};
			cell.setOnThumbUpClickListener(onThumbClickListener);
			cell.setOnThumbDownClickListener(onThumbClickListener);

			return cell;
		}
	}
}
