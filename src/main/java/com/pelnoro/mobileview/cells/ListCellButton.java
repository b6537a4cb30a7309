/*
 * A list row with a name, an icon, an unread-count badge and a selection bar colored by the
 * company theme. The constructor inflates list_item_button, finds the children and applies
 * android:text and android:src from the XML attributes. setObject and setActivated both end in
 * reloadData, which shows the selection bar only while the row is activated.
 */
package com.pelnoro.mobileview.cells;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnoro.mobileview.R;
import com.pelnoro.mobileview.controls.ImageViewEx;
import com.pelnoro.mobileview.structure.MVCompanyTheme;
import com.pelnoro.mobileview.structure.MVFile;

public class ListCellButton<T> extends LinearLayout {
    public static final String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";
    private static final String TAG = "ListCellButton";

    public ListCellButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // onInflate must run before the lookups, since the children exist only once the layout is
        // inflated into this row.
        onInflate(context);
        this.vwSelection = findViewById(R.id.vwSelection);
        this.imgIcon = (ImageViewEx) findViewById(R.id.imgIcon);
        this.lblName = (TextView) findViewById(R.id.lblName);
        this.lblUnreadCount = (TextView) findViewById(R.id.lblUnreadCount);
        this.vwUnreadCount = (FrameLayout) findViewById(R.id.vwUnreadCount);

        int textID;
        int srcID;
        if (attrs != null) {
            // Missing attributes fall back to R.string.notext and -1, and -1 makes setIcon hide
            // the icon.
            textID = attrs.getAttributeResourceValue(ANDROID_NAMESPACE, "text", R.string.notext);
            srcID = attrs.getAttributeResourceValue(ANDROID_NAMESPACE, "src", -1);
            setText(textID);
            setIcon(srcID);
        }
    }

    protected T object;

    public void setObject(T object) {
        this.object = object;
        reloadData();
    }

    public T getObject() {
        return this.object;
    }

    protected boolean mSelected;
    protected TextView lblName, lblUnreadCount;
    protected ImageViewEx imgIcon;
    protected View vwSelection;
    protected FrameLayout vwUnreadCount;

    @Override
    public void setActivated(boolean activated) {
        super.setActivated(activated);
        // we need to tell the selection to reload whenever this is changed.
        reloadData();
    }

    public void onInflate(Context context) {
        inflate(getContext(), R.layout.list_item_button, this);
    }

    protected void reloadData() {
        // apply themes if the views are initialized
        if (vwSelection != null) {
            MVCompanyTheme companyTheme = MVCompanyTheme.getFor(getObject());
            vwSelection.setBackgroundColor(companyTheme.getAccentColor());
            // INVISIBLE rather than GONE when inactive, so the bar keeps its space and the row
            // does not shift.
            vwSelection.setVisibility(isActivated() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public boolean isSelectedRow() {
        return mSelected;
    }

    public void setText(int text) {
        setText(getContext().getString(text));
    }

    public void setText(String text) {
        if (lblName != null) {
            lblName.setText(text);
        }
    }

    public void setIconColorFilter(int color) {
        imgIcon.setColorFilter(color);
    }

    /**
     * Takes hex digits without the leading #, e.g. "FF8800" becomes "#FF8800"; Color.parseColor
     * throws IllegalArgumentException on text it cannot parse.
     */
    public void setIconColorFilter(String color) {
        imgIcon.setColorFilter(Color.parseColor("#" + color));
    }

    /**
     * -1 is the no-icon value the constructor passes; it hides the icon and clears its image.
     */
    public void setIcon(int resourceID) {
        if (resourceID != -1) {
            imgIcon.setVisibility(View.VISIBLE);
            imgIcon.setImageResource(resourceID);
        } else {
            imgIcon.setVisibility(View.GONE);
            imgIcon.setImageBitmap(null);
        }
    }

    /**
     * Zero or negative counts hide the badge; the optional vwUnreadCount wrapper copies the
     * label's visibility, so it hides along with it.
     */
    public void setUnreadCount(long number) {
        if (number > 0) {
            lblUnreadCount.setVisibility(View.VISIBLE);
            lblUnreadCount.setText(String.valueOf(number));
        } else {
            lblUnreadCount.setVisibility(View.GONE);
        }
        if (vwUnreadCount != null)
            vwUnreadCount.setVisibility(lblUnreadCount.getVisibility());
    }

    /**
     * A null file hides the icon but, unlike setIcon(int), leaves the old image in place.
     */
    protected void setIcon(MVFile file) {
        if (file != null) {
            this.imgIcon.setAsyncImage(file);
            imgIcon.setVisibility(View.VISIBLE);
        } else {
            imgIcon.setVisibility(View.GONE);
        }
    }
}
