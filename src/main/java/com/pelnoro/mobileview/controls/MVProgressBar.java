package com.pelnoro.mobileview.controls;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.pelnoro.mobileview.structure.MVCompanyTheme;

/**
 * Spinner drawn in the current company's first colour. The colour is read again each time it is
 * shown, so it follows a change of company.
 */
public class MVProgressBar extends ProgressBar {

	public MVProgressBar(Context context) {
		super(context);
		reloadTheme();
	}

	public MVProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		reloadTheme();
	}

	public MVProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		reloadTheme();
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);

		if (visibility == VISIBLE)
			reloadTheme();
	}

	protected void reloadTheme() {
		if (isInEditMode() || getIndeterminateDrawable() == null)
			return;

		getIndeterminateDrawable().setColorFilter(MVCompanyTheme.getCurrent().getColor1(), PorterDuff.Mode.SRC_IN);
	}
}
