/*
 * Shows a follow or unfollow label and a follower count for an MVItem, chosen by the view's
 * activated state. Both setObject and setActivated redraw at once through reloadData, which reads
 * both the object and the state, so the text matches whichever of the two was set last.
 */
package com.pelnoro.mobileview.cells;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

import com.pelnoro.mobileview.R;
import com.pelnoro.mobileview.structure.MVCompanyTheme;
import com.pelnoro.mobileview.structure.MVItem;
import com.pelnoro.shared.objects.ObjectView;

public class FeedbackFollowButton extends ObjectView<MVItem> {
    protected TextView lblFollow, lblFollowers;

    @Override
    public void setObject(MVItem object) {
        this.object = object;
        reloadData();
    }

    public FeedbackFollowButton(Context context) {
        super(context);
    }

    public FeedbackFollowButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FeedbackFollowButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Overridden so any state change, including the toggle in FeedbackBarView's follow click,
     * redraws the labels.
     */
    @Override
    public void setActivated(boolean activated) {
        super.setActivated(activated);
        reloadData();
    }

    @Override
    protected void onInflate(Context context) {
        setContentView(R.layout.feedback_follow);
        lblFollow = (TextView) findViewById(R.id.lblFollow);
        lblFollowers = (TextView) findViewById(R.id.lblFollowers);
    }

    @Override
    public void reloadData() {
        MVCompanyTheme companyTheme = MVCompanyTheme.getFor(object);
        // Activated means following: the followers1 format and an unfollow label in gray;
        // otherwise followers0 and a follow label in the theme accent color. A null object shows a
        // count of 0.
        if (super.isActivated()) {
            lblFollowers.setText(String.format(getResources().getString(R.string.followers1), object != null ? object.getNumberOfFollowers() : 0L));
            lblFollow.setText(R.string.unfollow);
            lblFollow.setTextColor(Color.GRAY);
        } else {
            lblFollowers.setText(String.format(getResources().getString(R.string.followers0), object != null ? object.getNumberOfFollowers() : 0L));
            lblFollow.setTextColor(companyTheme.getAccentColor());
            lblFollow.setText(R.string.follow);
        }
    }
}
