/*
 * Shows the header row for a company's filters: the company name, an unread count, and a "show
 * all" label whose text and colour follow the selection flag. The name uses the selected text
 * colour when the company is the application's current company. onInflate binds the filters_header
 * views, wires the show-all click, and calls reloadData. reloadData in turn finishes with
 * reloadSelected2.
 */
package com.pelnoro.mobileview.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.pelnoro.mobileview.R;
import com.pelnoro.mobileview.objects.ApplicationEx;
import com.pelnoro.mobileview.objects.MVFilterCompany;
import com.pelnoro.mobileview.objects.MVMenuTheme;
import com.pelnoro.shared.objects.ObjectView;

public class MVFiltersCell extends ObjectView<MVFilterCompany> {
    //region Properties

    protected TextView   lblName;
    protected TextView   lblShowAll;
    protected MVUnreadCountLabel  lblUnreadCount;

	protected boolean selected2;
	public void setSelected2(boolean selected2) {
        // An unchanged value returns early and skips restyling.
        if (this.selected2 == selected2) return;
        this.selected2  = selected2;

        reloadSelected2();
	}
	public boolean isSelected2() { return selected2; }


	/**
	 * Optional listener; while it is null, taps on show-all do nothing.
	 */
	protected View.OnClickListener onClickShowAllListener;
	public void setOnClickShowAllListener(View.OnClickListener listener) {
		onClickShowAllListener = listener;
	}

	//endregion

	//region Constructors

	public MVFiltersCell(Context context) { super(context); }
	public MVFiltersCell(Context context, AttributeSet attrs) { super(context, attrs); }
	public MVFiltersCell(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    protected MVMenuTheme getMVTheme() { return MVMenuTheme.getCurrent(); }

	@Override
    protected void onInflate(Context context) {
		setContentView(R.layout.filters_header);

		lblName     = (TextView)findViewById(R.id.lblName);
        lblShowAll  = (TextView)findViewById(R.id.lblShowAll);
        lblUnreadCount  = (MVUnreadCountLabel)findViewById(R.id.lblUnreadCount);

		lblShowAll.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// The cell itself, not the label, is passed on, so the listener can read the bound
				// company from it.
				if (onClickShowAllListener != null) onClickShowAllListener.onClick(MVFiltersCell.this);
			}
		});

		reloadData();
	}

	//endregion

	//region Methods

    protected void reloadSelected2() {
        if (isSelected2()) {
            lblShowAll.setText(R.string.FilterShowingAll);
            lblShowAll.setTextColor(getMVTheme().textSelected);
        } else {
            lblShowAll.setText(R.string.FilterShowAll);
            lblShowAll.setTextColor(getMVTheme().textUnselected);
        }
    }

	@Override
    protected void reloadData() {
        // Nothing is bound yet when onInflate calls this, so it returns early.
        if (object == null) return;

        MVMenuTheme theme = getMVTheme();

        // The count is reset before the new object is bound, so stale values do not carry over.
        lblUnreadCount.reset();
        lblName.setText(object.getName());
        lblUnreadCount.setObject(object);

        // Compares company IDs: a current company ID of 7 and an object companyID of 7 give
        // textSelected; any other pair gives textUnselected.
        int color = ApplicationEx.getInstance().getCurrentCompanyID() == object.companyID ? getMVTheme().textSelected : getMVTheme().textUnselected;
        lblName.setTextColor(color);
        // reloadSelected2 at the end decides the show-all label's final text and colour.
        lblShowAll.setTextColor(theme.textUnselected);
        lblUnreadCount.setTextColor(theme.iconColor);
        lblUnreadCount.setCircleColor(theme.accentColor);

        reloadSelected2();
    }

    //endregion
}
