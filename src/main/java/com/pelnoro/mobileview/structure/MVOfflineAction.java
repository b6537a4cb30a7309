/*
 * Holds one queued offline action read from a database cursor row, with the action kind decoded
 * from its integer key column into an enum constant.
 */
package com.pelnoro.mobileview.structure;

import android.database.Cursor;

public class MVOfflineAction {
	public MVOfflineActionKeyConstants key;
	public long companyID; 
	public long id;
	public long objectID;
	public long objectSubID;
	public long value;
	
	public MVOfflineAction(Cursor cursor)
	{
		id = cursor.getLong(cursor.getColumnIndex("id"));
		value = cursor.getLong(cursor.getColumnIndex("value"));
		objectID = cursor.getLong(cursor.getColumnIndex("objectID"));
		objectSubID = cursor.getLong(cursor.getColumnIndex("objectSubID"));
		companyID = cursor.getLong(cursor.getColumnIndex("companyID"));
		// A code with no matching constant leaves key null.
		key = MVOfflineActionKeyConstants.get(cursor.getInt(cursor.getColumnIndex("key")));
	}
}
