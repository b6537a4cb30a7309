/*
 * Binds one MVItem into a list row that holds read and unread layouts, a feedback bar with comment
 * and thumb buttons, a new-comments badge and a selection overlay. onInflate looks up the views,
 * fixes thumbnail target sizes, and wires child clicks to forwarding listeners that callers set
 * later. reloadData then uses the item's enabled feedback, follow state and read flag to decide
 * which parts are visible, and binds only those. Selection and action mode are kept as separate
 * state and combined in reloadSelection to style the overlay.
 */
package com.pelnoro.mobileview.cells;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnoro.mobileview.MVEnabledFeedbackConstants;
import com.pelnoro.mobileview.R;
import com.pelnoro.mobileview.controls.ImageViewEx;
import com.pelnoro.mobileview.controls.MVItemInfoView;
import com.pelnoro.mobileview.objects.MVThumbnailLoader;
import com.pelnoro.mobileview.structure.MVCompanyTheme;
import com.pelnoro.mobileview.structure.MVItem;
import com.pelnoro.shared.objects.DisplayEx;
import com.pelnoro.shared.objects.ObjectView;

public class MVCellItem extends ObjectView<MVItem> {
    protected FrameLayout vwContainer;
    protected FeedbackBarView vwFeedbackBar;
    protected View vwFeedbackBorder;
    protected TextView lblFeedbackNewComments;
    protected LinearLayout vwReadItem;
    protected LinearLayout vwUnreadItem;
    protected MVItemInfoView vwUnreadInfo;
    protected MVItemInfoView vwReadInfo;
    protected ImageViewEx imgReadThumbnail;
    protected ImageViewEx imgUnreadThumbnail;
    protected View vwSelection;
    /**
     * Kept apart from the base class listener so the selection overlay can forward clicks to it
     * with this cell as the source view.
     */
    private OnClickListener onClickListener;
    /**
     * The three feedback listeners may be null. The forwarding handlers wired in onInflate check
     * them on each click, so they can be set or replaced at any time after inflation.
     */
    protected OnClickListener onCommentClickListener;
    protected OnClickListener onThumbUpClickListener;
    protected OnClickListener onThumbDownClickListener;

    public MVCellItem(Context context) {
        super(context);
    }

    public MVCellItem(Context context, AttributeSet atts, int styleId) {
        super(context, atts, styleId);
    }

    public MVCellItem(Context context, AttributeSet atts) {
        super(context, atts);
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener onLongClickListener) {
        super.setOnLongClickListener(onLongClickListener);
        vwReadInfo.setOnLongClickListener(onLongClickListener);
        vwUnreadInfo.setOnLongClickListener(onLongClickListener);
        vwFeedbackBar.setOnLongClickListener(onLongClickListener);
    }

    public void setOnCommentClickListener(OnClickListener onCommentClickListener) {
        this.onCommentClickListener = onCommentClickListener;
    }

    public void setOnThumbUpClickListener(OnClickListener onThumbUpClickListener) {
        this.onThumbUpClickListener = onThumbUpClickListener;
    }

    public void setOnThumbDownClickListener(OnClickListener onThumbDownClickListener) {
        this.onThumbDownClickListener = onThumbDownClickListener;
    }

    @Override
    protected void onInflate(Context context) {
        setContentView(R.layout.playlist_item_row);
        vwContainer = (FrameLayout) findViewById(R.id.vwItemContainer);
        vwFeedbackBar = (FeedbackBarView) findViewById(R.id.vwFeedbackBar);
        vwFeedbackBorder = findViewById(R.id.vwFeedbackBorder);
        lblFeedbackNewComments = (TextView) findViewById(R.id.lblFeedbackNewComments);
        vwSelection = findViewById(R.id.vwSelection);
        imgReadThumbnail = (ImageViewEx) findViewById(R.id.imgReadThumbnail);
        imgUnreadThumbnail = (ImageViewEx) findViewById(R.id.imgUnreadThumbnail);
        vwReadItem = (LinearLayout) findViewById(R.id.vwReadItem);
        vwUnreadItem = (LinearLayout) findViewById(R.id.vwUnreadItem);
        vwUnreadInfo = (MVItemInfoView) findViewById(R.id.vwUnreadInfo);
        vwReadInfo = (MVItemInfoView) findViewById(R.id.vwReadInfo);

        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);  //0 means grayscale
        ColorFilter cf = new ColorMatrixColorFilter(matrix);
        // Only the read thumbnail is desaturated; the unread one keeps full color.
        imgReadThumbnail.setColorFilter(cf);

        // Target sizes: the read thumbnail is a 100dp square, and the unread one is the default
        // display width by 205dp.
        imgReadThumbnail.destinationWidth = DisplayEx.convertDpToPx(100);
        imgReadThumbnail.destinationHeight = imgReadThumbnail.destinationWidth;
        imgUnreadThumbnail.destinationWidth = DisplayEx.getDefaultDisplaySize().w;
        imgUnreadThumbnail.destinationHeight = DisplayEx.convertDpToPx(205);

        // The badge and the bar's comment button both route to onCommentClickListener, so either
        // one triggers the same comment handling.
        lblFeedbackNewComments.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(onCommentClickListener != null)
                    onCommentClickListener.onClick(view);
            }
        });

        vwFeedbackBar.setOnCommentClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(onCommentClickListener != null)
                    onCommentClickListener.onClick(view);
            }
        });

        vwFeedbackBar.setOnThumbUpClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(onThumbUpClickListener != null)
                    onThumbUpClickListener.onClick(view);
            }
        });

        vwFeedbackBar.setOnThumbDownClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(onThumbDownClickListener != null)
                    onThumbDownClickListener.onClick(view);
            }
        });

        // The overlay reports the click with the cell itself rather than the overlay view, so the
        // listener sees the same source as a click on the cell.
        vwSelection.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onClickListener != null)
                    onClickListener.onClick(MVCellItem.this);
            }
        });
    }

    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        // Stores the listener for the overlay to use and also registers it on the cell through the
        // base class.
        this.onClickListener = onClickListener;
        super.setOnClickListener(this.onClickListener);
    }

    @Override
    public void reloadData() {
        if(object == null) return;

        MVCompanyTheme theme = MVCompanyTheme.getFor(object);

        // The bar is hidden only when none of the three feedback kinds is enabled. For example, an
        // enabledFeedback holding just THUMB_UP keeps it visible.
        boolean hideFeedbackBar = !object.enabledFeedback.contains(MVEnabledFeedbackConstants.COMMENT) &&
            !object.enabledFeedback.contains(MVEnabledFeedbackConstants.THUMB_DOWN) && !object.enabledFeedback.contains(MVEnabledFeedbackConstants.THUMB_UP);
        // The badge needs all three conditions: comments enabled, the user following the item, and
        // unread comments present. With THUMB_UP alone it stays hidden because COMMENT is missing.
        boolean hideNewComments = !object.enabledFeedback.contains(MVEnabledFeedbackConstants.COMMENT) ||
            !object.isUserFollowing() || !object.hasUnreadComments();
        vwFeedbackBorder.setVisibility(hideFeedbackBar ? View.GONE : View.VISIBLE);
        vwFeedbackBar.setVisibility(hideFeedbackBar ? View.GONE : View.VISIBLE);
        lblFeedbackNewComments.setVisibility(hideNewComments ? View.GONE : View.VISIBLE);

        // Binding is skipped when the bar is gone, so a hidden bar keeps whatever item it had
        // before.
        if(vwFeedbackBar.getVisibility() != View.GONE)
            vwFeedbackBar.setObject(object);

        // Bind new comments
        if(lblFeedbackNewComments.getVisibility() != View.GONE) {
            long unreadComments = object.getNumberOfUnreadComments();
            lblFeedbackNewComments.setTextColor(theme.getIconColor());
            lblFeedbackNewComments.setBackgroundColor(theme.getAccentColor());
            // The count, cast to int, picks the plural form, and the original value is also the
            // format argument. For 3 unread comments, the form for 3 is chosen and filled with 3.
            lblFeedbackNewComments.setText(String.format(getResources().getQuantityString(R.plurals.CommentNewCount, (int) unreadComments), unreadComments));
        }

        // Both thumbnails are cleared first so a reused row never shows the previous item's image.
        imgReadThumbnail.clear();
        imgUnreadThumbnail.clear();

        if(object.isRead()) {
            vwReadItem.setVisibility(View.VISIBLE);
            vwUnreadItem.setVisibility(View.GONE);
        } else {
            vwReadItem.setVisibility(View.GONE);
            vwUnreadItem.setVisibility(View.VISIBLE);
        }

        // Only the visible variant's info view is bound, and only its thumbnail starts an
        // asynchronous load, sized from that view's current width and height.
        if(object.isRead()) {
            vwReadInfo.setObject(object);

            MVThumbnailLoader imageLoader = new MVThumbnailLoader(
                object,
                imgReadThumbnail.getWidth(),
                imgReadThumbnail.getHeight());

            imgReadThumbnail.setAsyncImage(imageLoader);
        }
        else {
            vwUnreadInfo.setObject(object);

            MVThumbnailLoader imageLoader = new MVThumbnailLoader(
                object,
                imgUnreadThumbnail.getWidth(),
                imgUnreadThumbnail.getHeight());

            imgUnreadThumbnail.setAsyncImage(imageLoader);
        }
    }

    /**
     * setSelected records selection here without calling the base method, and reloadSelection
     * combines it with actionMode.
     */
    private boolean _isSelected = false;

    protected ActionMode actionMode;

    @Override
    public void setSelected(boolean selected) {
        _isSelected = selected;
        reloadSelection();
    }

    private void reloadSelection() {
        // Selected rows get the darker black50 overlay. Unselected rows get black10, shown only
        // while an action mode is set and hidden otherwise.
        if(_isSelected) {
            vwSelection.setBackgroundColor(getResources().getColor(R.color.black50));
            vwSelection.setVisibility(View.VISIBLE);
        }
        else {
            vwSelection.setBackgroundColor(getResources().getColor(R.color.black10));
            vwSelection.setVisibility(actionMode == null ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The null check covers calls made before onInflate has assigned the bar. The bar mirrors
        // the cell's resulting enabled state.
        if(vwFeedbackBar != null) vwFeedbackBar.setEnabled(this.isEnabled());
    }

    public void setActionMode(ActionMode actionMode) {
        // Starting or ending an action mode redraws the overlay at once; passing null hides it for
        // unselected rows.
        this.actionMode = actionMode;
        reloadSelection();
    }
}
