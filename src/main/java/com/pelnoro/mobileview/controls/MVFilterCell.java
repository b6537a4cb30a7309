/*
 * Renders one filter entry in a menu list as a label, an icon, an unread count and a selection
 * border, all coloured from the current menu theme. onInflate binds the subviews from the
 * filters_cell layout and then calls reloadData. reloadData applies the plain theme colours
 * through reloadTheme, fills the text and icon by filter kind, and then lets reloadSelected2 lay
 * the selected-state styling over them. setSelected2 reruns only that selection styling, and only
 * when the flag actually changes.
 */
package com.pelnoro.mobileview.controls;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnoro.mobileview.R;
import com.pelnoro.mobileview.objects.MVFilter;
import com.pelnoro.mobileview.objects.MVFilterDirect;
import com.pelnoro.mobileview.objects.MVFilterFollow;
import com.pelnoro.mobileview.objects.MVFilterGroup;
import com.pelnoro.mobileview.objects.MVMenuTheme;
import com.pelnoro.mobileview.structure.MVGroup;
import com.pelnoro.shared.objects.DisplayEx;
import com.pelnoro.shared.objects.ObjectView;

public class MVFilterCell extends ObjectView<MVFilter> {
	//region Properties

	protected View vwIndent;
	protected TextView lblText;
	protected ImageView imgIcon;
	protected MVUnreadCountLabel lblUnreadCount;
    protected View vwBorder;

    /**
     * The cell keeps its own selection flag, which only drives styling through reloadSelected2.
     */
    protected boolean selected2;
    public void setSelected2(boolean selected2) {
        // An unchanged value returns early, so repeated calls do not restyle the cell.
        if (this.selected2 == selected2) return;
        this.selected2  = selected2;

        reloadSelected2();
    }
    public boolean isSelected2() { return selected2; }

    //endregion

	//region Constructors

	public MVFilterCell(Context context) { super(context); }
	public MVFilterCell(Context context, AttributeSet attrs) { super(context, attrs); }
	public MVFilterCell(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

	@Override
    protected void onInflate(Context context) {
		// The layout must be set before the findViewById lookups below, or they find nothing.
		setContentView(R.layout.filters_cell);

        vwIndent = findViewById(R.id.vwIndent);
        lblText = (TextView)findViewById(R.id.lblText);
		imgIcon = (ImageView)findViewById(R.id.imgIcon);
		lblUnreadCount = (MVUnreadCountLabel)findViewById(R.id.lblUnreadCount);
        vwBorder = findViewById(R.id.vwBorder);

        reloadData();
    }

    //endregion

	//region Methods

    protected MVMenuTheme getMVTheme() { return MVMenuTheme.getCurrent(); }

    @Override
    protected void reloadData() {
        // Nothing is drawn until an object is bound, so a call from onInflate before setObject is
        // a no-op.
        if (object == null) return;

        // The count label is cleared before the new object is handed to it, so nothing from a
        // previously bound object remains.
        lblUnreadCount.reset();

        reloadTheme();
        lblUnreadCount.setObject(object);

		if (getObject() instanceof MVFilterFollow) {
			lblText.setText(R.string.FilterFollow);
			imgIcon.setImageResource(R.drawable.follow);
		} else if (getObject() instanceof MVFilterDirect) {
			lblText.setText(R.string.FilterDirect);
			imgIcon.setImageResource(R.drawable.mobile);
		} else if (getObject() instanceof MVFilterGroup) {
			lblText.setText(object.getName());
			imgIcon.setImageResource(R.drawable.group);
            // Alpha goes back to opaque first, because an earlier reload on this same view may
            // have dimmed it for a nested group.
            imgIcon.setImageAlpha(0xFF);
            MVGroup group = (MVGroup)getObject().object;
            LinearLayout.LayoutParams p;
            p = (LinearLayout.LayoutParams)vwIndent.getLayoutParams();
            // The indent grows by 20 dp per level below the top: depth 1 gives 0 dp, and depth 3
            // gives (3 - 1) * 20 = 40 dp.
            p.width = DisplayEx.convertDpToPx((group.depth - 1) * 20);
            vwIndent.setLayoutParams(p);
			// Nested groups draw their icon at 0x7F, about half of full 0xFF opacity.
			if (group.depth > 1) {
				imgIcon.setImageAlpha(0x7F);
			}
		} else {
			// Any other filter kind clears both the text and the icon.
			lblText.setText(null);
			imgIcon.setImageBitmap(null);
		}

        // reloadTheme above set the unselected colours; the selection state overrides them.
        reloadSelected2();
	}

    /**
     * Sets the unselected look and the accent border colour; whether the border shows is decided
     * in reloadSelected2.
     */
    protected void reloadTheme() {
        MVMenuTheme theme = getMVTheme();

        setBackgroundColor(theme.backgroundExpanded);
        lblText.setTextColor(theme.textUnselected);
        imgIcon.setColorFilter(theme.textUnselected);
        vwBorder.setBackgroundColor(theme.accentColor);
        lblUnreadCount.setTextColor(theme.accentColor);
    }

    /**
     * The unselected branch restores the same values that reloadTheme uses, so toggling selection
     * off undoes the selected look. INVISIBLE keeps the border's space, so the layout does not
     * shift.
     */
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
            setBackgroundColor(theme.backgroundExpanded);
        }
    }

    //endregion
}
