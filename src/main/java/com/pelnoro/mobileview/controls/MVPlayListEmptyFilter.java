/*
 * Shows the message for a filter that matched nothing, bound to a company. reloadData colors the
 * text with the first color of that company's theme, from MVCompanyTheme.getFor.
 */
package com.pelnoro.mobileview.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.pelnoro.mobileview.R;
import com.pelnoro.mobileview.structure.MVCompany;
import com.pelnoro.mobileview.structure.MVCompanyTheme;
import com.pelnoro.shared.objects.ObjectView;

public class MVPlayListEmptyFilter extends ObjectView<MVCompany> {

	protected TextView lblText;

	public MVPlayListEmptyFilter(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MVPlayListEmptyFilter(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MVPlayListEmptyFilter(Context context) {
		super(context);
	}

	@Override
	protected void onInflate(Context context) {
		this.setContentView(R.layout.feed_empty);

		this.lblText = (TextView) findViewById(R.id.lblText);
	}

	@Override
	protected void reloadData() {
		// The color follows whatever company getObject returns at call time, so a rebound company
		// needs another reloadData.
		MVCompanyTheme theme = MVCompanyTheme.getFor(this.getObject());
		lblText.setTextColor(theme.getColor1());
	}

}
