/*
 * Holds the feedback counts for one entry and the current user's thumb and follow flags, read from
 * an Android Cursor or from JSON. isValid requires a nonzero entryID and companyID.
 */
package com.pelnoro.mobileview.structure;

import android.database.Cursor;

import com.pelnoro.shared.objects.JSONObjectEx;

import org.json.JSONException;

public class MVFeedback {
	
	public long entryID;
	public long companyID;
	public long thumbsUp;
	public long thumbsDown;
	public long followers;
	public boolean isUserThumbUp;
	public boolean isUserThumbDown;
	public boolean isUserFollowing;
	
	public MVFeedback() { }
	
	public MVFeedback(Cursor cursor) throws JSONException {
		// Each column is located by name through getColumnIndex. Unlike the JSON constructor, this
		// path has no fallback to an id key.
		this.entryID = cursor.getLong(cursor.getColumnIndex("entryID"));
		this.companyID = cursor.getLong(cursor.getColumnIndex("companyID"));
		this.thumbsUp = cursor.getLong(cursor.getColumnIndex("thumbsUp"));
		this.thumbsDown = cursor.getLong(cursor.getColumnIndex("thumbsDown"));
		this.followers = cursor.getLong(cursor.getColumnIndex("followers"));
		// Each user flag is true only when the stored value is exactly 1.
		this.isUserThumbUp = (cursor.getLong(cursor.getColumnIndex("isUserThumbUp")) == 1);
		this.isUserThumbDown = (cursor.getLong(cursor.getColumnIndex("isUserThumbDown")) == 1);
		this.isUserFollowing = (cursor.getLong(cursor.getColumnIndex("isUserFollowing")) == 1);
	}
	
	public MVFeedback(JSONObjectEx jsonObject) throws JSONException {
		this.entryID = jsonObject.getLong("entryID");
		// If entryID reads as 0, the id key is used instead.
		if (this.entryID == 0) this.entryID = jsonObject.getLong("id");
		this.companyID = jsonObject.getLong("companyID");
		this.thumbsUp = jsonObject.getLong("thumbsUp");
		this.thumbsDown = jsonObject.getLong("thumbsDown");
		this.followers = jsonObject.getLong("followers");
		this.isUserThumbUp = (jsonObject.getLong("isUserThumbUp") == 1);
		this.isUserThumbDown = (jsonObject.getLong("isUserThumbDown") == 1);
		this.isUserFollowing = (jsonObject.getLong("isUserFollowing") == 1);
	}
	
	public boolean isValid() {
		// A record with entryID or companyID equal to 0, such as one made by the empty
		// constructor, is invalid.
		if (this.entryID == 0) return false;
		if (this.companyID == 0) return false;
		return true;
	}

}
