/*
 * Lays out a company's front page as vertical rows of tiles. reloadData builds an MVFrontSearcher
 * from the current company ID and filter, and starts it only when it differs from the running one.
 * When that searcher reports ready on the UI thread and is still current, onSearchResults adds one
 * MVFrontRowView per row. Rows pass tile clicks on to clickListener, and pass busy changes to
 * OnBusyListeners, whose registered listener shows or hides the progress bar.
 */
package com.pelnoro.mobileview.controls;

import android.content.Context;
import android.support.annotation.UiThread;
import android.util.AttributeSet;
import android.util.LongSparseArray;
import android.view.View;
import android.widget.LinearLayout;

import com.pelnoro.mobileview.R;
import com.pelnoro.mobileview.objects.MVFrontRow;
import com.pelnoro.mobileview.objects.MVFrontSearcher;
import com.pelnoro.mobileview.objects.MVSearcher;
import com.pelnoro.mobileview.structure.MVCompany;
import com.pelnoro.mobileview.structure.MVCompanyTheme;
import com.pelnoro.shared.objects.CollectionsEx;
import com.pelnoro.shared.objects.OnBusyListener;
import com.pelnoro.shared.objects.OnBusyListeners;
import com.pelnoro.shared.objects.OnReadyListener;
import com.pelnoro.shared.objects.ViewEx;

import java.util.List;

public class MVFrontListView extends MVListView<MVFrontRow>
								implements View.OnClickListener,
										   OnBusyListener<MVFrontRowView> {
    //region Properties

    public static final int FRONTPADDING = 5;

    protected View.OnClickListener clickListener;
	protected LinearLayout vwContainer;
	/**
	 * Busy listeners for this view, created in onInflate, so the field is null until the view has
	 * been inflated.
	 */
	public OnBusyListeners<MVFrontListView> OnBusyListeners;

	/**
	 * This always reports not busy, so every onState call from a row reports the ready state.
	 */
	public boolean isBusy() {
		return false;
	}

    //endregion

	//region Constructors

	public MVFrontListView(Context context) {
		super(context);
	}

	public MVFrontListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MVFrontListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
    public void onInflate(Context context) {
		setContentView(R.layout.front_list);

		vwContainer = (LinearLayout)findViewById(R.id.vwContainer);
		vwEmpty = findViewById(R.id.vwFrontEmpty);
		vwBusy = (MVProgressBar)findViewById(R.id.vwFrontBusy);

        // lvwList comes from the base class and may be absent from this layout, hence the null
        // check.
        if (lvwList != null) lvwList.setItemsCanFocus(true);

		OnBusyListeners = new OnBusyListeners<>(true);
		// The initial state is busy, set before the listener that toggles vwBusy is added.
		OnBusyListeners.onState(true, this);
		OnBusyListeners.add(new OnBusyListener<MVFrontListView>() {
			@Override public void onBusy(MVFrontListView object) {
				if (vwBusy != null) vwBusy.setVisibility(View.VISIBLE);
			}
			@Override public void onReady(MVFrontListView object) {
				if (vwBusy != null) vwBusy.setVisibility(View.GONE);
			}
			@Override public void onDispose(MVFrontListView object) { }
		});

		reloadData();
    }

	//endregion

    //region Methods

    @Override
    public void reloadTheme() {
        super.reloadTheme();

        setBackgroundColor(MVCompanyTheme.getCurrent().getFrontBackColor());
    }

	@Override
    public void reloadData() {
		super.reloadData();

		MVFrontSearcher newSearcher = new MVFrontSearcher();
		newSearcher.companyID   = MVCompany.getCurrentID();
        newSearcher.filter      = this.filter;

		// Check to see if a reload is required
		if (MVFrontSearcher.equals(_searcher, newSearcher)) return;

		// onLoadStart fires only when a new search actually starts, and is paired with onLoadEnd
		// in the ready callback.
		if (onMVListViewListener != null) onMVListViewListener.onLoadStart(this);

		// Reload
		_searcher = newSearcher;
		// The ready callback compares identities. If search B replaces a running search A, A's
		// callback sees _searcher == B and returns without touching the views.
		_searcher.OnBusyListenersOnUI.add(new OnReadyListener<MVSearcher>() {
			@UiThread
			@Override public void onReady(MVSearcher object) {
				// Check to see whether not old data
				if (_searcher != object) return;

                reloadTheme();

				vwContainer.removeAllViews();
				vwEmpty.setVisibility(View.GONE);

                if (onMVListViewListener != null) onMVListViewListener.onLoadEnd(MVFrontListView.this);

                onSearchResults((MVFrontSearcher)object);
			}
		});
		_searcher.go();
    }

    public void onSearchResults(MVFrontSearcher searcher) {
        // Returns without building rows when no context is available.
        if (getContext() == null) return;

        List<MVFrontRow> items = searcher.items;

		// Only the second check below decides the final visibility: the empty view shows whenever
		// CollectionsEx.getFirst returns null for the items.
		vwEmpty.setVisibility(items.size() == 0 ? View.VISIBLE : View.GONE);
		if (CollectionsEx.getFirst(items) == null) vwEmpty.setVisibility(View.VISIBLE);
		else vwEmpty.setVisibility(View.GONE);

        // The container is cleared here as well, because this public method can be called outside
        // the ready callback.
        vwContainer.removeAllViews();
        for (MVFrontRow row : items) {
            MVFrontRowView rowView = null;
            // With a cache, a row view is reused by row _id. Listeners are wired only when a view
            // is created, so a reused view is not registered twice.
            if (cache != null) rowView = cache.get(row._id);
            if (rowView == null) {
                rowView = new MVFrontRowView(vwContainer.getContext());
                rowView.setOnTileClickListener(this);
				rowView.OnBusyListeners.add(this);
                if (cache != null) cache.put(row._id, rowView);
            }

            // Both new and reused views get the current row, so their tiles reflect the latest
            // data.
            rowView.setObject(row);
            vwContainer.addView(rowView);
        }
    }


	private LongSparseArray<MVFrontRowView> cache;

	@Override
	public void reloadViews() {
		// Rows build their tiles again, which read their items again.
		for (MVFrontRowView view : ViewEx.getChildrenOfClass(vwContainer, MVFrontRowView.class)) {
			view.reloadData();
		}
	}


	@Override
	public void onClick(View v) {
		// v is the tile itself. The tile passes itself to the row, the row passes it on here, and
		// this forwards it to the outside listener.
		if (clickListener != null) clickListener.onClick(v);
	}

	public void setOnTileClickListener(View.OnClickListener l) {
		this.clickListener = l;
	}

	@Override
	public void onBusy(MVFrontRowView sender) {
		// The list's busy state is recomputed from isBusy on every row change.
		OnBusyListeners.onState(isBusy(), this);
	}

	@Override
	public void onReady(MVFrontRowView object) {
		OnBusyListeners.onState(isBusy(), this);
	}

	@Override
	public void onDispose(MVFrontRowView object) {

	}

    //endregion
}
