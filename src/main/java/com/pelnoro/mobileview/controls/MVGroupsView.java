/*
 * Renders a horizontal row of text chips naming groups, taken either from an MVItem or MVAction
 * set through setObject or from a plain string list set through setItems. Every setter call, and
 * every tap on the expand marker, rebuilds all child views through reloadData. When an object is
 * set it takes precedence over the string list. Each top-level group is expanded into its
 * recursive groups. While collapsed, only the first top-level group is shown. isExpanded survives
 * reloads, so it stays as set until the marker is tapped again.
 */
package com.pelnoro.mobileview.controls;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.pelnoro.mobileview.R;
import com.pelnoro.mobileview.structure.MVAction;
import com.pelnoro.mobileview.structure.MVGroup;
import com.pelnoro.mobileview.structure.MVItem;
import com.pelnoro.shared.controls.LinearLayoutEx;
import com.pelnoro.shared.objects.DisplayEx;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class MVGroupsView extends LinearLayoutEx {
	protected Object object;
	
	protected List<String> items;
	

	public MVGroupsView(Context context) {
		super(context);
		onInflate(context);
	}
	public MVGroupsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		onInflate(context);
	}
	public MVGroupsView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		onInflate(context);
	}
	
	protected void onInflate(Context context) {
	}
	
	public void setObject(MVAction action) {
		object = action;
		reloadData();
	}
	public void setObject(MVItem item) {
		object = item;
		reloadData();
	}
	
	public void setItems(List<String> items) {
		this.items = items;
		
		reloadData();
	}
	
	/**
	 * Any object that is not an MVItem is cast to MVAction; object is only ever assigned by the
	 * two setObject overloads.
	 */
	private List<MVGroup> getGroups() {
		if (object instanceof MVItem) {
			return ((MVItem) object).getGroups();
		}
		else {
			return ((MVAction) object).getGroups();
		}
	}
	
	private void reloadData() {
		// Clearing first keeps repeated reloads from stacking duplicate chips.
		removeAllViews();
		
		if (object != null) {
			List<MVGroup> groups = getGroups();
			for (MVGroup group: groups) {
				List<MVGroup> groups2 = group.getRecursiveGroups();
				
				LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				// A 4dp right gap separates chips within one group; each chip copies these params
				// so the last one can be widened on its own.
				layoutParams.setMargins(0, 0, DisplayEx.convertDpToPx(4), 0);
				
				for (MVGroup group2: groups2) {
					TextView pane = (TextView)((Activity) this.getContext()).getLayoutInflater().inflate(R.layout.playlist_item_preview_mvgroup, null);
					// StringUtils.isEmpty is true for null too, so unnamed groups show the
					// direct-message label.
					pane.setText((!StringUtils.isEmpty(group2.name) ? group2.name: this.getString(R.string.direct_message)));
					
					LayoutParams paneParams = new LayoutParams(layoutParams);
					// An identity check on the last element gives the final chip of each group a
					// wider 6dp gap, setting groups apart visually.
					if (groups2.get(groups2.size() - 1) == group2)
						paneParams.setMargins(0, 0, DisplayEx.convertDpToPx(6), 0);
					
					addView(pane, paneParams);
				}
				
				// Collapsed: show only the first group followed by an expand marker
				if (groups.size() > 1 && !isExpanded) {
					TextView pane = (TextView)((Activity) this.getContext()).getLayoutInflater().inflate(R.layout.playlist_item_preview_mvgroup, null);
					pane.setText(R.string.threebullets);
					
					addView(pane, layoutParams);
					
					pane.setOnClickListener(new OnClickListener() {
						public void onClick(View view) {
							// The marker exists only while collapsed, so this click expands, and
							// the reload then lists every group without a marker.
							isExpanded = !isExpanded;
							
							reloadData();
						}
					});
					
					// Stops after the first top-level group, leaving the marker as the last chip.
					break;
				}
			}
		}
		else {
			LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// These margins (12, and 32 below) are raw pixels, not converted from dp as in the
			// object branch.
			layoutParams.setMargins(0, 0, 12, 0);
			
			for (String item: items) {
				TextView pane = (TextView)((Activity) this.getContext()).getLayoutInflater().inflate(R.layout.playlist_item_preview_mvgroup, null);
				if (item != null && !StringUtils.isEmpty(item))
					pane.setText(item);
				else
					pane.setText(this.getString(R.string.direct_message));
				
				LayoutParams paneParams = new LayoutParams(layoutParams);
				if (items.get(items.size() - 1) == item)
					paneParams.setMargins(0, 0, 32, 0);
				
				addView(pane, paneParams);
			}
		}
	}
	
	// Members
	protected boolean isExpanded = false;
}
