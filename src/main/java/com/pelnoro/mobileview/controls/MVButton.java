/*
 * A button that can stand in for a busy state: setBusy(true) hides it and shows a progress bar
 * found among its parent's views, and setBusy(false) does the reverse.
 */
package com.pelnoro.mobileview.controls;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import com.pelnoro.shared.objects.ViewEx;

public class MVButton extends AppCompatButton {

	public MVButton(Context context) {
		super(context);
		onInflate(context);
	}

	public MVButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		onInflate(context);
	}

	public MVButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		onInflate(context);
	}

	protected void onInflate(Context context) {
	}

	private ProgressBar progressBar;

	/**
	 * The progress bar is looked up in the parent on first use and cached; while none is found,
	 * the search runs again on each call.
	 */
	public ProgressBar getProgressBar() {
		if (progressBar == null) {
			progressBar = (ProgressBar) ViewEx.findViewByClass(getParent(), ProgressBar.class);
		}

		return progressBar;
	}

	public void setBusy(boolean value) {
		setVisibility(value ? View.GONE : View.VISIBLE);
		if (getProgressBar() != null) {
			getProgressBar().setVisibility(value ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public boolean isOpaque() {
		// Opaque only as far as its background is, so views behind transparent edges are drawn.
		return super.isOpaque();
	}
}
