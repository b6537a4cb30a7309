/*
 * Holds one importance level read from JSON: its colour, its ID and its forceAcc flag. The
 * constructor never sets companyID, so it stays 0 until a caller assigns it.
 */
package com.pelnoro.mobileview.structure;

import com.pelnoro.shared.objects.JSONObjectEx;

import org.json.JSONException;

public class MVImportanceLevel {
	public String color;
	public long importanceID;
	public long companyID;
	public boolean forceAcc;

	public MVImportanceLevel(JSONObjectEx json) throws JSONException {
		color = json.getString("color");
		importanceID = json.getLong("id");
		forceAcc = json.getBoolean("forceAcc");
	}
}
