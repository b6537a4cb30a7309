/*
 * Shows a list of groups, each row tinted with the theme for its group and showing the group's
 * name and unread count. The Adapter makes or reuses a GroupCell per position, marks it activated
 * when its group equals the list's selected object, and reports taps through onItemClick.
 */
package com.pelnoro.mobileview.controls;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.pelnoro.mobileview.R;
import com.pelnoro.mobileview.cells.ListCellButton;
import com.pelnoro.mobileview.structure.MVCompanyTheme;
import com.pelnoro.mobileview.structure.MVGroup;
import com.pelnoro.shared.controls.LinearLayoutList;
import com.pelnoro.shared.objects.ObjectEx;

import java.util.List;

public class GroupListView extends LinearLayoutList<MVGroup> {
	public GroupListView(Context context) {
		super(context);
	}

	public GroupListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GroupListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public static class GroupCell extends ListCellButton<MVGroup> {
		public GroupCell(Context context, AttributeSet attrs) {
			super(context, attrs);
			setClickable(true);
		}

		@Override
		protected void reloadData() {
			MVCompanyTheme theme = MVCompanyTheme.getFor(getObject());

			// The badge may have no background drawable, so the accent tint is only applied when
			// one exists; MULTIPLY on a white drawable gives the accent color itself.
			Drawable background = lblUnreadCount.getBackground();
			if(background != null) {
				background.setColorFilter(theme.getAccentColor(), PorterDuff.Mode.MULTIPLY);
			}
			setUnreadCount(object.getUnreadCount());

			setText(object.name);

			super.reloadData();
		}
	}

	public class Adapter extends ArrayAdapter<MVGroup> {
		public Adapter(Context context, List<?> objects) {
			super(context, R.layout.list_item_button, (List<MVGroup>) objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MVGroup group = getItem(position);
			MVCompanyTheme.getFor(group);

			GroupCell cell = (GroupCell) convertView;
			if (cell == null) {
				cell = new GroupCell(getContext(), null);
				// The listener is attached only to new cells and reads the group from the cell at
				// click time, so a recycled cell reports the group it now shows.
				cell.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						onItemClick(((GroupCell) v).getObject());
					}
				});
			}

			cell.setObject(group);
			cell.setActivated(cell.getObject() != null && ObjectEx.equals(cell.getObject(), selectedObject));


			return cell;
		}
	}
}
