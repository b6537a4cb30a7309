/*
 * Holds a user's name, ID, last update time and token read from a cursor row, plus a helper that
 * picks a language code from the device locale.
 */
package com.pelnoro.mobileview.structure;

import android.database.Cursor;

import java.util.Locale;

public class MVUser {
	public long lastUpdate;
	public String name;
	public long userID;
	public String uniqueHash;

	public MVUser() {
	}

	public MVUser(Cursor c) {
		name = c.getString(c.getColumnIndex("name"));
		userID = c.getLong(c.getColumnIndex("userID"));
		lastUpdate = c.getLong(c.getColumnIndex("lastUpdate"));
		// uniqueHash is filled from the accessToken column.
		uniqueHash = c.getString(c.getColumnIndex("accessToken"));
	}

	/**
	 * Returns "sv" when the default locale's three-letter language code is "swe", and "en" for
	 * every other locale.
	 */
	public static String getPreferredLanguage() {
		String preferredLanguage = "en";
		if ("swe".equals(Locale.getDefault().getISO3Language())) {
			preferredLanguage = "sv";
		}
		return preferredLanguage;
	}

}
