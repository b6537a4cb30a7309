/*
 * Shows a Comments title and up to three recent comments for an MVItem. setObject calls
 * reloadData, which reads the item's comments from MVDatabase, keeps the visible ones and turns
 * each into a colored line through getStringForComment.
 */
package com.pelnoro.mobileview.cells;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.google.common.collect.Collections2;
import com.pelnoro.mobileview.R;
import com.pelnoro.mobileview.sql.MVDatabase;
import com.pelnoro.mobileview.structure.MVComment;
import com.pelnoro.mobileview.structure.MVCompanyTheme;
import com.pelnoro.mobileview.structure.MVItem;
import com.pelnoro.shared.controls.FrameLayoutEx;
import com.pelnoro.shared.objects.DateEx;

import java.util.ArrayList;
import java.util.List;

public class FeedbackPreviewView extends FrameLayoutEx {
    protected TextView lblTitle, lblHistory0, lblHistory1, lblHistory2;
    protected MVItem object;

    public void setObject(MVItem object) {
        this.object = object;
        reloadData();
    }

    public FeedbackPreviewView(Context context) {
        super(context);
    }

    public FeedbackPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FeedbackPreviewView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onInflate(Context context) {
        setContentView(R.layout.feedback_preview);
        lblTitle = (TextView) findViewById(R.id.lblTitle);
        lblHistory0 = (TextView) findViewById(R.id.lblHistory0);
        lblHistory1 = (TextView) findViewById(R.id.lblHistory1);
        lblHistory2 = (TextView) findViewById(R.id.lblHistory2);
    }

    /**
     * Builds "date  text" with two spaces between. A read comment is all gray; an unread one
     * colors only the date with the comment's theme accent and leaves the text in the label's own
     * color. Returns null for a null comment, which clears the label.
     */
    protected SpannableString getStringForComment(MVComment comment) {
        if (comment == null) return null;
        MVCompanyTheme companyTheme = MVCompanyTheme.getFor(comment);
        String date = DateEx.dateToLocaleString(comment.getCreatedDateTime());
        SpannableStringBuilder ssb = new SpannableStringBuilder(String.format("%s  %s", date, comment.text));
        if (comment.isRead()) {
            ssb.setSpan(new ForegroundColorSpan(Color.GRAY), 0, ssb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        } else {
            ssb.setSpan(new ForegroundColorSpan(companyTheme.getAccentColor()), 0, date.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
        return new SpannableString(ssb);
    }

    /**
     * Shows the last three visible comments in the order the comments screen lists them. Labels
     * without a comment are hidden.
     */
    protected void reloadData() {
        // With no item, the labels keep what they showed before.
        if (object == null) return;
        // Copied into a list because Collections2.filter returns a plain Collection, which has no
        // get by index.
        List<MVComment> comments = new ArrayList<>(Collections2.filter(
                MVDatabase.getInstance().getCommentsForItemID(object.itemID, object.companyID), MVComment.filterByVisible));
        lblTitle.setText(R.string.comments);
        TextView[] labels = {lblHistory0, lblHistory1, lblHistory2};
        // Index of the first of the last three: with 5 comments first is 2 and the labels show
        // comments 2, 3 and 4; with 2 comments first is 0 and the third label is hidden.
        int first = Math.max(0, comments.size() - labels.length);
        for (int i = 0; i < labels.length; i++) {
            MVComment comment = first + i < comments.size() ? comments.get(first + i) : null;
            labels[i].setText(getStringForComment(comment));
            labels[i].setVisibility(comment != null ? VISIBLE : GONE);
        }
    }
}
