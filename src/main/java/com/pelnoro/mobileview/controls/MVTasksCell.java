package com.pelnoro.mobileview.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.pelnoro.mobileview.R;
import com.pelnoro.mobileview.objects.MVMenuTheme;
import com.pelnoro.mobileview.objects.MVTask;
import com.pelnoro.shared.objects.ObjectView;

/**
 * Section title of the tasks panel (pages, admin, app). It cannot be selected.
 */
public class MVTasksCell extends ObjectView<MVTask> {

	protected TextView lblText;

	public MVTasksCell(Context context) { super(context); }
	public MVTasksCell(Context context, AttributeSet attrs) { super(context, attrs); }
	public MVTasksCell(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

	@Override
	protected void onInflate(Context context) {
		setContentView(R.layout.tasks_header);

		lblText = (TextView)findViewById(R.id.lblText);

		reloadData();
	}

	@Override
	protected void reloadData() {
		if (object == null) return;

		MVMenuTheme theme = MVMenuTheme.getCurrent();
		setBackgroundColor(theme.background);
		lblText.setTextColor(theme.listTitle);

		switch (object.key) {
			case HEADER_PAGES: lblText.setText(R.string.TaskHeaderPages); break;
			case HEADER_ADMIN: lblText.setText(R.string.TaskHeaderAdmin); break;
			case HEADER_APP: lblText.setText(R.string.TaskHeaderApp); break;
			default: lblText.setText(null); break;
		}
	}
}
