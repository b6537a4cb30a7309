/*
 * Represents one playlist item, loaded either from a local database cursor or from server JSON,
 * and answers questions about it through the MVDatabase singleton. The read, favourite, thumb and
 * follow states combine stored values with pending offline actions. An offline action for an
 * attribute always overrides the stored value, and the setters record such an action instead of
 * only changing fields. Feedback counts are loaded once per instance and then adjusted by the
 * user's offline actions. Static Guava predicates, functions and comparators let callers filter,
 * map and sort item lists, and most of them query the database per item.
 */
package com.pelnoro.mobileview.structure;

import android.util.Log;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.pelnoro.mobileview.MVEnabledFeedbackConstants;
import com.pelnoro.mobileview.objects.ApplicationEx;
import com.pelnoro.mobileview.sql.MVDatabase;
import com.pelnoro.shared.objects.BooleanEx;
import com.pelnoro.shared.objects.CollectionsEx;
import com.pelnoro.shared.objects.CursorEx;
import com.pelnoro.shared.objects.DateEx;
import com.pelnoro.shared.objects.JSONObjectEx;
import com.pelnoro.shared.objects.LongEx;
import com.pelnoro.shared.objects.ObjectEx;
import com.pelnoro.shared.objects.StringEx;

import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONException;

public class MVItem {

	public static final Comparator<MVItem> comparator = new Comparator<MVItem>() {

		@Override
		public int compare(MVItem lhs, MVItem rhs) {

			// Read state decides first, with the arguments swapped to reverse BooleanEx's order.
			// Only items with equal read state are ordered by date, ascending. Each comparison
			// runs two offline-action lookups through isRead.
			int result = BooleanEx.compare(rhs.isRead(), lhs.isRead());
			if (result == 0) {
				return DateEx.compare(lhs.date, rhs.date);
			}
			return result;
		}

	};
	public static final Predicate<MVItem> filterByNotFavourite = new Predicate<MVItem>() {

		@Override
		public boolean apply(MVItem item) {
			return !item.isFavourite();
		}

	};
	public static final Predicate<MVItem> filterByFavourite = new Predicate<MVItem>() {

		@Override
		public boolean apply(MVItem item) {
			return item.isFavourite();
		}

	};
	public static final Function<MVItem, Long> transformToIdentifier = new Function<MVItem, Long>() {
		@Override
		public Long apply(MVItem item) {
			return item.itemID;
		}
	};

	public static final Function<MVItem, Long> transformToCompanyID = new Function<MVItem, Long>() {
		@Override
		public Long apply(MVItem item) {
			return item.companyID;
		}
	};
	/**
	 * Maps each item to the company ID parsed from its "Front#" group, or 0 if it has none.
	 */
	public static final Function<MVItem, Long> transformToCompanyIDForFrontItem = new Function<MVItem, Long>() {
		@Override
		public Long apply(MVItem item) {
			return item.getCompanyIDForFrontItem();
		}
	};
	public static final Function<MVItem, String> transformToName = new Function<MVItem, String>() {
		@Override
		public String apply(MVItem item) {
			return item.name;
		}
	};

	public static final Predicate<MVItem> filterByNotRead = new Predicate<MVItem>() {
		@Override
		public boolean apply(MVItem item) {
			// Both read predicates drop null items instead of failing on them.
			if (item == null)
				return false;
			return !item.isRead();
		}
	};
	public static final Predicate<MVItem> filterByRead = new Predicate<MVItem>() {
		@Override
		public boolean apply(MVItem item) {
			if (item == null)
				return false;
			return item.isRead();
		}
	};

	public final static String DATE_STRING_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Same ranking as MVGroup.comparatorForSortOrder, keyed by itemID. Every compared item's ID
	 * must be in the list, or its null rank cannot be compared.
	 */
	public static Comparator<MVItem> comparatorForSortOrder(List<Long> sortedItemIDs) {
		final Map<Long, Integer> revOrder = new HashMap<Long, Integer>();
		int size = sortedItemIDs.size();
		for (int i = 0; i < size; i++)
			revOrder.put(sortedItemIDs.get(i), i);

		return new Comparator<MVItem>() {

			@Override
			public int compare(MVItem lhs, MVItem rhs) {
				return NumberUtils.compare(revOrder.get(lhs.itemID), revOrder.get(rhs.itemID));
			}
		};
	}

	/**
	 * Cached by getFeedback on first use and never refreshed afterwards.
	 */
	private MVFeedback feedback;
	public boolean active;
	public long itemID;
	public long groupID;
	public long companyID;
	public String name;
	public long iconType;
	public MVItemTypeConstants type;
	public int width;
	public int height;
	public String fileURL;
	public boolean read;
	public boolean favourite;
	public long pages;
	public boolean appendUniqueHash;
	public String thumbURL;
	public Date date;
	public boolean appendLocalStoragePrefix;
	public boolean forceAcc;
	public boolean hasCrop;
	public int posx;
	public int posy;
	public int xres;
	public int yres;

	public long priority;
	public long numberOfViews;
	public long numberOfRecipients;
	public long playlistID;

	/**
	 * Starts empty; both constructors replace it with the set decoded from the stored bitmask.
	 */
	public EnumSet<MVEnabledFeedbackConstants> enabledFeedback = EnumSet.noneOf(MVEnabledFeedbackConstants.class);

	private final String TAG = this.getClass().getName();

	/**
	 * Flags are stored as numbers, and only exactly 1 counts as true. type stays null for unknown
	 * codes; this is only logged.
	 */
	public MVItem(CursorEx cursor) throws JSONException {

		active = cursor.getLong("active") == 1;
		itemID = cursor.getLong("itemID");
		// The "id" column is used when "itemID" is 0.
		if (itemID == 0)
			itemID = cursor.getLong("id");

		companyID = cursor.getLong("companyID");
		groupID = cursor.getLong("groupID");
		name = cursor.getString("name");
		iconType = cursor.getLong("iconType");
		type = MVItemTypeConstants.get(cursor.getInt("type"));
		if (type == null)
			Log.w(TAG, "Unknwon play list item : " + cursor.getInt("type"));
		height = cursor.getInt("height");
		width = cursor.getInt("width");
		fileURL = cursor.getString("fileURL");
		read = cursor.getLong("read") == 1;
		favourite = cursor.getLong("favourite") == 1;
		pages = cursor.getLong("pages");
		appendUniqueHash = cursor.getLong("appendUniqueHash") == 1;
		thumbURL = cursor.getString("thumbnailURL");

		// The date column holds SQL-formatted text that DateEx parses.
		date = DateEx.dateFromSQL(cursor.getString("date"));

		appendLocalStoragePrefix = cursor.getLong("appendLocalStoragePrefix") == 1;
		forceAcc = cursor.getLong("forceAcc") == 1;
		hasCrop = cursor.getLong("hasCrop") == 1;

		xres = cursor.getInt("xres");
		yres = cursor.getInt("yres");
		posx = cursor.getInt("posx");
		posy = cursor.getInt("posy");
		priority = cursor.getLong("priority");
		numberOfViews = cursor.getLong("numberOfViews");
		numberOfRecipients = cursor.getLong("numberOfRecipients");
		playlistID = cursor.getLong("playlistID");
		enabledFeedback = MVEnabledFeedbackConstants.fromBitmask(cursor.getLong("enabledFeedback"));
	}

	/**
	 * Server JSON uses different keys: "fileUrl", "thumbUrl", "viewed" for read, and "features"
	 * for hasCrop. It gives no companyID, groupID or playlistID, so those stay 0 until set
	 * elsewhere.
	 */
	public MVItem(JSONObjectEx json) throws JSONException {

		itemID = json.getLong("itemID");
		if (itemID == 0)
			itemID = json.getLong("id");

		name = json.getHtml("name");
		iconType = json.getLong("iconType");
		width = json.getInt("width");
		height = json.getInt("height");
		fileURL = json.getString("fileUrl");

		type = MVItemTypeConstants.get(json.getInt("type"));
		if (type == null)
			Log.w(TAG, "Unknwon play list item : " + json.getInt("type"));
		pages = json.getLong("pages");
		appendUniqueHash = json.getBoolean("appendUniqueHash");
		favourite = json.getBoolean("favourite");
		read = json.getBoolean("viewed");
		thumbURL = json.getString("thumbUrl");
		active = json.getBoolean("active");
		forceAcc = json.getBoolean("forceAcc");
		appendLocalStoragePrefix = json.getBoolean("appendLocalStoragePrefix");
		date = DateEx.dateFromSQL(json.getString("date"));

		// hasCrop comes from the boolean "features" key, not a "hasCrop" key.
		hasCrop = json.getBoolean("features");
		
		xres = json.getInt("xres");
		yres = json.getInt("yres");
		posx = json.getInt("posx");
		posy = json.getInt("posy");
		
		priority = json.getLong("priority");
		numberOfViews = json.getLong("numberOfViews");
		numberOfRecipients = json.getLong("numberOfRecipients");
		enabledFeedback = MVEnabledFeedbackConstants.fromBitmask(json.getLong("enabledFeedback"));
	}

	@Override
	public int hashCode() {
		// Identity is itemID alone, so items with the same ID are equal even across companies.
		return ObjectEx.hashCode(itemID);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof MVItem))
			return false;
		return ((MVItem) o).itemID == itemID;
	}

	/**
	 * An item with no schedules at all counts as scheduled. Otherwise at least one schedule must
	 * pass MVSchedule.filterByActive.
	 */
	public boolean isScheduled() {
		List<MVSchedule> scheduleList = getScheduleList();

		if (scheduleList == null || scheduleList.size() <= 0)
			return true;

		if (Collections2.filter(scheduleList, MVSchedule.filterByActive).size() != 0)
			return true;

		return false;
	}

	public List<MVSchedule> getScheduleList() {
		return MVDatabase.getInstance().getSchedulesForItemID(itemID, companyID);
	}

	/**
	 * True as soon as any of the item's groups has a recursive group name that is empty or null,
	 * the same rule MVGroup uses for private groups.
	 */
	public boolean isPrivateMessage() {
		for (MVGroup group : getGroups()) {
			List<String> names = MVDatabase.getInstance().getRecursiveGroupNamesForGroupID(group.groupID);
			if (names.contains("") || names.contains(null))
				return true;
		}
		return false;
	}

	public List<Long> getGroupIDs() {
		return MVDatabase.getInstance().getGroupIDsForItemID(itemID);
	}

	public List<MVGroup> getGroups() {
		return MVDatabase.getInstance().getGroupsForIDs(getGroupIDs(), companyID);
	}

	/**
	 * Case-insensitive match against the item name, then against the recursive group names of
	 * groupID joined with ",". For example, "sal" matches a group "Sales". A query containing ","
	 * can also match across two adjacent names.
	 */
	public boolean queryMatch(String query) {
		if (StringUtils.containsIgnoreCase(name, query))
			return true;
		if (StringUtils.containsIgnoreCase(StringUtils.join(MVDatabase.getInstance().getRecursiveGroupNamesForGroupID(groupID), ","), query))
			return true;
		return false;
	}

	public boolean isForceAcc() {
		return forceAcc;
	}

	/**
	 * A pending offline action wins, and only a value of 1 means true. Without one, READ and
	 * FAVOURITE fall back to the loaded flags, and any other attribute is false.
	 */
	public boolean getStateForAttribute(MVOfflineActionKeyConstants attribute) {

		MVOfflineAction action = MVDatabase.getInstance().getOfflineActionForAttribute(this, attribute);
		if (action != null)
			return action.value == 1;

		switch (attribute) {
		case READ:
			return read;
		case FAVOURITE:
			return favourite;
		default:
			return false;
		}
	}

	/**
	 * Favourites are reported off whenever comment feedback is enabled, either for the whole
	 * company or for this item.
	 */
	public boolean isFavourite() {
		if (MVDatabase.getInstance().getEnabledFeedbackForCompanyID(companyID).contains(MVEnabledFeedbackConstants.COMMENT))
			return false;
		if (getEnabledFeedback().contains(MVEnabledFeedbackConstants.COMMENT))
			return false;
		return getStateForAttribute(MVOfflineActionKeyConstants.FAVOURITE);
	}

	public boolean isRead() {
		return getStateForAttribute(MVOfflineActionKeyConstants.READ);
	}

	public MVCompany getCompany() {
		return MVDatabase.getInstance().getCompanyForID(companyID);
	}

	public boolean shallPlay() {
		if (!active)
			return false;
		if (!isScheduled())
			return false;
		return true;
	}

	/**
	 * Builds the thumbnail file on each call, or returns null when there is no thumbnail URL. The
	 * local name joins the MD5 of the item name with the itemID, for example "<md5>-42-thumbnail"
	 * for item 42. appendUniqueHash makes MVFile.getRequestUrl add the device hash.
	 */
	public MVFile getThumbnail() {

		if (!StringUtils.isEmpty(thumbURL)) {
			MVFile file = new MVFile();
			file.name = String.format("%s-%s-thumbnail", StringEx.getMD5(name), itemID);
			file.kind = MVFile.MVFileKindConstants.THUMBNAIL;
			file.appendUniqueHash = true;
			file.url = thumbURL;
			return file;
		}
		return null;
	}

	public Date getDate() {

		return date;
	}

	public long getWidth() {

		return width;
	}

	public long getHeight() {

		return height;
	}

	/**
	 * Adds uniqueHash through StringEx.getUrlWithParam rather than MVFile's plain '&' append.
	 */
	public String getHashedFileURL() {
		if (!StringUtils.isEmpty(fileURL))
			return StringEx.getUrlWithParam(fileURL, "uniqueHash", ApplicationEx.getInstance().getUniqueHash());
		return null;
	}

	public void setRead(boolean value) {
		// Compares against the effective state, including offline actions, so setting an unchanged
		// value records no new action.
		if (isRead() == value)
			return;
		MVDatabase.getInstance().addOfflineItemAction(itemID, companyID, MVOfflineActionKeyConstants.READ, value);
		read = value;
	}

	public void setFavourite(boolean value) {
		if (isFavourite() == value)
			return;
		MVDatabase.getInstance().addOfflineItemAction(itemID, companyID, MVOfflineActionKeyConstants.FAVOURITE, value);
		favourite = value;
	}

	/**
	 * Never returns null: an empty MVFeedback stands in when the database has no row for this
	 * item.
	 */
	public MVFeedback getFeedback() {
		if (feedback == null) {
			feedback = MVDatabase.getInstance().getFeedbackForItemID(itemID, companyID);
			if (feedback == null)
				feedback = new MVFeedback();
		}
		return feedback;
	}

	public long getNumberOfComments() {
		return MVDatabase.getInstance().getNumberOfCommentsForItemID(itemID, companyID);
	}

	public long getNumberOfUnreadComments() {
		return MVDatabase.getInstance().getNumberOfUnreadCommentsForItemID(itemID, companyID, ApplicationEx.getInstance().getCurrentUserID());
	}

	public long getNumberOfFollowers() {
		// Takes the server total, removes the user's own contribution as stored there, and adds
		// their current offline-aware state. For example, 5 followers with the stored user
		// following and a pending unfollow give 5 - 1 + 0 = 4. The thumbs counts below use the
		// same arithmetic.
		return getFeedback().followers - (getFeedback().isUserFollowing ? 1 : 0) + (isUserFollowing() ? 1 : 0);
	}

	public long getNumberOfThumbsUp() {
		return getFeedback().thumbsUp - (getFeedback().isUserThumbUp ? 1 : 0) + (isUserThumbUp() ? 1 : 0);
	}

	public long getNumberOfThumbsDown() {
		return getFeedback().thumbsDown - (getFeedback().isUserThumbDown ? 1 : 0) + (isUserThumbDown() ? 1 : 0);
	}

	public boolean isUserThumbUp() {
		MVOfflineAction action = MVDatabase.getInstance().getOfflineActionForAttribute(this, MVOfflineActionKeyConstants.THUMB_UP);
		if (action != null)
			return action.value == 1;
		return getFeedback().isUserThumbUp;
	}

	public boolean isUserThumbDown() {
		MVOfflineAction action = MVDatabase.getInstance().getOfflineActionForAttribute(this, MVOfflineActionKeyConstants.THUMB_DOWN);
		if (action != null)
			return action.value == 1;
		return getFeedback().isUserThumbDown;
	}

	public boolean isUserFollowing() {
		MVOfflineAction action = MVDatabase.getInstance().getOfflineActionForAttribute(this, MVOfflineActionKeyConstants.FOLLOW);
		if (action != null)
			return action.value == 1;
		return getFeedback().isUserFollowing;
	}

	public boolean hasUnreadComments() {
		return MVDatabase.getInstance().hasUnreadCommentsForItemID(itemID, companyID, ApplicationEx.getInstance().getCurrentUserID());
	}

	public List<MVComment> getUnreadComments() {
		return MVDatabase.getInstance().getUnreadCommentsForItemID(itemID, companyID, ApplicationEx.getInstance().getCurrentUserID());
	}

	public EnumSet<MVEnabledFeedbackConstants> getEnabledFeedback() {
		return enabledFeedback;
	}

	/**
	 * Takes the first group whose name starts with "Front#" and parses the part after the last
	 * '#', so "Front#12" gives 12. The result is 0 when no such group exists.
	 */
	public long getCompanyIDForFrontItem() {

		Collection<MVGroup> groups = Collections2.filter(getGroups(), new Predicate<MVGroup>() {

			@Override
			public boolean apply(MVGroup group) {
				if (group.name != null)
					return group.name.startsWith("Front#");
				return false;
			}
		});

		MVGroup group = CollectionsEx.getFirst(groups);
		if (group == null)
			return 0;
		return LongEx.valueOf(CollectionsEx.getLast(StringUtils.split(group.name, "#")));

	}

	public boolean isFront() {
		// True when the item belongs to no group at all; this does not look at "Front#" names.
		return CollectionsEx.isEmpty(getGroups());
	}
}
