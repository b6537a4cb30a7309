/*
 * Fetches the feedback and comments for one playlist entry that changed since lastUpdate, and
 * stores them locally. onData saves the feedback, every returned comment and the clearing of
 * offline actions inside one database transaction, which is committed only if every step succeeds.
 */
package com.pelnoro.mobileview.server;

import com.pelnoro.mobileview.sql.MVDatabase;
import com.pelnoro.mobileview.structure.MVComment;
import com.pelnoro.mobileview.structure.MVFeedback;
import com.pelnoro.shared.objects.JSONObjectEx;

import java.util.HashMap;

import org.json.JSONException;

import static com.pelnoro.mobileview.server.MVServerStatusConstants.OK;

/*

    DO THE FEEDBACK SYNC
    --------------------

 */

public class MVSyncFeedback extends MVServerRequest<MVSyncFeedback> {
    public long companyID;
    public long entryID;
    public long lastUpdate;

    @Override
    protected void onRequest(HashMap<String, Object> params) {
        super.onRequest(params);

        params.put("module", "getFeedbackForPlaylistItem");
        params.put("lastUpdate", lastUpdate);
        params.put("companyID", companyID);
        params.put("entryID", entryID);
    }

    @Override
    protected void onData(JSONObjectEx data) throws JSONException {

        if (status != OK) {
            return;
        }

        // check if there are any keys available
        if (data.getAllKeys().size() == 0) {
            return;
        }

        MVDatabase.getInstance().enterTransaction();

        try {
            MVFeedback feedback = new MVFeedback(data);
            // Invalid feedback is skipped, but the comments in the same reply are still saved.
            if (feedback.isValid()) {
                MVDatabase.getInstance().saveFeedback(feedback);
            }

            // connect the comments to the company ID
            if (data.has("comments")) {
                for (JSONObjectEx commentData : data.getJSONObjects("comments")) {
                    MVComment comment = new MVComment(commentData);
                    // Each returned comment is tagged with the requested companyID before it is
                    // saved.
                    comment.companyID = companyID;
                    MVDatabase.getInstance().saveComment(comment);
                }
            }

            // clear the offline actions after a sync
            MVDatabase.getInstance().clearOfflineActions();
        } catch (JSONException | RuntimeException e) {
            // A failed reply leaves the stored feedback and offline actions as they were.
            MVDatabase.getInstance().abortTransaction();
            throw e;
        }

        // Reached only when nothing was thrown, so the commit never follows an abort.
        MVDatabase.getInstance().exitTransaction();
    }
}
