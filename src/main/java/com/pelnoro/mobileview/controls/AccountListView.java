/*
 * Shows a list of companies as account rows, each tinted with its company theme and showing the
 * company's name and unread count. The Adapter makes or reuses an AccountCell per position, marks
 * the cell activated when its company equals the list's selected object, and reports taps through
 * onItemClick.
 */
package com.pelnoro.mobileview.controls;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.pelnoro.mobileview.R;
import com.pelnoro.mobileview.cells.ListCellButton;
import com.pelnoro.mobileview.structure.MVCompany;
import com.pelnoro.mobileview.structure.MVCompanyTheme;
import com.pelnoro.shared.controls.LinearLayoutList;
import com.pelnoro.shared.objects.ObjectEx;

import java.util.List;

public class AccountListView extends LinearLayoutList<MVCompany> {
	public AccountListView(Context context) {
		super(context);
	}

	public AccountListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AccountListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public static class AccountCell extends ListCellButton<MVCompany> {
		public AccountCell(Context context, AttributeSet attrs) {
			super(context, attrs);
			setClickable(true);
		}

		@Override
		public void onInflate(Context context) {
			inflate(getContext(), R.layout.account_list_row, this);
		}

		@Override
		protected void reloadData() {
			MVCompanyTheme theme = MVCompanyTheme.getFor(getObject());
			// The unread badge's background is multiplied by the theme's accent color, so a white
			// badge takes on the accent color itself.
			lblUnreadCount.getBackground().setColorFilter(theme.getAccentColor(), PorterDuff.Mode.MULTIPLY);

			setUnreadCount(object.getUnreadCount());

			setText(object.name);
			setIcon(null);

			super.reloadData();
		}
	}

	public class Adapter extends ArrayAdapter<MVCompany> {
		public Adapter(Context context, List<?> objects) {
			super(context, R.layout.list_item_button, (List<MVCompany>) objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AccountCell cell = (AccountCell) convertView;
			if (cell == null) {
				cell = new AccountCell(getContext(), null);
				// The click listener is attached only when a cell is created; it reads the cell's
				// object at click time, so a recycled cell reports the company it currently shows.
				cell.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onItemClick(((AccountCell) v).getObject());
					}
				});
			}

			cell.setObject(getItem(position));
			cell.setActivated(cell.getObject() != null && ObjectEx.equals(cell.getObject(), selectedObject));

			return cell;
		}
	}
}
