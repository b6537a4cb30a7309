/*
 * Shows a feedback bar for one MVItem: thumb-up and thumb-down counts, a comment count and a
 * follow button, each shown or hidden by the feedback the database enables for that item.
 * setObject stores the item and calls reloadData, which rebuilds icons, visibility, counts and
 * activated states from the item and the database. A thumb or follow click flips the shown state,
 * records it with addOfflineItemAction and then calls reloadData, so the state left on screen is
 * read back from the item, not kept from the flip. The three icons come from one static set shared
 * by all bars, and each bar draws its own copies.
 */
package com.pelnoro.mobileview.cells;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnoro.mobileview.MVEnabledFeedbackConstants;
import com.pelnoro.mobileview.R;
import com.pelnoro.mobileview.sql.MVDatabase;
import com.pelnoro.mobileview.structure.MVCompanyTheme;
import com.pelnoro.mobileview.structure.MVItem;
import com.pelnoro.mobileview.structure.MVOfflineActionKeyConstants;
import com.pelnoro.shared.controls.FrameLayoutEx;
import com.pelnoro.shared.objects.ApplicationEx;
import com.pelnoro.shared.objects.DrawableEx;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class FeedbackBarView extends FrameLayoutEx {
    /**
     * Shared by every instance and built only once; see getIconDrawables. Views draw copies made
     * from these, which share their images.
     */
    private static ArrayList<StateListDrawable> iconDrawables;
    /**
     * Shown only while comment feedback is enabled; the thumb-up handler checks its visibility
     * before also recording a follow.
     */
    protected FeedbackFollowButton cmdFollow;
    protected LinearLayout vwThumbUp, vwThumbDown, vwComment;
    /**
     * Optional callbacks; null means a click does only the built-in work. For the comment view,
     * the listener is its only behavior.
     */
    protected View.OnClickListener onThumbUpClickListener, onThumbDownClickListener, onCommentClickListener;
    protected TextView lblThumbsUp, lblThumbsDown, lblComments;
    protected ImageView imgThumbsUp, imgThumbsDown, imgComments;
    /**
     * The item shown. reloadData and every click handler read its itemID and companyID, so
     * setObject must be called before the first click.
     */
    protected MVItem object;

    /**
     * onInflate must have run first, since reloadData writes into the child views.
     */
    public void setObject(MVItem object) {
        this.object = object;
        reloadData();
    }

    /**
     * super is not called, so only the four child controls receive the listener and the bar itself
     * keeps none.
     */
    @Override
    public void setOnLongClickListener(View.OnLongClickListener onLongClickListener) {
        // the long click listener is forwarded to each child control.
        vwThumbUp.setOnLongClickListener(onLongClickListener);
        vwThumbDown.setOnLongClickListener(onLongClickListener);
        vwComment.setOnLongClickListener(onLongClickListener);
        cmdFollow.setOnLongClickListener(onLongClickListener);
    }

    public void setOnCommentClickListener(View.OnClickListener onCommentClickListener) {
        this.onCommentClickListener = onCommentClickListener;
    }
    

    public void setOnThumbUpClickListener(View.OnClickListener onThumbUpClickListener) {
        this.onThumbUpClickListener = onThumbUpClickListener;
    }

    public void setOnThumbDownClickListener(View.OnClickListener onThumbDownClickListener) {
        this.onThumbDownClickListener = onThumbDownClickListener;
    }

    public FeedbackBarView(Context context) {
        super(context);
    }

    public FeedbackBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FeedbackBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onInflate(Context context) {
        setContentView(R.layout.feedback_bar);
        cmdFollow = (FeedbackFollowButton) findViewById(R.id.cmdFollow);
        vwThumbUp = (LinearLayout) findViewById(R.id.vwThumbUp);
        vwThumbDown = (LinearLayout) findViewById(R.id.vwThumbDown);
        vwComment = (LinearLayout) findViewById(R.id.vwComment);

        lblThumbsUp = (TextView) findViewById(R.id.lblThumbsUp);
        lblThumbsDown = (TextView) findViewById(R.id.lblThumbsDown);
        lblComments = (TextView) findViewById(R.id.lblComments);

        imgThumbsUp = (ImageView) findViewById(R.id.imgThumbsUp);
        imgThumbsDown = (ImageView) findViewById(R.id.imgThumbsDown);
        imgComments = (ImageView) findViewById(R.id.imgComments);

        vwThumbUp.setOnClickListener(
                new OnClickListener() {
                    public void onClick(View v) {
                        // The external listener runs before the toggle, so it sees the previous
                        // state. The toggle turns the shown state, which reloadData takes from
                        // object.isUserThumbUp().
                        if (onThumbUpClickListener != null) onThumbUpClickListener.onClick(v);
                        imgThumbsUp.setActivated(!imgThumbsUp.isActivated());
                        if (imgThumbsUp.isActivated()) {
                            // if we've selected this, we disable our thumb down and follow the item.
                            MVDatabase.getInstance().addOfflineItemAction(object.itemID, object.companyID, MVOfflineActionKeyConstants.THUMB_DOWN, false);
                            // A follow is recorded only while cmdFollow is visible, which
                            // reloadData ties to comment feedback.
                            if (cmdFollow.getVisibility() == View.VISIBLE)
                                MVDatabase.getInstance().addOfflineItemAction(object.itemID, object.companyID, MVOfflineActionKeyConstants.FOLLOW, true);
                        }
                        // Recorded on both paths with the flipped state; turning thumb up off
                        // records THUMB_UP false only and leaves thumb down and follow as they
                        // were.
                        MVDatabase.getInstance().addOfflineItemAction(object.itemID, object.companyID, MVOfflineActionKeyConstants.THUMB_UP, imgThumbsUp.isActivated());
                        reloadData();
                    }
                }
        );
        vwThumbDown.setOnClickListener(
                new OnClickListener() {
                    public void onClick(View v) {
                        if (onThumbDownClickListener != null) onThumbDownClickListener.onClick(v);
                        // Mirrors the thumb-up handler, except that turning thumb down on clears
                        // thumb up but never touches follow.
                        imgThumbsDown.setActivated(!imgThumbsDown.isActivated());
                        if (imgThumbsDown.isActivated())
                            MVDatabase.getInstance().addOfflineItemAction(object.itemID, object.companyID, MVOfflineActionKeyConstants.THUMB_UP, false);
                        // E.g. going from on to off stores THUMB_DOWN false and nothing else.
                        MVDatabase.getInstance().addOfflineItemAction(object.itemID, object.companyID, MVOfflineActionKeyConstants.THUMB_DOWN, imgThumbsDown.isActivated());
                        reloadData();
                    }
                }
        );
        vwComment.setOnClickListener(
                new OnClickListener() {
                    public void onClick(View v) {
                        // Comment clicks change no state here; with no listener set they do
                        // nothing.
                        if (onCommentClickListener != null) {
                            onCommentClickListener.onClick(v);
                        }
                    }
                }
        );
        cmdFollow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shown follow state is flipped and stored. reloadData then sets activated
                // from object.isUserFollowing().
                cmdFollow.setActivated(!cmdFollow.isActivated());
                // The flipped value is read after setActivated, which on FeedbackFollowButton also
                // redraws its labels at once.
                MVDatabase.getInstance().addOfflineItemAction(object.itemID, object.companyID, MVOfflineActionKeyConstants.FOLLOW, cmdFollow.isActivated());
                reloadData();
            }
        });
    }

    /**
     * Builds three StateListDrawables once, in the order thumb up, thumb down, comment, which
     * reloadData reads by index 0 to 2. The accent color of the activated comment icon comes from
     * the theme passed on the first call; later calls return the cached list and ignore their
     * argument.
     */
    private static ArrayList<StateListDrawable> getIconDrawables(MVCompanyTheme companyTheme) {
        if (iconDrawables == null) {
            // lazy-load the icons once.  These icons are shared by every view, so
            // we don't want to cost memory by creating more than needed.
            Context context = ApplicationEx.getInstance().getApplicationContext();
            ArrayList<StateListDrawable> drawables = new ArrayList<StateListDrawable>();
            StateListDrawable thumbUp = new StateListDrawable();
            // The activated entry is added before the empty state set, because a StateListDrawable
            // uses the first matching entry and an empty set matches every state.
            thumbUp.addState(new int[]{android.R.attr.state_activated}, context.getResources().getDrawable(R.drawable.like_lined_activated));
            thumbUp.addState(new int[]{}, DrawableEx.getDrawableWithColorFilter(context.getResources().getDrawable(R.drawable.like_lined), Color.GRAY));
            drawables.add(thumbUp);
            StateListDrawable thumbDown = new StateListDrawable();
            thumbDown.addState(new int[]{android.R.attr.state_activated}, context.getResources().getDrawable(R.drawable.dislike_lined_activated));
            thumbDown.addState(new int[]{}, DrawableEx.getDrawableWithColorFilter(context.getResources().getDrawable(R.drawable.dislike_lined), Color.GRAY));
            drawables.add(thumbDown);
            StateListDrawable comment = new StateListDrawable();
            // Only the activated comment icon takes the accent color; the activated thumb icons
            // use their images untinted.
            comment.addState(new int[]{android.R.attr.state_activated}, DrawableEx.getDrawableWithColorFilter(context.getResources().getDrawable(R.drawable.comment_solid_activated), companyTheme.getAccentColor()));
            comment.addState(new int[]{}, DrawableEx.getDrawableWithColorFilter(context.getResources().getDrawable(R.drawable.comment_lined), Color.GRAY));
            drawables.add(comment);
            // Assigned only after all three are built, so the cached list is never seen partly
            // filled.
            iconDrawables = drawables;
        }
        return iconDrawables;
    }

    /**
     * Resets every visual from the item and its enabled-feedback set each time it runs, so calling
     * it again after any click or setObject is harmless.
     */
    protected void reloadData() {
        List<StateListDrawable> drawables = getIconDrawables(MVCompanyTheme.getFor(object));
        // The enabled set picks the parts shown: e.g. {THUMB_UP, COMMENT} shows thumb up, the
        // follow button and the comment icon and count, and hides thumb down.
        EnumSet<MVEnabledFeedbackConstants> enabledFeedback = MVDatabase.getInstance().getEnabledFeedbackForItemID(object.itemID, object.companyID);
        // Each bar draws its own copy, so its activated state is not shared with other bars.
        imgThumbsUp.setImageDrawable(drawables.get(0).getConstantState().newDrawable());
        imgThumbsDown.setImageDrawable(drawables.get(1).getConstantState().newDrawable());
        imgComments.setImageDrawable(drawables.get(2).getConstantState().newDrawable());
        vwThumbUp.setVisibility(enabledFeedback.contains(MVEnabledFeedbackConstants.THUMB_UP) ? View.VISIBLE : View.GONE);
        vwThumbDown.setVisibility(enabledFeedback.contains(MVEnabledFeedbackConstants.THUMB_DOWN) ? View.VISIBLE : View.GONE);
        // The follow button is tied to COMMENT, so it shows and hides together with the comment
        // parts.
        cmdFollow.setVisibility(enabledFeedback.contains(MVEnabledFeedbackConstants.COMMENT) ? View.VISIBLE : View.GONE);
        imgComments.setVisibility(enabledFeedback.contains(MVEnabledFeedbackConstants.COMMENT) ? View.VISIBLE : View.GONE);
        lblComments.setVisibility(!enabledFeedback.contains(MVEnabledFeedbackConstants.COMMENT) ? View.GONE : View.VISIBLE);
        // Counts are written while the label itself is not GONE; this method changes only the
        // parent views' visibility, never these two labels'.
        if (lblThumbsUp.getVisibility() != View.GONE)
            lblThumbsUp.setText(String.valueOf(object.getNumberOfThumbsUp()));
        if (lblThumbsDown.getVisibility() != View.GONE)
            lblThumbsDown.setText(String.valueOf(object.getNumberOfThumbsDown()));
        // With comments disabled, the comment count, unread marker and follow button keep whatever
        // they showed before.
        if (enabledFeedback.contains(MVEnabledFeedbackConstants.COMMENT)) {
            lblComments.setText(String.valueOf(object.getNumberOfComments()));
            imgComments.setActivated(object.hasUnreadComments());
            // setObject and setActivated each make the button redraw; setActivated goes second so
            // the final text matches isUserFollowing.
            cmdFollow.setObject(object);
            cmdFollow.setActivated(object.isUserFollowing());
        }
        // These run whether or not the thumbs are enabled, so hidden thumb views still carry the
        // item's state.
        imgThumbsUp.setActivated(object.isUserThumbUp());
        imgThumbsDown.setActivated(object.isUserThumbDown());
    }
}
