/*
 * Replays one queued offline action against the server. go1 takes a pending action from the local
 * database and finishes at once if there is none. Otherwise onRequest turns the action's key into
 * a module name and parameters, onData handles the reply to a created comment, and onResponse
 * either removes the action, postpones it or counts a failed attempt. Every callback reads the
 * shared _action field, so go1 has to load it before any of them runs.
 */
package com.pelnoro.mobileview.server;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnoro.mobileview.objects.ApplicationEx;
import com.pelnoro.mobileview.sql.MVDatabase;
import com.pelnoro.mobileview.structure.MVComment;
import com.pelnoro.mobileview.structure.MVOfflineAction;
import com.pelnoro.mobileview.structure.MVOfflineActionKeyConstants;
import com.pelnoro.shared.objects.JSONObjectEx;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

import static com.pelnoro.mobileview.server.MVServerStatusConstants.NETWORK;
import static com.pelnoro.mobileview.server.MVServerStatusConstants.OK;
import static com.pelnoro.mobileview.server.MVServerStatusConstants.UNKNOWN;

public class MVSyncAction extends MVServerRequest<MVSyncAction> {

    /**
     * The pending action that go1 loads; it is null until go1 finds one.
     */
    private MVOfflineAction _action;

    @Override
    protected void onRequest(HashMap<String, Object> params) {
        super.onRequest(params);

        // Each key selects a server module. A key without a case throws, so any new offline action
        // key needs a branch here.
        switch (_action.key) {
            case READ:
            case FAVOURITE:
                params.put("module", "markPlaylistItem");
                params.put("companyID", _action.companyID);
                params.put("entryID", _action.objectID);
                // READ and FAVOURITE use the same module and differ only in the key string they
                // send.
                params.put("key", _action.key == MVOfflineActionKeyConstants.READ ? "viewed" : "favourite");
                // Any value other than 1 is sent as 0, so the server only ever receives 0 or 1.
                params.put("state", _action.value == 1 ? 1 : 0);
                break;
            case PUSH_RECEIVED:
                params.put("module", "setReceivedPush");
                params.put("companyID", _action.companyID);
                params.put("pushID", _action.objectID);
                break;
            case THUMB_UP:
            case THUMB_DOWN:
            case FOLLOW:
                // Maps the three feedback keys to the server's key strings; only those three keys
                // reach this branch, so the lookup always finds an entry.
                Map<MVOfflineActionKeyConstants, String> mapKeys = new HashMap<>();
                mapKeys.put(MVOfflineActionKeyConstants.THUMB_UP, "thumbup");
                mapKeys.put(MVOfflineActionKeyConstants.THUMB_DOWN, "thumbdown");
                mapKeys.put(MVOfflineActionKeyConstants.FOLLOW, "follow");
                params.put("module", "addPlaylistFeedback");
                params.put("companyID", _action.companyID);
                params.put("entryID", _action.objectID);
                params.put("key", mapKeys.get(_action.key));
                params.put("state", _action.value == 1 ? 1 : 0);
                break;
            case VIEWCOMMENTS:
                params.put("module", "markPlaylistItemFeedback");
                params.put("companyID", _action.companyID);
                params.put("entryID", _action.objectID);
                // For this key the action's value holds a comment ID, not an on/off state.
                params.put("commentID", _action.value);
                break;
            case CREATECOMMENT:
            case EDITCOMMENT:
                // The comment text is kept in a separate offline comment record, found by the
                // action's sub ID, entry, company and key.
                final MVComment offlineComment = MVDatabase.getInstance().getOfflineCommentForID(_action.objectSubID, _action.objectID, _action.companyID, _action.key);
                if (offlineComment != null) {
                    // A comment marked as deleted offline is sent as a delete, even though the
                    // action is a create or an edit.
                    if (offlineComment.isDeleted) {
                        params.put("module", "deletePlaylistComment");
                    } else {
                        params.put("module", "addPlaylistComment");
                        params.put("commentText", offlineComment.text);
                        params.put("commentCreated", offlineComment.created);
                    }

                    params.put("companyID", offlineComment.companyID);
                    params.put("entryID", offlineComment.entryID);
                    // A negative comment ID is sent as 0 (for example -3 becomes 0); IDs of 0 or
                    // more go through unchanged.
                    params.put("commentID", Math.max(0L, offlineComment.commentID));
                } else {
                    // With no stored comment there is nothing to send. The status is set to
                    // DOES_NOT_EXIST so the action is never treated as successful.
                    status = MVServerStatusConstants.DOES_NOT_EXIST;
                }
                break;
            default:
                throw new RuntimeException("Invalid offline action found: " + _action.key.name());
        }
    }

    @Override
    protected void go1() {
        // When the queue is empty the job ends without contacting the server.
        _action = MVDatabase.getInstance().getAnyPendingOfflineAction();
        if (_action == null) {
            onReadyPending();
            return;
        }

        super.go1();
    }

    @Override
    protected void onData(JSONObjectEx data) throws JSONException {
        if (status != OK) {
            return;
        }

        switch (_action.key) {
            case CREATECOMMENT:
                // A zero commentID in an otherwise OK reply becomes UNKNOWN, so onResponse keeps
                // the action and counts the attempt.
                if (data.getLong("commentID") == 0) {
                    // an error was generated, but no user message sent from server
                    status = UNKNOWN;
                    return;
                }

                // The action's sub ID holds the locally assigned comment ID. If the server returns
                // a different ID, the stored comment is renumbered; for example, local 5 with
                // server 812 rewrites 5 to 812.
                final long temporaryCommentID = _action.objectSubID;
                final long commentID = data.getLong("commentID");
                if (temporaryCommentID != commentID) {
                    MVDatabase.getInstance().setCommentID(temporaryCommentID, commentID, _action.objectID, _action.companyID);
                }

                // The broadcast uses this class name as its action string, so local listeners
                // registered for it can refresh once a comment has been created.
                final Intent intent = new Intent(getClass().getName());
                LocalBroadcastManager.getInstance(ApplicationEx.getInstance()).sendBroadcast(intent);
                break;
        }
    }

    @Override
    protected void onResponse(JSONObjectEx data) throws JSONException {
        super.onResponse(data);
        if (status != OK) {
            // on network problems postpone the action, otherwise count the failed attempt
            if (status == NETWORK) {
                // A network failure delays the action by 5 * 60 = 300 and does not count as an
                // attempt.
                MVDatabase.getInstance().increaseTimerForOfflineAction(_action, 5 * 60L);
            } else if (manual) {
                MVDatabase.getInstance().increaseAttemptsForOfflineAction(_action);
            } else {
                MVDatabase.getInstance().increaseAttemptsForOfflineAction(_action);
            }

            return;
        }

        // Only an OK response removes the action; every failure leaves it in the queue.
        MVDatabase.getInstance().removeOfflineAction(_action);
    }
}
