/*
 * A text view that lets the user pick a country calling code. It shows "?" until a choice is made,
 * and a tap opens a dialog listing every entry from CountryCodes, each drawn by a CountryCell with
 * its number and name. Picking an entry writes that entry's number into the view and then passes
 * the entry to the listener set with setOnItemClickListener, if there is one.
 */
package com.pelnoro.mobileview.controls;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelnoro.mobileview.R;
import com.pelnoro.mobileview.objects.CountryCodes;
import com.pelnoro.shared.controls.LinearLayoutEx;

import java.util.ArrayList;

public class CountryTextView extends AppCompatTextView {

	public CountryTextView(Context context) {
		super(context);
		onInflate(context);
	}

	public CountryTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		onInflate(context);
	}

	public CountryTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		onInflate(context);
	}

	/**
	 * Shared by all three constructors, so the view gets the placeholder text and the tap handler
	 * however it is created.
	 */
	private void onInflate(Context context) {
		setText("?");
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog's click handler captures this same list and maps the chosen index
				// back to an entry in it.
				final ArrayList<CountryCodes.CountryCodeItem> options = CountryCodes.getInstance().getAllValues();

				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setTitle(R.string.CountryCodeTitle);
				Adapter adapter = new Adapter(builder.getContext(), options);
				builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						CountryCodes.CountryCodeItem item = options.get(which);
						// The text is set before the listener runs, so a listener that reads the
						// view sees the new number.
						setText(item.number);

						if (onItemClickListener != null) {
							onItemClickListener.onClick(item);
						}
					}
				});
				builder.show();
			}
		});
	}

	private OnItemClickListener onItemClickListener;

	public void setOnItemClickListener(OnItemClickListener value) {
		onItemClickListener = value;
	}

	public interface OnItemClickListener {
		void onClick(CountryCodes.CountryCodeItem item);
	}

	private class Adapter extends ArrayAdapter<CountryCodes.CountryCodeItem> {
		public Adapter(Context context, ArrayList<CountryCodes.CountryCodeItem> objects) {
			// Resource id 0 is passed because getView builds every row itself and never uses a
			// layout from ArrayAdapter.
			super(context, 0, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The recycled row is reused when the list passes one in; otherwise a new CountryCell
			// is made.
			CountryCell cell = (CountryCell) convertView;
			if (cell == null) {
				cell = new CountryCell(getContext());
			}
			cell.setObject(getItem(position));
			return cell;
		}
	}

	private class CountryCell extends LinearLayoutEx {
		public CountryCell(Context context) {
			super(context);
			onInflate(context);
		}

		public CountryCell(Context context, AttributeSet attrs) {
			super(context, attrs);
			onInflate(context);
		}

		public CountryCell(Context context, AttributeSet attrs, int defStyleAttr) {
			super(context, attrs, defStyleAttr);
			onInflate(context);
		}

		public CountryCell(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
			super(context, attrs, defStyleAttr, defStyleRes);
			onInflate(context);
		}

		private TextView lblCode;
		private TextView lblName;

		private void onInflate(Context context) {
			setContentView(R.layout.country_cell);

			lblCode = findViewById(R.id.lblCode);
			lblName = findViewById(R.id.lblName);
		}

		public void setObject(CountryCodes.CountryCodeItem object) {
			lblCode.setText(object.number);
			lblName.setText(object.name);
		}
	}
}
