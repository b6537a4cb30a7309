package com.pelnoro.mobileview.controls;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.pelnoro.mobileview.structure.MVItem;
import com.pelnoro.shared.controls.FrameLayoutEx;
import com.pelnoro.shared.objects.ViewPagerEx;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Pages through a list of items, one viewer (MVViewerBase.getViewForItem) per page. Only the
 * viewer of the current page is open, and paging stops while that viewer is zoomed.
 */
public class MVPlayerView extends FrameLayoutEx {
	protected ViewPagerEx vwPager;
	protected List<MVItem> object;
	protected ViewPager.OnPageChangeListener onPageChangeListener;
	/**
	 * The viewers the pager holds, by position.
	 */
	protected SparseArray<MVViewerBase> views = new SparseArray<>();
	/**
	 * Viewers that have been opened at least once.
	 */
	protected Set<MVViewerBase> openedViews = new HashSet<>();
	/**
	 * IDs of items the user marked unread here, which leaving the player must not mark read.
	 */
	protected Set<Long> ignoredItemIDs = new HashSet<>();

	public MVPlayerView(Context context) {
		super(context);
	}

	public MVPlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Runs inside the constructor, before the field initialisers, so it sets up only the pager.
	 */
	@Override
	protected void onInflate(Context context) {
		vwPager = new ViewPagerEx(context);
		addView(vwPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		vwPager.setIsPagingEnabled(new ViewPagerEx.IsPagingEnabledCallback() {
			@Override
			public boolean isPagingEnabled() {
				MVViewerBase view = getCurrentView();
				return view == null || !view.isZoomed();
			}
		});

		vwPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// The viewers switch before the listener reads the new page.
				reloadOpen();

				if (onPageChangeListener != null)
					onPageChangeListener.onPageSelected(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				if (onPageChangeListener != null)
					onPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				if (onPageChangeListener != null)
					onPageChangeListener.onPageScrollStateChanged(state);
			}
		});
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.onPageChangeListener = listener;
	}

	public void setObject(List<MVItem> items) {
		this.object = items;

		vwPager.setAdapter(new Adapter());
	}

	public void setEdgeGlowColor(int color) {
		ViewPagerEx.setEdgeGlowColor(vwPager, color);
	}

	public int getNumberOfPages() {
		return object != null ? object.size() : 0;
	}

	public int getCurrentPage() {
		return vwPager.getCurrentItem();
	}

	public void setCurrentPage(int page) {
		vwPager.setCurrentItem(page, false);
	}

	/**
	 * Null while there are no items.
	 */
	public MVItem getCurrentItem() {
		if (getNumberOfPages() == 0)
			return null;

		return object.get(getCurrentPage());
	}

	/**
	 * Null until the pager has built the current page.
	 */
	public MVViewerBase getCurrentView() {
		return views.get(getCurrentPage());
	}

	/**
	 * Flips the current item between read and unread. An item made unread here stays unread when
	 * the player is left.
	 */
	public void toggleUnread() {
		MVItem item = getCurrentItem();
		if (item == null)
			return;

		item.setRead(!item.isRead());

		if (item.isRead())
			ignoredItemIDs.remove(item.itemID);
		else
			ignoredItemIDs.add(item.itemID);
	}

	public boolean isUnreadPlaylistItemIgnored(MVItem item) {
		return item != null && ignoredItemIDs.contains(item.itemID);
	}

	/**
	 * Opens the viewer of the current page and closes all others.
	 */
	protected void reloadOpen() {
		int current = getCurrentPage();

		for (int i = 0; i < views.size(); i++) {
			MVViewerBase view = views.valueAt(i);
			if (views.keyAt(i) != current && view.isOpen())
				view.onClose();
		}

		MVViewerBase view = views.get(current);
		if (view != null && !view.isOpen()) {
			view.onOpen();

			if (openedViews.add(view))
				view.onFirstOpen();
		}
	}

	private class Adapter extends PagerAdapter {
		@Override
		public int getCount() {
			return getNumberOfPages();
		}

		@Override
		public boolean isViewFromObject(View view, Object o) {
			return view == o;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			MVViewerBase view = MVViewerBase.getViewForItem(getContext(), object.get(position));
			// getViewForItem gives null only when a viewer cannot be built.
			if (view == null) {
				view = new MVViewerUnsupported(getContext());
				view.setObject(object.get(position));
			}

			container.addView(view);
			views.put(position, view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object o) {
			MVViewerBase view = (MVViewerBase) o;
			if (view.isOpen())
				view.onClose();

			container.removeView(view);
			openedViews.remove(view);
			if (views.get(position) == view)
				views.remove(position);
		}

		/**
		 * Pages are built after the current page is chosen, so the viewer is opened once they
		 * exist.
		 */
		@Override
		public void finishUpdate(ViewGroup container) {
			super.finishUpdate(container);

			reloadOpen();
		}
	}
}
