/*
 * Holds a company's ID and name, built either from a JSON object or from a database cursor row.
 */
package com.pelnoro.mobileview.structure;

import android.database.Cursor;

import com.pelnoro.shared.objects.JSONObjectEx;

import org.json.JSONException;

public class MVPubCompany {
	public long companyID;		
	public String name;

	
	public MVPubCompany(JSONObjectEx json) throws JSONException
	{
		companyID = json.getLong("companyID");
		// A zero companyID falls back to the id key.
		if(companyID == 0)
			companyID = json.getLong("id");
		name = json.getString("name");
	}  
	
	
	public MVPubCompany(Cursor cursor) throws JSONException
	{
		// getColumnIndex returns -1 when the column is absent, so rows without a companyID column
		// take their ID from the id column.
		if(cursor.getColumnIndex("companyID") != -1)
			companyID = cursor.getLong(cursor.getColumnIndex("companyID"));
		else
			companyID = cursor.getLong(cursor.getColumnIndex("id"));
		name = cursor.getString(cursor.getColumnIndex("name"));
	}

}
