package com.pelnoro.shared.objects;

import android.widget.AbsListView;

/**
 * An OnScrollListener that does nothing: override what is needed.
 */
public class SimpleOnScrollListener implements AbsListView.OnScrollListener {
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
