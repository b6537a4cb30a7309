package com.pelnoro.mobileview.controls;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnoro.mobileview.R;
import com.pelnoro.mobileview.objects.MVMenuTheme;
import com.pelnoro.mobileview.objects.MVTask;
import com.pelnoro.mobileview.objects.MVTaskKeyConstants;
import com.pelnoro.shared.objects.ObjectView;

/**
 * Menu row of the tasks panel: icon and label of one task key. selected2 marks the page shown, as
 * in MVFilterCell.
 */
public class MVTaskCell extends ObjectView<MVTask> {
	//region Properties

	protected View vwBorder;
	protected ImageView imgIcon;
	protected TextView lblText;

	protected boolean selected2;
	public void setSelected2(boolean selected2) {
		if (this.selected2 == selected2) return;
		this.selected2 = selected2;

		reloadSelected2();
	}
	public boolean isSelected2() { return selected2; }

	//endregion

	//region Constructors

	public MVTaskCell(Context context) { super(context); }
	public MVTaskCell(Context context, AttributeSet attrs) { super(context, attrs); }
	public MVTaskCell(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

	@Override
	protected void onInflate(Context context) {
		setContentView(R.layout.tasks_cell);

		vwBorder = findViewById(R.id.vwBorder);
		imgIcon = (ImageView)findViewById(R.id.imgIcon);
		lblText = (TextView)findViewById(R.id.lblText);

		reloadData();
	}

	//endregion

	//region Methods

	protected MVMenuTheme getMVTheme() { return MVMenuTheme.getCurrent(); }

	@Override
	protected void reloadData() {
		if (object == null) return;

		vwBorder.setBackgroundColor(getMVTheme().accentColor);
		lblText.setText(getTextForKey(object.key));
		imgIcon.setImageResource(getIconForKey(object.key));

		// Also sets the colours, which depend on the selection.
		reloadSelected2();
	}

	protected void reloadSelected2() {
		MVMenuTheme theme = getMVTheme();

		if (isSelected2()) {
			lblText.setTypeface(null, Typeface.BOLD);
			lblText.setTextColor(theme.textSelected);
			vwBorder.setVisibility(View.VISIBLE);
			setBackgroundColor(theme.backgroundSelected);
		} else {
			lblText.setTypeface(null, Typeface.NORMAL);
			lblText.setTextColor(theme.textUnselected);
			vwBorder.setVisibility(View.INVISIBLE);
			setBackgroundColor(theme.background);
		}
	}

	protected static int getTextForKey(MVTaskKeyConstants key) {
		switch (key) {
			case FRONT: return R.string.TaskFront;
			case FEED: return R.string.TaskFeed;
			case ACTIONS: return R.string.TaskActions;
			case PUBLISH: return R.string.TaskPublish;
			case ABOUT: return R.string.TaskAbout;
			case SETTINGS: return R.string.TaskSettings;
			case LOGOUT: return R.string.TaskLogout;
			default: return R.string.notext;
		}
	}

	protected static int getIconForKey(MVTaskKeyConstants key) {
		switch (key) {
			case FRONT: return R.drawable.task_front;
			case FEED: return R.drawable.task_feed;
			case ACTIONS: return R.drawable.task_actions;
			case PUBLISH: return R.drawable.task_publish;
			case ABOUT: return R.drawable.task_about;
			case SETTINGS: return R.drawable.task_settings;
			case LOGOUT: return R.drawable.task_logout;
			default: return 0;
		}
	}

	//endregion
}
