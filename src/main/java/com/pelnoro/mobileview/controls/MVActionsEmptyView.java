/*
 * Draws the placeholder that the actions list shows when it has no rows, inflating the
 * actions_empty layout and coloring its text with the first color of the theme for the company set
 * on it.
 */
package com.pelnoro.mobileview.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.pelnoro.mobileview.R;
import com.pelnoro.mobileview.structure.MVCompany;
import com.pelnoro.mobileview.structure.MVCompanyTheme;
import com.pelnoro.shared.objects.ObjectView;

public class MVActionsEmptyView extends ObjectView<MVCompany>
{
	protected TextView lblText;
	
	public MVActionsEmptyView(Context context)
	{
		super(context);
	}
	
	public MVActionsEmptyView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public MVActionsEmptyView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void onInflate(Context context)
	{
		setContentView(R.layout.actions_empty);

		this.lblText = findViewById(R.id.lblText);
	}

	@Override
	protected void reloadData()
	{
		// The theme is looked up on each reload, so setting a different company recolors the text.
		MVCompanyTheme theme = MVCompanyTheme.getFor(getObject());
		this.lblText.setTextColor(theme.getColor1());
	}
}
