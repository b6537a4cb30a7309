/*
 * Represents one group of a company, read from JSON or a database cursor. It carries Guava
 * predicates and functions for filtering and mapping group lists, and a comparator factory for a
 * given ID order. A group with an empty name counts as private, and names starting with "Front#"
 * are handled apart by filterByHasName. Company, unread counts and recursive subgroups are fetched
 * from the MVDatabase singleton on every call, so nothing is cached. Identity is the pair of
 * companyID and groupID.
 */
package com.pelnoro.mobileview.structure;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.pelnoro.mobileview.objects.MVFilterGroup;
import com.pelnoro.mobileview.sql.MVDatabase;
import com.pelnoro.shared.objects.CursorEx;
import com.pelnoro.shared.objects.JSONObjectEx;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONException;

public class MVGroup {
	public static final Function<MVGroup, Long> transformToIdentifier = new Function<MVGroup, Long>() {
		@Override
		public Long apply(MVGroup group) {
			return group.groupID;
		}
	};
	/**
	 * Keeps exactly the groups for which isPrivateGroup is false.
	 */
	public static final Predicate<MVGroup> filterByNonePrivateGroups = new Predicate<MVGroup>() {
		@Override
		public boolean apply(MVGroup group) {
			return !StringUtils.isEmpty(group.name);
		}
	};

	/**
	 * Like filterByNonePrivateGroups, but it also drops "Front#" groups, whose name suffix
	 * MVItem.getCompanyIDForFrontItem reads as a company ID.
	 */
	public static final Predicate<MVGroup> filterByHasName = new Predicate<MVGroup>() {
		@Override
		public boolean apply(MVGroup group) {
			if (!StringUtils.isEmpty(group.name))
				if (group.name.startsWith("Front#"))
					return false;
			return !StringUtils.isEmpty(group.name);
		}
	};

	public static final Predicate<MVGroup> filterByHasNoName = new Predicate<MVGroup>() {
		@Override
		public boolean apply(MVGroup group) {
			return StringUtils.isEmpty(group.name);
		}
	};

	public static final Function<MVGroup, MVFilterGroup> transformToFilter = new Function<MVGroup, MVFilterGroup>() {
		@Override
		public MVFilterGroup apply(MVGroup group) {
			return new MVFilterGroup(group);
		}	
	};
	public static final Function<MVGroup, String> transformToName = new Function<MVGroup, String>() {
		@Override
		public String apply(MVGroup group) {
			return group.name;
		}
	};

	/**
	 * Ranks groups by where their ID sits in sortedItemIDs. For example, [7, 3] maps 7 to 0 and 3
	 * to 1, so group 7 sorts before group 3. A duplicate ID takes its last position. Every group
	 * compared must have its ID in the list, since a missing ID gives a null rank that cannot be
	 * compared as an int.
	 */
	public static Comparator<MVGroup> comparatorForSortOrder(List<Long> sortedItemIDs) {
		final Map<Long, Integer> revOrder = new HashMap<Long, Integer>();
		int size = sortedItemIDs.size();
		for (int i = 0; i < size; i++)
			revOrder.put(sortedItemIDs.get(i), i);

		return new Comparator<MVGroup>() {

			@Override
			public int compare(MVGroup lhs, MVGroup rhs) {
				return NumberUtils.compare(revOrder.get(lhs.groupID), revOrder.get(rhs.groupID));
			}
		};
	}

	public long groupID;
	public String name;
	public long companyID;
	public long depth;
	public String pathid;
	public String pathname;

	@Override
	public int hashCode() {
		// Hashes companyID only, which stays consistent with equals because equal groups always
		// share companyID.
		return Long.valueOf(companyID).hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof MVGroup))
			return false;
		MVGroup group = (MVGroup) o;
		if (companyID != group.companyID)
			return false;
		if (groupID != group.groupID)
			return false;
		return true;
	}

	public MVCompany getCompany() {
		return MVDatabase.getInstance().getCompanyForID(companyID);
	}

	/**
	 * JSON rows set only name and ID. companyID, depth, pathid and pathname keep their defaults,
	 * and groupID falls back to the "id" key when "groupID" reads as 0.
	 */
	public MVGroup(JSONObjectEx json) throws JSONException {
		name = json.getString("name");
		groupID = json.getLong("groupID");
		if (groupID == 0)
			groupID = json.getLong("id");
	}

	public MVGroup(CursorEx cursor) throws JSONException {
		groupID = cursor.getLong("groupID");
		// Same fallback as the JSON constructor: the "id" column is read when "groupID" is 0.
		if (groupID == 0)
			groupID = cursor.getLong("id");
		name = cursor.getString("name");
		companyID = cursor.getLong("companyID");
		depth = cursor.getLong("depth");
		pathid = cursor.getString("pathid");
		pathname = cursor.getString("pathname");
	}

	public long getUnreadCount() {
		return MVDatabase.getInstance().getNumberOfUnreadItemsForGroupID(groupID, companyID);
	}

	public boolean isPrivateGroup() {
		return StringUtils.isEmpty(name);
	}

	/**
	 * Resolves the IDs from getRecursiveGroupIDs, then loads those groups within this group's
	 * company.
	 */
	public List<MVGroup> getRecursiveGroups() {
		return MVDatabase.getInstance().getGroupsForIDs(getRecursiveGroupIDs(), companyID);
	}

	public List<Long> getRecursiveGroupIDs() {
		return MVDatabase.getInstance().getRecursiveGroupIDsForGroupID(groupID);
	}

}
