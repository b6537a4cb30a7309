/*
 * Shows one comment as an author line, its text, and an offline marker.
 * getSpannableStringForAuthor builds the author line. For anonymized comments it is the date
 * alone; otherwise it is the author ("you" for the current user) followed by the date, with the
 * leading part in the theme's accent color. isOffline works out the offline state lazily and
 * caches it per comment, and setObject resets that cache before binding.
 */
package com.pelnoro.mobileview.cells;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.pelnoro.mobileview.MVEnabledFeedbackConstants;
import com.pelnoro.mobileview.R;
import com.pelnoro.mobileview.objects.ApplicationEx;
import com.pelnoro.mobileview.sql.MVDatabase;
import com.pelnoro.mobileview.structure.MVComment;
import com.pelnoro.mobileview.structure.MVCompanyTheme;
import com.pelnoro.mobileview.structure.MVOfflineActionKeyConstants;
import com.pelnoro.shared.objects.DateEx;
import com.pelnoro.shared.objects.ObjectView;
import com.pelnoro.shared.objects.Reachability;

import org.apache.commons.lang3.StringUtils;

public class MVCommentCell extends ObjectView<MVComment> {
    protected TextView lblText;
    protected TextView lblAuthor;
    protected TextView lblOffline;

    /**
     * Tri-state cache: null means not yet computed for the current comment.
     */
    protected Boolean isOffline;

    public MVCommentCell(Context context) {
        super(context);
    }

    public MVCommentCell(Context context, AttributeSet atts) {
        super(context, atts);
    }

    public MVCommentCell(Context context, AttributeSet atts, int styleId) {
        super(context, atts, styleId);
    }

    @Override
    protected void onInflate(Context context) {
        setContentView(R.layout.feedback_comment);
        lblText = (TextView)findViewById(R.id.lblText);
        lblAuthor = (TextView)findViewById(R.id.lblAuthor);
        lblOffline = (TextView)findViewById(R.id.lblOffline);
    }

    protected SpannableString getSpannableStringForAuthor(MVComment comment) {
        MVCompanyTheme theme = MVCompanyTheme.getFor(comment);

        SpannableStringBuilder builder = new SpannableStringBuilder();

        // A comment is anonymized when the item's enabled feedback includes ANONYMIZED and the
        // comment is not the current user's. A userID of 0 always counts as someone else, even if
        // the current user ID is also 0.
        boolean isAnonymized =
                MVDatabase.getInstance().getEnabledFeedbackForItemID(comment.entryID, comment.companyID)
                        .contains(MVEnabledFeedbackConstants.ANONYMIZED) &&
                        (comment.userID == 0 || comment.userID != ApplicationEx.getInstance().getCurrentUserID());

        if(isAnonymized) {
            builder.append(DateEx.dateToLocaleString(comment.getCreatedDateTime()));
            // Anonymized comments show only the creation date, colored in full.
            builder.setSpan(new ForegroundColorSpan(theme.getAccentColor()), 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            if(comment.userID != 0 && comment.userID == ApplicationEx.getInstance().getCurrentUserID()) {
                builder.append(getString(R.string.you));
            } else {
                builder.append(comment.getName());
            }
            // The span covers only the name written so far, so the date appended after it keeps
            // the default color. An empty date adds nothing, not even the two spaces.
            builder.setSpan(new ForegroundColorSpan(theme.getAccentColor()), 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            String date = DateEx.dateToLocaleString(comment.getCreatedDateTime());
            if(!StringUtils.isEmpty(date)) {
                builder.append("  ");
                builder.append(date);
            }
        }

        return new SpannableString(builder);
    }

    @Override
    public void setObject(MVComment object) {
        // Clears the cached offline state so isOffline recomputes it for the new comment instead
        // of reusing the previous one.
        this.isOffline = null;

        super.setObject(object);
    }

    @Override
    protected void reloadData() {
        if(getObject() == null) return;

        lblOffline.setVisibility(isOffline() ? VISIBLE : GONE);

        lblAuthor.setText(getSpannableStringForAuthor(object));

        lblText.setText(object.text);
    }

    protected boolean isOffline() {
        if(isOffline == null) {
            Reachability.ReachabilityStatusConstants status = Reachability.getCurrentReachabilityStatus();
            // A comment counts as offline only while the network is unreachable. Even then, it
            // must have a negative ID or a pending EDITCOMMENT action stored for it.
            if (status == Reachability.ReachabilityStatusConstants.NotReachable) {
                isOffline = getObject().commentID < 0 ||
                    MVDatabase.getInstance().getOfflinePendingActionForAttribute(MVOfflineActionKeyConstants.EDITCOMMENT, getObject().companyID, getObject().entryID, getObject().commentID) != null;
            } else {
                isOffline = false;
            }
        }

        // The result is kept until the next setObject, so later reachability changes do not affect
        // the same comment.
        return isOffline;
    }
}
