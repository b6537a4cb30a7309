/*
 * Shows one horizontal row of front-page tiles. reloadData throws away the old tiles and creates
 * an MVFrontTileView for each tile in the row, with equal widths and shared padding. onMeasure
 * keeps the given width and sets the height from the row's client aspect ratio. Tile clicks are
 * forwarded to clickListener, and the row counts as busy while any of its tiles is busy.
 */
package com.pelnoro.mobileview.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.pelnoro.mobileview.R;
import com.pelnoro.mobileview.objects.MVFrontRow;
import com.pelnoro.mobileview.objects.MVFrontTile;
import com.pelnoro.shared.objects.DisplayEx;
import com.pelnoro.shared.objects.ObjectView;
import com.pelnoro.shared.objects.OnBusyListener;
import com.pelnoro.shared.objects.OnBusyListeners;
import com.pelnoro.shared.objects.ViewEx;

import java.util.List;

public class MVFrontRowView extends ObjectView<MVFrontRow>
        implements View.OnClickListener,
					OnBusyListener<MVFrontTileView> {
    //region Properties

    protected LinearLayout vwTiles;
    protected View.OnClickListener clickListener;

	/**
	 * Created together with the view, so the list can add itself right after constructing the row.
	 */
	public OnBusyListeners<MVFrontRowView> OnBusyListeners = new OnBusyListeners<>(true);

    //endregion

    //region Constructors

	public MVFrontRowView(Context context) {
		super(context);
	}

	public MVFrontRowView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MVFrontRowView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onInflate(Context context) {
		setContentView(R.layout.front_row);

        vwTiles = (LinearLayout)findViewById(R.id.vwTiles);
	}

	@Override
    protected void reloadData() {
        // Each reload rebuilds every tile view from scratch.
        vwTiles.removeAllViews();

        List<MVFrontTile> tiles = object.getTiles();

        for (MVFrontTile tile : tiles) {
            MVFrontTileView tileView = new MVFrontTileView(vwTiles.getContext());
            // Width 0 with weight 1 splits the row width equally among the tiles.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            int padding = DisplayEx.convertDpToPx(MVFrontListView.FRONTPADDING);
            // The first tile gets padding on both sides and each later tile only on its right. For
            // n tiles that gives n + 1 gaps, matching getActualHeight: 3 tiles at 5 dp use 4 * 5 =
            // 20 dp.
            lp.setMargins(tiles.get(0) == tile ? padding : 0, 0, padding, 0);
            lp.gravity = Gravity.CENTER;
            // MVFrontTileView routes this listener through its click overlay and reports the tile
            // itself as the view.
            tileView.setOnClickListener(this);
            tileView.setLayoutParams(lp);
            tileView.setObject(tile);
			tileView.OnBusyListeners.add(this);
            vwTiles.addView(tileView);
        }
    }

    //endregion

    //region Methods

    public void setOnTileClickListener(View.OnClickListener l) {
        clickListener = l;
    }

    @Override
    public void onClick(View v) {
        if (clickListener != null) clickListener.onClick(v);
    }

	@Override
	public void onBusy(MVFrontTileView sender) {
		OnBusyListeners.onState(isBusy(), this);
	}

	@Override
	public void onReady(MVFrontTileView object) {
		OnBusyListeners.onState(isBusy(), this);
	}

	@Override
	public void onDispose(MVFrontTileView object) {
		
	}

	/**
	 * True as soon as any child tile reports busy; a row with no tiles is not busy.
	 */
	protected boolean isBusy() {
		for (MVFrontTileView view : ViewEx.getChildrenOfClass(vwTiles, MVFrontTileView.class)) {
			if (view.isBusy()) return true;
		}

		return false;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Only the height is replaced; the width from the normal measure pass is kept.
		int h = getActualHeight(getMeasuredWidth());
		setMeasuredDimension(getMeasuredWidth(), h);
	}

	/**
	 * Example: width 1080 px, 3 tiles, and 5 dp converting to 15 px gives 1080 - 4 * 15 = 1020.
	 * With a client width of 1000 the scale is 1.02, so a client height of 300 gives 306 + 15 =
	 * 321 px.
	 */
	public int getActualHeight(int width) {
		int count = object.getTiles().size();
		// Room for padding
		width = width - DisplayEx.convertDpToPx(MVFrontListView.FRONTPADDING) * (count + 1);
		float scale = (float)width / object.getClientWidth();
		int height = (int)(object.getClientHeight() * scale + DisplayEx.convertDpToPx(MVFrontListView.FRONTPADDING));

		return height;
	}

    //endregion
}
