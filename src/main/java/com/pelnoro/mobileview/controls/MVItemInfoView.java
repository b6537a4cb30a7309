/*
 * Fills a header view for one MVItem: title, localized date, group chips, favourite and force-acc
 * icons, and a pie chart of views against recipients. onInflate inflates the layout and binds
 * every child view once. reloadData then copies the item's values into those views, using colours
 * from the item's company theme. Click and long-click listeners set on this view are ignored.
 */
package com.pelnoro.mobileview.controls;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnoro.mobileview.R;
import com.pelnoro.mobileview.structure.MVCompanyTheme;
import com.pelnoro.mobileview.structure.MVItem;
import com.pelnoro.shared.controls.PieChartView;
import com.pelnoro.shared.objects.DateEx;
import com.pelnoro.shared.objects.ObjectView;

public class MVItemInfoView extends ObjectView<MVItem> {
	protected TextView lblTitle;
	protected TextView lblDateTime;
	protected MVGroupsView vwGroups;
	protected ImageView imgForceAcc;
	protected ImageView imgFavourite; 
	protected PieChartView chartViews;
	protected LinearLayout vwViews;
	protected TextView lblViews;
	

	public MVItemInfoView(Context context) {
		super(context);
	}
	public MVItemInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public MVItemInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	@Override
	public void onInflate(Context context) {
		setContentView(R.layout.item_info);
		
		lblTitle = (TextView)findViewById(R.id.lblTitle);
		lblDateTime = (TextView)findViewById(R.id.lblDateTime);
		vwGroups = (MVGroupsView)findViewById(R.id.vwGroups);
		imgForceAcc = (ImageView)findViewById(R.id.imgForceAcc);
		imgFavourite = (ImageView)findViewById(R.id.imgFavourite);
		chartViews = (PieChartView)findViewById(R.id.chartViews);
		vwViews = (LinearLayout)findViewById(R.id.vwViews);
		lblViews = (TextView)findViewById(R.id.lblViews);
		
		chartViews.trackBorderColor = Color.GRAY;
	}
	
	@Override
	protected void reloadData() {
		// With no item or no company, nothing is updated and the views keep whatever they showed
		// before.
		if (object == null)
			return;
		
		if (object.getCompany() == null)
			return;

        MVCompanyTheme theme = MVCompanyTheme.getFor(object);

		// The chart row appears only when there are recipients, which also keeps the percentage
		// below from dividing by zero.
		if (object.numberOfRecipients > 0) {
            chartViews.tintBorderColor = theme.getColor1();
			// Alpha 76 of 255 gives a fill at about 30% opacity over the opaque border colour.
			chartViews.tintColor = ColorUtils.setAlphaComponent(theme.getColor1(), 76);
			// Float division avoids integer truncation to 0, e.g. 3 views of 8 recipients gives
			// 37.5, cast to 37.
			chartViews.setPercentage((int) ((float) object.numberOfViews / object.numberOfRecipients * 100));
			// The format string receives the view count first, then the recipient count.
			lblViews.setText(String.format(getString(R.string.ItemViews), object.numberOfViews, object.numberOfRecipients));
			vwViews.setVisibility(View.VISIBLE);
		}
		else {
			vwViews.setVisibility(View.GONE);
		}
		
		imgFavourite.setColorFilter(theme.getAccentColor());
		imgForceAcc.setColorFilter(theme.getAccentColor());

        lblTitle.setText(object.name);
		lblDateTime.setText(DateEx.dateToLocaleString(object.date));
		vwGroups.setObject(object);
		// INVISIBLE rather than GONE keeps the icon's space, so the layout does not shift between
		// items.
		imgFavourite.setVisibility(object.isFavourite() ? View.VISIBLE: View.INVISIBLE);
        imgForceAcc.setVisibility(object.isForceAcc() ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Empty override: listeners passed here are dropped, so the view never registers a click
	 * handler.
	 */
	@Override
	public void setOnClickListener(View.OnClickListener listener) {
		
	}
    @Override
    public void setOnLongClickListener(View.OnLongClickListener listener) {

    }
}
