/*
 * Linear layout that fills its children from a `ListAdapter` without scrolling or recycling. It
 * reuses the existing children by position and keeps an optional empty view, and its parent view,
 * shown or hidden to match the item count. Item clicks go to a listener, and then every child is
 * marked activated when its object matches the selected one.
 */
package com.pelnoro.shared.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.pelnoro.mobileview.cells.ListCellButton;
import com.pelnoro.shared.objects.ObjectEx;
import com.pelnoro.shared.objects.ViewEx;

public class LinearLayoutList<T> extends LinearLayout {

    public LinearLayoutList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinearLayoutList(Context context) {
        super(context);
    }

    public LinearLayoutList(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    protected View emptyView = null;

    public void setEmptyView(View emptyView) {

        this.emptyView = emptyView;

        // The empty view is shown when there is no adapter or the adapter has no items.
        if (this.emptyView != null)
            this.emptyView.setVisibility(!(adapter != null && adapter.getCount() != 0) ? View.VISIBLE : View.GONE);
    }

    protected ListAdapter adapter = null;

    protected T selectedObject = null;

    /**
     * Existing children are passed back to the adapter as convertViews and the returned view is
     * ignored, so the adapter must rebind the given view in place. Extra children are removed from
     * the end. For example, 5 children and 3 items: three views are rebound, then the child at
     * index 3 is removed twice.
     */
    public void setAdapter(ListAdapter adapter) {

        this.adapter = adapter;

        int newCount = (this.adapter != null ? this.adapter.getCount() : 0);

        if (adapter != null) {

            for (int i=0; i<newCount; i++) {

                View view = getChildAt(i);

                if (view != null )
                    adapter.getView(i, view, null);
                else
                    addView(adapter.getView(i, null, null));
            }
        }

        while (getChildCount() > newCount) {
            removeView(getChildAt(newCount));
        }

        // Besides the empty view, the parent is hidden when the list is empty. The parent must be
        // a `View` for the cast to succeed.
        if (emptyView != null)
            emptyView.setVisibility(!(adapter != null && adapter.getCount() != 0) ? View.VISIBLE : View.GONE);

        ((View)getParent()).setVisibility(adapter == null || adapter.getCount() == 0 ? View.GONE : View.VISIBLE);
    }

    public void setSelectedObject(T object) {
        this.selectedObject = object;
    }

    public interface OnItemClickListener<T> {
        void onClick(T object);
    }

    protected OnItemClickListener onItemClickListener = null;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * The listener runs before the highlight update, so it can call `setSelectedObject`. Every
     * child must be a `ListCellButton`, or the cast throws.
     */
    @SuppressWarnings("unchecked")
    public void onItemClick(T object) {

        if (onItemClickListener != null) onItemClickListener.onClick(object);

        for ( View v : ViewEx.getChildren(this) ) {

            ListCellButton lv = (ListCellButton)v;

            lv.setActivated(ObjectEx.equals(lv.getObject(), selectedObject));
        }
    }
}
