/*
 * Models an action record that can be built from a database cursor or from a JSON object, and both
 * paths read the same keys. Static Guava helpers map actions to their ids, sort them, and filter
 * out finished ones. Company, groups and the private-message check are looked up through the
 * MVDatabase singleton on each call and are never cached. The play and statistics URLs pick
 * viewURL or statURL, put the server host in front of relative paths, and append a URL-encoded
 * query of device and user values taken from ApplicationEx.
 */
package com.pelnoro.mobileview.structure;

import android.os.Build;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.pelnoro.mobileview.objects.ApplicationEx;
import com.pelnoro.mobileview.sql.MVDatabase;
import com.pelnoro.shared.objects.BooleanEx;
import com.pelnoro.shared.objects.CursorEx;
import com.pelnoro.shared.objects.DateEx;
import com.pelnoro.shared.objects.DateRange;
import com.pelnoro.shared.objects.JSONObjectEx;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

public class MVAction {
	
	/**
	 * Boxes actionID to Long, so it can be used with Guava transforms such as
	 * Collections2.transform.
	 */
	public static final Function<MVAction, Long> transformToIdentifier = new Function<MVAction, Long>() {
		public Long apply(MVAction action) {
			return action.actionID;
		}
	};
	
	public static final Comparator<MVAction> comparator = new Comparator<MVAction>() {
		
		@Override
		public int compare(MVAction lhs, MVAction rhs) {
			// The finished flags are passed rhs first, which reverses the order of a plain
			// lhs-to-rhs comparison. Actions with the same finished state fall through to the date
			// comparison below.
			int c = BooleanEx.compare(rhs.state == MVActionStateConstants.FINISHED, lhs.state == MVActionStateConstants.FINISHED);
			// Ties are broken by dateFrom, parsed from its SQL string form.
			if (c == 0) c = DateEx.compare(DateEx.dateFromSQL(lhs.dateFrom), DateEx.dateFromSQL(rhs.dateFrom));
			return c;
		}
		
	};
	
	/**
	 * Keeps every action whose state is not FINISHED, including one whose state is null because
	 * its code had no constant.
	 */
	public static final Predicate<MVAction> filterByNotFinished = new Predicate<MVAction>() {
		public boolean apply(MVAction action) {
			return (action.state != MVActionStateConstants.FINISHED);		
		}
	};
	
	public long actionID;
	public long companyID;
	public MVActionStateConstants state;
	
	public List<Long> groupIDs;
	public List<Long> getGroupIDs() {
		return groupIDs;
	}
	
	public String name;
	public String viewURL;
	public String statURL;
	
	public String dateFrom;
	public String dateTo;
	
	public boolean repeat;	
	
	public MVAction(CursorEx cursor) {
		
		// The groups value is a comma-separated list of group ids.
		this.groupIDs = cursor.getLongs("groups", ",");
				
		this.actionID = cursor.getLong("actionID");
		// If actionID reads as 0, the id key is used instead, so either key can carry the
		// identifier.
		if (this.actionID == 0) this.actionID = cursor.getLong("id");
		
		this.repeat = (cursor.getLong("repeat") == 1);
		this.companyID = cursor.getLong("companyID");		
		this.viewURL = cursor.getString("viewURL");
		this.statURL = cursor.getString("statURL");
		this.name = cursor.getString("name");
		// State is the larger of state and viewed. For example, state 0 with viewed 1 gives code
		// 1, which is FINISHED. A code with no matching constant leaves state null.
		this.state = MVActionStateConstants.get((int) Math.max(cursor.getLong("state"), cursor.getLong("viewed")));
		this.dateFrom = cursor.getString("dateFrom");
		this.dateTo = cursor.getString("dateTo");
				
	}
	
	public MVAction(JSONObjectEx jsonObject) throws JSONException {
		this.groupIDs = jsonObject.getLongs("groups", ",");
		this.actionID = jsonObject.getLong("actionID");
		// Uses the same fallback from actionID to id as the cursor constructor.
		if (this.actionID == 0) this.actionID = jsonObject.getLong("id");
		this.repeat = (jsonObject.getLong("repeat") == 1);
		this.companyID = jsonObject.getLong("companyID");
		this.viewURL = jsonObject.getString("viewURL");
		this.statURL = jsonObject.getString("statURL");
		this.name = jsonObject.getString("name");
		this.state = MVActionStateConstants.get((int) Math.max(jsonObject.getLong("state"), jsonObject.getLong("viewed")));
		this.dateFrom = jsonObject.getString("dateFrom");
		this.dateTo = jsonObject.getString("dateTo");
	}
	
	public MVCompany getCompany() {
		return MVDatabase.getInstance().getCompanyForID(this.companyID);
	}
	
	public List<MVGroup> getGroups() {
		// Each call runs a new database query for the stored group ids, scoped to this company.
		return MVDatabase.getInstance().getGroupsForIDs(this.getGroupIDs(), this.companyID);
	}
	
	public boolean queryMatch(String query) {
		// The match is case-insensitive, first against the name and then against all group names
		// joined with commas. So a query containing a comma can span two adjacent names: "a,b"
		// matches the groups "xa" and "by".
		if (StringUtils.containsIgnoreCase(this.name, query)) return true;
		if (StringUtils.containsIgnoreCase(StringUtils.join(Collections2.transform(this.getGroups(), MVGroup.transformToName), ","), query)) return true;		
		return false;
	}
	
	public boolean isPrivateMessage() {
		for (MVGroup group : this.getGroups()) {
			// The action counts as a private message if any of its groups has an empty or null
			// entry in the recursive name list the database returns for it.
			List<String> groupNames = MVDatabase.getInstance().getRecursiveGroupNamesForGroupID(group.groupID);
			if (groupNames.contains("") || groupNames.contains(null)) return true;
		}
		return false;
	}
	
	public boolean isRead() {
		return (this.state == MVActionStateConstants.FINISHED);
	}
	
	public DateRange getDateRange() {
		return new DateRange(DateEx.dateFromSQL(this.dateFrom), DateEx.dateFromSQL(this.dateTo));
	}
	
	public String getUrlForPlay() {
		return this.getUrlForState(MVActionStateConstants.WAITING);
	}
	
	public String getUrlForStats() {
		return this.getUrlForState(MVActionStateConstants.FINISHED);
	}
	
	public String getUrlForState(MVActionStateConstants state) {		
		final StringBuilder builder = new StringBuilder();
		// Only FINISHED selects statURL; every other state, including null, uses viewURL.
		final String url = (state == MVActionStateConstants.FINISHED) ? this.statURL : this.viewURL;		
		if (url.startsWith("/")) builder.append(ApplicationEx.getInstance().getServerHost());
		builder.append(url);
		// Adds "?" when the URL has no query yet and "&" otherwise. For example, "/a?x=1" becomes
		// the host followed by "/a?x=1&" and then the parameters.
		if (builder.toString().contains("?") == false) {
			builder.append("?");
		} else {
			builder.append("&");
		}		
		builder.append(this.getUrlQuery());		
		return builder.toString();		
	}
	
	public String getUrlQuery() {
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("UDID", ApplicationEx.getInstance().getUDID()));
        params.add(new BasicNameValuePair("UID", String.valueOf(ApplicationEx.getInstance().getCurrentUserID())));
        params.add(new BasicNameValuePair("uniqueHash", ApplicationEx.getInstance().getUniqueHash()));
        params.add(new BasicNameValuePair("APIVersion", "1.0"));        
        params.add(new BasicNameValuePair("appOS", "android"));
        params.add(new BasicNameValuePair("appOSVersion", Build.VERSION.RELEASE));
        params.add(new BasicNameValuePair("appVersion", ApplicationEx.getInstance().getVersion()));
        params.add(new BasicNameValuePair("lang", MVUser.getPreferredLanguage()));
        // URLEncodedUtils.format joins the pairs as name=value separated by "&", encoding names
        // and values in UTF-8. APIVersion is always sent as "1.0".
        return URLEncodedUtils.format(params, "UTF-8");
	}

}
