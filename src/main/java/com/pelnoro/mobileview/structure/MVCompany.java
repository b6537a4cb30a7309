/*
 * Models a company with feature flags and a feedback bitmask, read from a cursor or from JSON
 * wrapped in a CursorEx. Equality and hashing use companyID alone. Groups, the unread count, the
 * logo and the current company are fetched through the MVDatabase and ApplicationEx singletons on
 * every call.
 */
package com.pelnoro.mobileview.structure;

import com.google.common.base.Function;
import com.pelnoro.mobileview.MVEnabledFeedbackConstants;
import com.pelnoro.mobileview.objects.ApplicationEx;
import com.pelnoro.mobileview.sql.MVDatabase;
import com.pelnoro.shared.objects.CursorEx;
import com.pelnoro.shared.objects.JSONObjectEx;

import java.util.EnumSet;
import java.util.List;

import org.json.JSONException;

public class MVCompany {

	public static final Function<MVCompany, Long> transformToIdentifier = new Function<MVCompany, Long>() {
		public Long apply(MVCompany company) {
			return company.companyID;
		}
	};

	public long userID;
	public long companyID;
	public long lastUpdate;

	public String name;

	public boolean locked;
	public boolean enabledActions;
	public boolean enabledPublish;
	public boolean enabledFront;

	public EnumSet<MVEnabledFeedbackConstants> enabledFeedback = EnumSet.noneOf(MVEnabledFeedbackConstants.class);

	@Override
	public int hashCode() {
		// The hash is derived only from companyID, matching equals.
		return Long.valueOf(this.companyID).hashCode();
	}

	public static long getCurrentID() {
		return ApplicationEx.getInstance().getCurrentCompanyID();
	}

	public static MVCompany getCurrent() {
		return MVDatabase.getInstance().getCompanyForID(ApplicationEx.getInstance().getCurrentCompanyID());
	}

	@Override
	public boolean equals(Object o) {
		// instanceof is also false for null, so equals(null) returns false.
		if (o instanceof MVCompany == false) return false;
		return (this.companyID == ((MVCompany) o).companyID);
	}

	public MVCompany(CursorEx cursor) {
		this.name = cursor.getString("name");
		this.companyID = cursor.getLong("companyID");
		// locked is true for any nonzero value, while the enabled flags below are true only when
		// the value is exactly 1.
		this.locked = cursor.getLong("locked") != 0;
		// If companyID reads as 0, the id key is used instead.
		if (this.companyID == 0) this.companyID = cursor.getLong("id");
		this.lastUpdate = cursor.getLong("lastUpdate");
		this.enabledFront = (cursor.getLong("enabledFront") == 1);
		this.enabledActions = (cursor.getLong("enabledActions") == 1);
		this.enabledPublish = (cursor.getLong("enabledPublish") == 1);
		// The feedback bitmask is expanded into a set of MVEnabledFeedbackConstants.
		this.enabledFeedback = MVEnabledFeedbackConstants.fromBitmask(cursor.getLong("enabledFeedback"));
	}

	public MVCompany(JSONObjectEx jsonObject) throws JSONException {
		this(new CursorEx(jsonObject));
		// Overrides the value read by the cursor constructor. On the JSON path, enabledFront is
		// true whenever a frontZones key exists, whatever that key's value is.
		this.enabledFront = jsonObject.has("frontZones");
	}

	public long getUnreadCount() {
		return MVDatabase.getInstance().getNumberOfUnreadItemsForCompanyID(this.companyID);
	}

	public String getString(int resId) {
		return ApplicationEx.getInstance().getString(resId);
	}

	public MVFile getLogo() {
		// If no theme is stored, getFor returns a default theme with no logoLink, and the logo is
		// then null.
		return MVCompanyTheme.getFor(this).getLogo();
	}

	public List<MVGroup> getGroups() {
		return MVDatabase.getInstance().getGroupsForCompanyID(this.companyID);
	}

	public static MVCompany getFor(long companyID) {
		return MVDatabase.getInstance().getCompanyForID(companyID);
	}

}
