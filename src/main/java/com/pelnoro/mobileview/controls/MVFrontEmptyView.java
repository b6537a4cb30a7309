/*
 * Shows the message for an empty front page, with its text coloured by the first colour of the
 * bound company's theme. onInflate binds the label from the front_empty layout. reloadData looks
 * up the theme from the bound company on every call, so binding a different company recolours the
 * text.
 */
package com.pelnoro.mobileview.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.pelnoro.mobileview.R;
import com.pelnoro.mobileview.structure.MVCompany;
import com.pelnoro.mobileview.structure.MVCompanyTheme;
import com.pelnoro.shared.objects.ObjectView;

public class MVFrontEmptyView extends ObjectView<MVCompany> {
    //region Properties

    protected TextView lblText;

    //endregion

    //region Constructors

    public MVFrontEmptyView(Context context) { super(context); }
    public MVFrontEmptyView(Context context, AttributeSet attrs) { super(context, attrs); }
    public MVFrontEmptyView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    //endregion

    //region Methods

    @Override
    protected void onInflate(Context context) {
        setContentView(R.layout.front_empty);

        lblText = (TextView) findViewById(R.id.lblText);
    }

    @Override
    protected void reloadData() {
        // The theme is resolved again on each reload rather than kept, so it always matches the
        // object bound now.
        MVCompanyTheme theme = MVCompanyTheme.getFor(getObject());

        lblText.setTextColor(theme.getColor1());
    }

    //endregion
}
