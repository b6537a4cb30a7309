/*
 * Shows the empty-list message with reload and read-more buttons, and passes each button's click
 * on to a listener set from outside. reloadData fills the message from the current company's name,
 * and setBusy switches both buttons into or out of their busy state together.
 */
package com.pelnoro.mobileview.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.pelnoro.mobileview.R;
import com.pelnoro.mobileview.objects.ApplicationEx;
import com.pelnoro.mobileview.sql.MVDatabase;
import com.pelnoro.mobileview.structure.MVCompany;
import com.pelnoro.shared.controls.FrameLayoutEx;

import org.apache.commons.lang3.StringUtils;

public class MVPlayListEmpty extends FrameLayoutEx {

	protected MVButton cmdReadMore;
	protected MVButton cmdReload;
	protected TextView lblText;

	protected OnClickListener onClickReadMoreListener;
	protected OnClickListener onClickReloadListener;

	public MVPlayListEmpty(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MVPlayListEmpty(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MVPlayListEmpty(Context context) {
		super(context);
	}

	@Override
	protected void onInflate(Context context) {
		this.setContentView(R.layout.list_empty);

		this.lblText = (TextView) findViewById(R.id.lblText);
		this.cmdReload = (MVButton) findViewById(R.id.cmdReload);
		this.cmdReadMore = (MVButton) findViewById(R.id.cmdReadMore);

		this.cmdReload.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The listener is read at click time, so it may be set before or after inflation;
				// with none set, the click does nothing.
				if (onClickReloadListener != null)
					onClickReloadListener.onClick(view);
			}
		});
		this.cmdReadMore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (onClickReadMoreListener != null)
					onClickReadMoreListener.onClick(view);
			}
		});
	}

	public void setOnClickReadMoreListener(OnClickListener onClickListener) {
		onClickReadMoreListener = onClickListener;
	}

	public void setOnClickReloadListener(OnClickListener onClickListener) {
		onClickReloadListener = onClickListener;
	}

	public void reloadData() {
		String companyName = null;
		MVCompany company = MVDatabase.getInstance().getCompanyForID(ApplicationEx.getInstance().getCurrentCompanyID());
		if (company != null)
			companyName = company.name;
		// A missing company and an empty name both fall back to the generic EmptyListMessage0.
		// Otherwise String.format fills EmptyListMessage1's format specifier with the name, so a
		// company named North appears in the text.
		if (!StringUtils.isEmpty(companyName)) {
			String text = this.getString(R.string.EmptyListMessage1);
			lblText.setText(String.format(text, companyName));
		} else {
			lblText.setText(R.string.EmptyListMessage0);
		}
	}

	public void setBusy(boolean value) {
		cmdReadMore.setBusy(value);
		cmdReload.setBusy(value);
	}

}
