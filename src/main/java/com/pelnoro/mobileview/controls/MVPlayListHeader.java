/*
 * Shows a header above a playlist that names the bound searcher's active filter, with a matching
 * grey-tinted icon. reloadData picks the text and icon by filter kind: follow, direct, or a group
 * whose name is looked up for the current company.
 */
package com.pelnoro.mobileview.controls;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnoro.mobileview.R;
import com.pelnoro.mobileview.objects.ApplicationEx;
import com.pelnoro.mobileview.objects.MVSearcher;
import com.pelnoro.mobileview.sql.MVDatabase;
import com.pelnoro.mobileview.structure.MVGroup;
import com.pelnoro.shared.objects.ObjectView;

public class MVPlayListHeader extends ObjectView<MVSearcher> {

	protected TextView lblText;
	protected ImageView imgIcon;

	public MVPlayListHeader(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Disabled in each constructor, so the header row takes no clicks.
		this.setEnabled(false);
	}

	public MVPlayListHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setEnabled(false);
	}

	public MVPlayListHeader(Context context) {
		super(context);
		this.setEnabled(false);
	}

	@Override
	protected void onInflate(Context context) {
		this.setContentView(R.layout.playlist_header);

		lblText = (TextView) findViewById(R.id.lblText);
		imgIcon = (ImageView) findViewById(R.id.imgIcon);

		imgIcon.setColorFilter(Color.parseColor("#9E9E9E"));
		// Fills the views now if an object is already bound; before binding, the null check in
		// reloadData makes this call do nothing.
		reloadData();
	}

	@Override
	public void reloadData() {
		if (object == null)
			return;

		if (object.filter != null && object.filter.kind == MVListView.FilterKindConstants.FOLLOWING) {
			lblText.setText(R.string.FilterFollow);
			imgIcon.setImageResource(R.drawable.follow);
		} else if (object.filter != null && object.filter.kind == MVListView.FilterKindConstants.DIRECT) {
			lblText.setText(R.string.FilterDirect);
			imgIcon.setImageResource(R.drawable.mobile);
		} else if (object.filter != null && object.filter.kind == MVListView.FilterKindConstants.GROUP) {
			// If the group ID is unknown for the current company, the label is cleared instead of
			// keeping earlier text.
			MVGroup group = MVDatabase.getInstance().getGroupForID(object.filter.group, ApplicationEx.getInstance().getCurrentCompanyID());
			lblText.setText((group != null) ? group.name : null);
			imgIcon.setImageResource(R.drawable.group);
		} else {
			// A null filter or any other kind clears both the text and the icon.
			lblText.setText(null);
			imgIcon.setImageBitmap(null);
		}
	}

}
