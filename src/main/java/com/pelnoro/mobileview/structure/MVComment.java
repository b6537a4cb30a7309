/*
 * Models a comment on an entry, built from a cursor or from a JSON object, with Guava predicates
 * for keeping visible or unread comments. Whether a comment is read depends on the current user
 * from ApplicationEx and on the last-read comment id that MVDatabase stores for the entry, company
 * and user. The display name falls back to the e-mail address when no name parts are present.
 */
package com.pelnoro.mobileview.structure;

import com.google.common.base.Predicate;
import com.pelnoro.mobileview.objects.ApplicationEx;
import com.pelnoro.mobileview.sql.MVDatabase;
import com.pelnoro.shared.objects.CursorEx;
import com.pelnoro.shared.objects.DateEx;
import com.pelnoro.shared.objects.JSONObjectEx;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

public class MVComment {

    /**
     * This pattern is used to parse the created timestamp in getCreatedDateTime.
     */
    public static final String DATE_STRING_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static Predicate<MVComment> filterByVisible = new Predicate<MVComment>() {
        public boolean apply(MVComment comment) {
            // Keeps comments that are not deleted, because isHidden reflects only isDeleted.
            return (comment.isHidden() == false);
        }
    };

    public static Predicate<MVComment> filterByUnread = new Predicate<MVComment>() {
        public boolean apply(MVComment comment) {
            return (comment.isRead() == false);
        }
    };

    public long commentID;
    public long companyID;
    public long entryID;
    public long userID;

    public String text;
    public String created;
    public String lastModified;

    public String firstName;
    public String surName;
    public String email;

    public boolean isDeleted;

    public MVComment() {
    }

    public MVComment(CursorEx cursor) throws JSONException {
        commentID = cursor.getLong("commentID");
        // If commentID reads as 0, the id key is used instead.
        if (commentID == 0) commentID = cursor.getLong("id");

        text = cursor.getString("text");
        created = cursor.getString("created");
        entryID = cursor.getLong("entryID");
        companyID = cursor.getLong("companyID");

        lastModified = cursor.getString("lastModified");
        // A null or empty lastModified is replaced by created. The JSON constructor keeps the
        // value exactly as it was read.
        if (StringUtils.isEmpty(lastModified)) lastModified = created;

        firstName = cursor.getString("firstname");
        surName = cursor.getString("surname");
        email = cursor.getString("email");
        userID = cursor.getLong("userID");
        // Any nonzero isUserComment replaces the stored userID with the current user's id.
        if (cursor.getLong("isUserComment") != 0) userID = ApplicationEx.getInstance().getCurrentUserID();
        isDeleted = (cursor.getLong("isDeleted") == 1);
    }

    public MVComment(JSONObjectEx jsonObject) throws JSONException {
        // The JSON path takes the larger of id and commentID, so id 0 with commentID 42 and id 42
        // with commentID 0 both give 42.
        commentID = Math.max(jsonObject.getLong("id"), jsonObject.getLong("commentID"));
        text = jsonObject.getString("text");
        created = jsonObject.getString("created");
        entryID = jsonObject.getLong("entryID");
        companyID = jsonObject.getLong("companyID");
        lastModified = jsonObject.getString("lastModified");
        firstName = jsonObject.getString("firstname");
        surName = jsonObject.getString("surname");
        email = jsonObject.getString("email");
        userID = jsonObject.getLong("userID");
        if (jsonObject.getLong("isUserComment") != 0) userID = ApplicationEx.getInstance().getCurrentUserID();
        isDeleted = (jsonObject.getLong("isDeleted") == 1);
    }

    public Date getCreatedDateTime() {
        return DateEx.dateFromEUSTOCK(this.created, DATE_STRING_FORMAT);
    }

    public boolean isRead() {
        // The current user's own comments always count as read.
        if (this.userID == ApplicationEx.getInstance().getCurrentUserID()) return true;
        // A comment is read when the stored last-read id for its entry is at least this commentID.
        // For example, a last-read id of 40 makes comment 40 read and comment 41 unread.
        return (MVDatabase.getInstance().getLastReadCommentIDForItemID(this.entryID, this.companyID, ApplicationEx.getInstance().getCurrentUserID()) >= this.commentID);
    }

    public String getName() {
        // Fall back to the e-mail address when no name is known
        if (StringUtils.isEmpty(this.firstName) && StringUtils.isEmpty(this.surName)) return this.email;
        // Each part is trimmed, and then the joined result is trimmed too, so first name "Ann"
        // with an empty surname gives "Ann" rather than "Ann ".
        return StringUtils.trim(String.format("%s %s", StringUtils.trimToEmpty(this.firstName), StringUtils.trimToEmpty(this.surName)));
    }

    public boolean isHidden() {
        return this.isDeleted;
    }

}
