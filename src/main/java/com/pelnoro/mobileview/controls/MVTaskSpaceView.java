package com.pelnoro.mobileview.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.pelnoro.mobileview.R;
import com.pelnoro.mobileview.objects.MVMenuTheme;
import com.pelnoro.mobileview.objects.MVTask;
import com.pelnoro.shared.objects.ObjectView;

/**
 * Divider between two sections of the tasks panel.
 */
public class MVTaskSpaceView extends ObjectView<MVTask> {

	protected View vwDivider;

	public MVTaskSpaceView(Context context) { super(context); }
	public MVTaskSpaceView(Context context, AttributeSet attrs) { super(context, attrs); }
	public MVTaskSpaceView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

	@Override
	protected void onInflate(Context context) {
		setContentView(R.layout.tasks_space);

		vwDivider = findViewById(R.id.vwDivider);
	}

	@Override
	protected void reloadData() {
		MVMenuTheme theme = MVMenuTheme.getCurrent();
		setBackgroundColor(theme.background);
		vwDivider.setBackgroundColor(theme.listDivider);
	}
}
