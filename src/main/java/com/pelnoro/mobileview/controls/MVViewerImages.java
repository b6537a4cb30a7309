/*
 * Shows an item's page images as a vertical list. Each row is as wide as the screen and as tall as
 * the screen minus the status bar, so one row is one page. After a scroll stops, the list snaps to
 * a whole page and updates the page-number label. A small badge holding the page number and page
 * count is flashed. mFlashPageNumber counts the flashes still pending, and reloadPage shows the
 * badge while that count is above zero and there are pages.
 */
package com.pelnoro.mobileview.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnoro.mobileview.R;
import com.pelnoro.mobileview.objects.ApplicationEx;
import com.pelnoro.mobileview.objects.MVItemImages;
import com.pelnoro.mobileview.structure.MVCompanyTheme;
import com.pelnoro.mobileview.structure.MVFile;
import com.pelnoro.mobileview.utils.MiscUtils;
import com.pelnoro.shared.controls.ListViewEx;
import com.pelnoro.shared.objects.DisplayEx;

import java.util.List;

// shows a list of page images
public class MVViewerImages extends MVViewerBase {
    public MVViewerImages(Context context) {
        super(context);
    }


    public MVViewerImages(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MVViewerImages(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onInflate(Context context) {
        super.onInflate(context);

        setContentView(R.layout.player_view_images);

        this.mListView = (ListView)findViewById(R.id.lvwPages);
        vwPages = (LinearLayout)findViewById(R.id.vwPages);
        lblPageNumber = (TextView)findViewById(R.id.lblPageNumber);
        lblPageCount = (TextView)findViewById(R.id.lblPageCount);

        // snaps the list to a whole page when scrolling stops
        this.mListView.setOnScrollListener(new ListView.OnScrollListener() {
            // Set by touch or fling scrolling. Snapping only happens on the idle state that
            // follows one.
            private boolean mIsScrolling;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                int position;
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        if (mIsScrolling) {
                            //get the first visible view
                            View topView = view.getChildAt(0);
                            // top is how much of the first visible row is scrolled above the list,
                            // and bottom is how much of it is still visible.
                            int top = Math.abs(topView.getTop());

                            int bottom = Math.abs(topView.getBottom());

                            int scrollByValue;
                            // If more of the row is hidden than shown, the list moves forward past
                            // it by its visible part plus 5 dp. Otherwise it moves back to align
                            // the row's top. For example, with a 1000 px row at top -700, top is
                            // 700 and bottom is 300, so it scrolls by 300 + 5 dp and the position
                            // goes to the next row. At top -200, it scrolls by -200 and the
                            // position stays the same.
                            if (top >= bottom) {
                                scrollByValue = bottom + DisplayEx.convertDpToPx(5);
                            } else {
                                scrollByValue = -top;
                            }

                            // Zero means the row is already aligned, so only the page number is
                            // updated.
                            if (scrollByValue == 0) {
                                setCurrentItem(view.getFirstVisiblePosition());
                                break;
                            }
                            position = view.getFirstVisiblePosition();
                            if (scrollByValue > 0) {
                                position++;
                            }
                            setCurrentItem(position);
                            smoothScrollDeferred(scrollByValue, (ListView) view);
                        }
                        mIsScrolling = false;
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        mIsScrolling = true;
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        mIsScrolling = true;
                        break;
                }
            }

            private void smoothScrollDeferred(final int scrollByValue, final ListView view) {
                // Posted rather than run inside the scroll-state callback. The scroll lasts 200
                // ms.
                ApplicationEx.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        view.smoothScrollBy(scrollByValue, 200);
                    }
                });
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    protected TextView lblPageNumber;
    protected TextView lblPageCount;
    protected LinearLayout vwPages;
    /**
     * The number of flashes still pending. Each flash adds one and removes it one second later.
     */
    protected int mFlashPageNumber;


    protected List<MVFile> pages;

    protected ListView mListView;

    protected MVItemImages getObjectA() {
        return (MVItemImages)objectA;
    }

    @Override
    protected void onReady() {
        // Assumes the helper is an MVItemImages. The page labels start at one because positions
        // are zero-based.
        pages = getObjectA().getPageFiles();
        if (lblPageCount != null) {
            lblPageCount.setText(String.valueOf(pages.size()));
            lblPageNumber.setText(String.valueOf(0 + 1));
        }


        if (mListView != null) {
            mListView.setAdapter(new MultiPageAdapter(getContext(), pages));
        }
        super.onReady();
    }

    @Override
    public void onFirstOpen() {
        flashPageNumber();
    }

    /**
     * The position is zero-based, and the label shows it plus one.
     */
    public void setCurrentItem(int position) {
        lblPageNumber.setText(String.valueOf(1 + position));

        flashPageNumber();
    }

    /**
     * The badge hides only when every pending flash has expired. For example, with calls at 0 ms
     * and 600 ms the count is 2. At 1000 ms it drops to 1 and the badge stays. At 1600 ms it drops
     * to 0 and the badge hides.
     */
    public void flashPageNumber() {
        mFlashPageNumber++;
        reloadPage();
        ApplicationEx.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                mFlashPageNumber--;
                if (mFlashPageNumber == 0) {
                    reloadPage();
                }
            }
        }, 1000);
    }

    private class MultiPageAdapter extends ArrayAdapter<MVFile> {

        public MultiPageAdapter(Context context, List<MVFile> pages) {
            super(context, android.R.layout.simple_list_item_1, pages);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when there is one, and inflates a new one only otherwise.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.multipage_image_page, null);
            }

            ImageViewEx imageViewEx = (ImageViewEx)convertView.findViewById(R.id.multipage_image_page_image);

            int height = DisplayEx.getDefaultDisplaySize().h - MiscUtils.getStatusBarHeight();
            int width = DisplayEx.getDefaultDisplaySize().w;

            imageViewEx.setLayoutParams( new LinearLayout.LayoutParams(width, height));
            // Every row bind flashes the badge, so it stays visible while new rows scroll in.
            flashPageNumber();
            imageViewEx.setAsyncImage(getItem(position), width, height);
            return convertView;
        }
    }


    /**
     * Called from setObject. It tints the list's edge glow with the current theme's first colour,
     * not the item's theme.
     */
    public void reloadData() {
        super.reloadData();

        MVCompanyTheme theme = MVCompanyTheme.getCurrent();
        ListViewEx.setEdgeEffectColor(mListView, theme.getColor1());
    }

    public void reloadPage() {
        // mFlashPageNumber is nonzero only during a flash, so the badge is hidden when there are
        // no pages or no flash is active.
        vwPages.setVisibility((pages != null && pages.size() > 0 && mFlashPageNumber != 0) ? VISIBLE : GONE);
    }
}
