/*
 * Shows a side list of task entries for the current company and keeps one of them highlighted.
 * reloadData builds the entries in getItems and binds them through Adapter, which picks a cell
 * view by each entry's class, then wires row clicks. The highlighted key lives in the static
 * selected field, so all panels share it. Clicks on the front, feed or actions entries and calls
 * to setSelected2 change it, and each then repaints rows already on screen. lvwList is set in
 * onInflate and must exist before reloadData or setSelected2 run.
 */
package com.pelnoro.mobileview.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelnoro.mobileview.R;
import com.pelnoro.mobileview.objects.ApplicationEx;
import com.pelnoro.mobileview.objects.MVMenuTheme;
import com.pelnoro.mobileview.objects.MVTask;
import com.pelnoro.mobileview.objects.MVTaskHeader;
import com.pelnoro.mobileview.objects.MVTaskItem;
import com.pelnoro.mobileview.objects.MVTaskKeyConstants;
import com.pelnoro.mobileview.objects.MVTaskSpace;
import com.pelnoro.mobileview.sql.MVDatabase;
import com.pelnoro.mobileview.structure.MVCompany;
import com.pelnoro.shared.controls.FrameLayoutEx;
import com.pelnoro.shared.objects.ObjectEx;
import com.pelnoro.shared.objects.ObjectsViewAdapter;
import com.pelnoro.shared.objects.ViewEx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MVPanelTasks extends FrameLayoutEx {

	private ListView lvwList;
	private AdapterView.OnItemClickListener onItemClickListener;

	protected class Adapter extends ObjectsViewAdapter {

		public Adapter(List objects, HashMap objectViews) {
			super(objects, objectViews);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// Passing null instead of the recycled view makes the base adapter build a fresh row
			// each time, and the highlight is then set on that row, so rows that scroll into view
			// later also match selected.
			view = super.getView(position, null, parent);
			reloadSelected2(view);
			return view;
		}

	}

	public MVPanelTasks(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MVPanelTasks(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MVPanelTasks(Context context) {
		super(context);
	}

	@Override
	protected void onInflate(Context context) {
		this.setContentView(R.layout.actions_view);

		lvwList = (ListView) findViewById(R.id.lvwList);
		lvwList.setDivider(new ColorDrawable(Color.TRANSPARENT));
		lvwList.setDividerHeight(0);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	/**
	 * Static and shared by every panel. It starts as FEED even when getItems leaves the feed entry
	 * out, and in that case no row is highlighted.
	 */
	public static MVTaskKeyConstants selected = MVTaskKeyConstants.FEED;

	public void setSelected2(MVTaskKeyConstants value) {
		MVPanelTasks.selected = value;
		reloadSelected2();
	}

	public void reloadData() {
		// isInEditMode is true in the layout editor preview, where the panel stays empty and no
		// database calls are made.
		if (this.isInEditMode())
			return;

		HashMap objectViews = new HashMap();
		objectViews.put(MVTaskHeader.class, MVTasksCell.class);
		objectViews.put(MVTaskItem.class, MVTaskCell.class);
		objectViews.put(MVTaskSpace.class, MVTaskSpaceView.class);
		lvwList.setAdapter(new Adapter(getItems(), objectViews));
		lvwList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (view instanceof MVTaskCell) {
					MVTaskCell taskCell = (MVTaskCell) view;
					MVTask task = taskCell.getObject();
					// Only these three keys move the highlight; other items such as settings or
					// logout reach the outer listener without changing it.
					switch (task.key) {
						case ACTIONS:
						case FRONT:
						case FEED: {
							selected = taskCell.getObject().key;
							reloadSelected2();
						}
						break;
					}
				}
				// The outer listener gets every click, header and space rows included, after the
				// highlight has been updated.
				ApplicationEx.runOnUIThread(new Runnable() {
					@Override
					public void run() {
						if (onItemClickListener != null)
							onItemClickListener.onItemClick(parent, view, position, id);
					}
				}, 0);
			}
		});
		this.reloadCompanyTheme();
	}

	public void reloadCompanyTheme() {
		this.setBackgroundColor(MVMenuTheme.getCurrent().background);
	}

	private void reloadSelected2(View view) {
		if (view instanceof MVTaskCell) {
			MVTaskCell taskCell = (MVTaskCell) view;
			MVTask task = taskCell.getObject();
			taskCell.setSelected2(ObjectEx.equals(task.key, selected));
		}
	}

	/**
	 * Walks only the row views the list currently holds; rows created later get their highlight in
	 * Adapter.getView.
	 */
	private void reloadSelected2() {
		for (View view : ViewEx.getChildren(lvwList)) {
			reloadSelected2(view);
		}
	}

	/**
	 * Builds three sections, each a header, then its items, then a space. Pages holds front, feed
	 * and actions by the company's database flags, admin holds publish by its flag, and app always
	 * holds about, settings and logout with no trailing space.
	 */
	private ArrayList<MVTask> getItems() {
		ArrayList<MVTask> result = new ArrayList<MVTask>();



		result.add(new MVTaskHeader(MVTaskKeyConstants.HEADER_PAGES));
		boolean front = com.pelnoro.mobileview.sql.MVDatabase.getInstance().isFrontEnabledForCompanyID(MVCompany.getCurrentID());
		if (front)
			result.add(new MVTaskItem(MVTaskKeyConstants.FRONT));
		boolean feed = MVDatabase.getInstance().isFeedEnabledForCompanyID(MVCompany.getCurrentID());
		if (feed)
			result.add(new MVTaskItem(MVTaskKeyConstants.FEED));
		boolean actions = MVDatabase.getInstance().isActionsEnabledForCompanyID(MVCompany.getCurrentID());
		if (actions)
			result.add(new MVTaskItem(MVTaskKeyConstants.ACTIONS));
		result.add(new MVTaskSpace(MVTaskKeyConstants.HEADER_SPACE));


		result.add(new MVTaskHeader(MVTaskKeyConstants.HEADER_ADMIN));
		boolean publish = MVDatabase.getInstance().isPublishEnabledForCompanyID(MVCompany.getCurrentID());
		if (publish)
			result.add(new MVTaskItem(MVTaskKeyConstants.PUBLISH));
		result.add(new MVTaskSpace(MVTaskKeyConstants.HEADER_SPACE));


		result.add(new MVTaskHeader(MVTaskKeyConstants.HEADER_APP));
		result.add(new MVTaskItem(MVTaskKeyConstants.ABOUT));
		result.add(new MVTaskItem(MVTaskKeyConstants.SETTINGS));
		result.add(new MVTaskItem(MVTaskKeyConstants.LOGOUT));



		// chci odstranit prebytecne separatory
		for (int i = result.size() - 1; i > 0; i--) {

			// Scanning from the end, a space right after a header marks a section whose items were
			// all left out, so both are dropped. For example, with publish off, HEADER_ADMIN and
			// the following SPACE go. The extra decrement moves the scan to the item before the
			// removed pair. With every page flag off, i=1 removes indexes 1 and 0.
			if ((i > 0)
					&& (result.get(i) instanceof MVTaskSpace)
					&& (result.get(i - 1) instanceof MVTaskHeader)) {
				result.remove(i);
				result.remove(i - 1);
				i--;
			}

		}
		return result;
	}

}
