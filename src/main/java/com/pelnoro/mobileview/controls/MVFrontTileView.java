/*
 * Draws one front-page tile. It looks up the tile's item in the local database by playlist and
 * company and shows the item's thumbnail. Unless the item is a static quick note, it also places a
 * live viewer under it with scrolling, zoom and busy display turned off. The tile's busy state
 * follows that viewer, and 1000 ms after the viewer reports ready the thumbnail is hidden.
 * onMeasure sizes the tile from the shorter display side and the row's client width.
 */
package com.pelnoro.mobileview.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pelnoro.mobileview.R;
import com.pelnoro.mobileview.objects.ApplicationEx;
import com.pelnoro.mobileview.objects.MVFrontRow;
import com.pelnoro.mobileview.objects.MVFrontTile;
import com.pelnoro.mobileview.objects.MVQuickNoteFile;
import com.pelnoro.mobileview.sql.MVDatabase;
import com.pelnoro.mobileview.structure.MVFile;
import com.pelnoro.mobileview.structure.MVItem;
import com.pelnoro.mobileview.structure.MVItemTypeConstants;
import com.pelnoro.shared.objects.DisplayEx;
import com.pelnoro.shared.objects.ObjectEx;
import com.pelnoro.shared.objects.ObjectView;
import com.pelnoro.shared.objects.OnBusyListener;
import com.pelnoro.shared.objects.OnBusyListeners;
import com.pelnoro.shared.objects.ViewEx;

public class MVFrontTileView extends ObjectView<MVFrontTile>
    								implements OnBusyListener<MVViewerBase> {
    //region Properties

    protected ImageViewEx   imgImage;
    protected FrameLayout   vwContainer;
    protected FrameLayout	vwClick;

	/**
	 * The item last shown; reloadData skips all work when the looked-up item equals it.
	 */
	protected MVItem _currentItem;

	public OnBusyListeners<MVFrontTileView> OnBusyListeners = new OnBusyListeners<>(true);

    //endregion

    //region Constructors

	public MVFrontTileView(Context context) {
		super(context);
	}

	public MVFrontTileView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MVFrontTileView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
    protected void onInflate(Context context) {
		setContentView(R.layout.front_tile);

        imgImage    = (ImageViewEx)findViewById(R.id.imgImage);
		vwContainer = (FrameLayout)findViewById(R.id.vwContainer);
        vwClick		= (FrameLayout)findViewById(R.id.vwClick);

        imgImage.setAlpha(0.99f);
	}

	@Override
	public void setOnClickListener(final OnClickListener l) {
		// The listener is attached to the vwClick overlay and receives the tile, not the overlay,
		// as its view.
		vwClick.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				l.onClick(MVFrontTileView.this);
			}
		});
	}

	@Override
    protected void reloadData() {
        MVDatabase db = MVDatabase.getInstance();
        MVItem item = db.getItemForID(object.outerPlayListID, object.companyID);

        // When no item is found, whatever the tile already shows stays in place.
        if (item == null) return;
		// No need to update
		if (ObjectEx.equals(_currentItem, item)) return;

		_currentItem = item;

		MVFile thumb = _currentItem.getThumbnail();
		imgImage.setAsyncImage(thumb);
		// The thumbnail view is hidden when the item has no thumbnail.
		imgImage.setVisibility(thumb != null ? View.VISIBLE : View.GONE);
        // Raised above its siblings, so the thumbnail covers the area while the viewer loads.
        imgImage.bringToFront();

		// The old viewer is removed before the early return below, so a static note never keeps a
		// stale viewer.
		vwContainer.removeAllViews();
		// A static quick note shows only the thumbnail, with no live viewer.
		if (item.type == MVItemTypeConstants.IPPAPP && MVQuickNoteFile.isStaticContent(item)) return;

        MVViewerBase viewer = MVViewerBase.getViewForItem(vwContainer.getContext(), _currentItem);
        if (viewer != null) {
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            lp.setMargins(0, 0, 0, 0);
            viewer.setLayoutParams(lp);
			// The tile follows the viewer's busy changes, which drive its own OnBusyListeners.
			viewer.OnBusyListeners.add(this);
			viewer.setSupportScroll(false);
			viewer.setSupportZoom(false);
			viewer.setSupportBusy(false);
			viewer.setScaleType(ImageView.ScaleType.CENTER);

            vwContainer.addView(viewer);
        }
	}

	@Override
	public void onBusy(MVViewerBase sender) {
		OnBusyListeners.onState(isBusy(), this);
	}

	@Override
	public void onReady(MVViewerBase sender) {
		// Runs on the UI thread 1000 ms after the viewer reports ready; only then is the thumbnail
		// hidden and the busy state recomputed.
		ApplicationEx.runOnUIThread(new Runnable() {
			@Override
			@SuppressWarnings("unchecked")
			public void run() {
				OnBusyListeners.onState(isBusy(), MVFrontTileView.this);
				imgImage.setVisibility(View.GONE);
			}
		}, 1000);
	}

	@Override
	public void onDispose(MVViewerBase object) {

	}

	/**
	 * Busy while any viewer in the container is busy; an empty container counts as not busy.
	 */
	public boolean isBusy() {
		for (MVViewerBase view : ViewEx.getChildrenOfClass(vwContainer, MVViewerBase.class)) {
			if (view.isBusy()) return true;
		}

		return false;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	
		MVFrontRow row = getObject().getRow();
		int count = row.getTiles().size();
		// The measure specs are ignored: the shorter display side is used, so a 1080 by 1920
		// display gives 1080.
		int width = Math.min(DisplayEx.getDefaultDisplaySize().w, DisplayEx.getDefaultDisplaySize().h);
		// Room for padding
		width = width - DisplayEx.convertDpToPx(MVFrontListView.FRONTPADDING) * (count + 1);
		float scale = (float)width / row.getClientWidth();
		// Example: with 3 tiles and 15 px padding, 1080 - 60 = 1020. A client width of 1000 gives
		// scale 1.02, so a 400 by 300 tile measures 408 by 306.
		int height = (int)(object.height * scale);
		width = (int)(object.width * scale);

		super.setMeasuredDimension(width, height);
	}

    //endregion
}
