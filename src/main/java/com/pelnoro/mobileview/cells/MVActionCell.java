/*
 * Renders one action as a list row with two prebuilt layouts, a compact read variant and a larger
 * unread variant, and shows exactly one of them. The constructor inflates the row and looks up
 * both sets of views. setObject stores the action and calls reloadData. reloadData fills both
 * variants with the same name, date and groups, toggles visibility by the action's read flag, and
 * starts a thumbnail load only for the visible variant. setSelected swaps the background of both
 * wrappers.
 */
package com.pelnoro.mobileview.cells;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnoro.mobileview.R;
import com.pelnoro.mobileview.controls.ImageViewEx;
import com.pelnoro.mobileview.controls.MVGroupsView;
import com.pelnoro.mobileview.objects.MVThumbnailLoader;
import com.pelnoro.mobileview.structure.MVAction;
import com.pelnoro.shared.objects.DateEx;
import com.pelnoro.shared.objects.DisplayEx;
import com.pelnoro.shared.objects.IObjectView;

public class MVActionCell extends LinearLayout implements IObjectView<MVAction> {
    public FrameLayout vwContainer;
    private MVAction object;
    private TextView mTitleLabel;
    private TextView mTitleLabelUnread;
    private TextView mDateLabel;
    private TextView mDateLabelUnread;
    private ImageViewEx mThumbnail;
    private ImageViewEx mThumbnailUnread;
    private MVGroupsView mMvGroupList;
    private MVGroupsView mMvGroupListUnread;
    private LinearLayout mWrapper;
    private LinearLayout mWrapperUnread;

    @Override
    public void setObject(MVAction action) {
        // The field must be set before reloadData, which returns early while it is null.
        object = action;
        reloadData();
    }

    @Override
    public MVAction getObject() {
        return object;
    }

    public MVActionCell(Context context, AttributeSet atts) {
        super(context, atts);
        // Inflation happens in the constructor, so every view field is assigned before setObject
        // or setSelected can run.
        onInflate(context);
    }

    private void onInflate(Context context) {
        inflate(context, R.layout.playlist_actions_row, this);
        vwContainer = (FrameLayout) findViewById(R.id.playlist_item_row_flipview);
        mTitleLabel = (TextView) findViewById(R.id.title_label);
        mTitleLabelUnread = (TextView) findViewById(R.id.title_label_unread);
        mDateLabel = (TextView) findViewById(R.id.date_label);
        mDateLabelUnread = (TextView) findViewById(R.id.date_label_unread);
        mMvGroupList = (MVGroupsView) findViewById(R.id.mvgroup_list);
        mMvGroupListUnread = (MVGroupsView) findViewById(R.id.mvgroup_list_unread);
        mThumbnail = (ImageViewEx) findViewById(R.id.playlist_item_row_thumbnail);
        mThumbnailUnread = (ImageViewEx) findViewById(R.id.playlist_item_row_thumbnail_unread);
        mWrapper = (LinearLayout) findViewById(R.id.playlist_item_row_wrapper);
        mWrapperUnread = (LinearLayout) findViewById(R.id.playlist_item_row_wrapper_unread);

        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);  //0 means grayscale
        ColorFilter cf = new ColorMatrixColorFilter(matrix);
        // Only the read thumbnail gets the grayscale filter, so read rows look muted while unread
        // rows keep full color.
        mThumbnail.setColorFilter(cf);

        // Target sizes: the read thumbnail is a 100dp square, while the unread one spans the
        // default display width and is 205dp tall.
        mThumbnail.destinationWidth = DisplayEx.convertDpToPx(100);
        mThumbnail.destinationHeight = mThumbnail.destinationWidth;
        mThumbnailUnread.destinationWidth = DisplayEx.getDefaultDisplaySize().w;
        mThumbnailUnread.destinationHeight = DisplayEx.convertDpToPx(205);
    }

    public void reloadData() {
        if(object == null) return;

        // Both variants get the same text whichever one is shown, so neither keeps stale data from
        // an earlier action.
        mTitleLabel.setText(object.name);
        mTitleLabelUnread.setText(object.name);
        String dateLabel = DateEx.dateToLocaleString(object.getDateRange());
        mDateLabel.setText(dateLabel);
        mDateLabelUnread.setText(dateLabel);

        mMvGroupList.setObject(object);
        mMvGroupListUnread.setObject(object);

        if(object.isRead()) {
            this.mWrapper.setVisibility(View.VISIBLE);
            this.mWrapperUnread.setVisibility(View.GONE);
        } else {
            this.mWrapper.setVisibility(View.GONE);
            this.mWrapperUnread.setVisibility(View.VISIBLE);
        }

        // Both thumbnails are cleared before any load, so a reused cell does not show the previous
        // action's image in either variant.
        mThumbnail.clear();
        mThumbnailUnread.clear();

        if(object.isRead()) {
            // The loader is sized from the visible view's current width and height. Only that
            // variant loads an image, and the hidden one stays cleared.
            MVThumbnailLoader imageLoader = new MVThumbnailLoader(
                    object,
                    mThumbnail.getWidth(),
                    mThumbnail.getHeight());

            mThumbnail.setAsyncImage(imageLoader);
        }
        else {
            MVThumbnailLoader imageLoader = new MVThumbnailLoader(
                    object,
                    mThumbnailUnread.getWidth(),
                    mThumbnailUnread.getHeight());

            mThumbnailUnread.setAsyncImage(imageLoader);
        }

        // Read rows are also faded to 35% opacity across the whole cell. Unread rows are reset to
        // fully opaque, which matters when a reused cell goes from read to unread.
        if (object.isRead()) {
            this.setAlpha(0.35f);
        } else {
            this.setAlpha(1);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        // Selection is painted on both wrappers, so the highlight stays correct whichever variant
        // reloadData has made visible.
        super.setSelected(selected);
        if (selected) {
            mWrapper.setBackground(getResources().getDrawable(R.color.gray));
            mWrapperUnread.setBackground(getResources().getDrawable(R.color.gray));
        } else {
            mWrapper.setBackground(getResources().getDrawable(R.drawable.playlist_item_row_background));
            mWrapperUnread.setBackground(getResources().getDrawable(R.drawable.playlist_item_row_background));
        }
    }
}
