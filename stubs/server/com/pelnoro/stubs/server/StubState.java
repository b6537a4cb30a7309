/*
 * Stand-in code: the in-memory state of MVServerStub, the local replacement of the app's own
 * backend. It is loaded from a seed file (stubs/server/seed.json) and changed only by the
 * requests the app sends; nothing is written back to disk.
 */
package com.pelnoro.stubs.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds the stub server's state from seed JSON and answers lookups and visibility checks on it.
 * fromSeed reads users, then companies with their nested groups, items, actions, front rows and
 * templates, then comments and activation codes; an absent key becomes an empty list or map, 0 or
 * an empty string, and next IDs start one past the highest seeded ID. A user sees a group only
 * when linked to its company and its members are null or list the user; items and actions are seen
 * through such groups, items also through tiles on a visible row when front zones exist.
 */
final class StubState {

	static final class User {
		long id;
		String email;
		String phone;
		int countryCode;
		String password;
		String firstname;
		String surname;
		String pushKey;
		final List<Long> companies = new ArrayList<>();
		final Set<Long> viewed = new LinkedHashSet<>();
		final Set<Long> favourite = new LinkedHashSet<>();
		final Set<Long> thumbUp = new LinkedHashSet<>();
		final Set<Long> thumbDown = new LinkedHashSet<>();
		final Set<Long> follow = new LinkedHashSet<>();
		/** entryID to the last comment ID the user has read there. */
		final Map<Long, Long> lastReadComment = new LinkedHashMap<>();
		/** actionID to 0 WAITING, 1 FINISHED, 2 PAUSED. */
		final Map<Long, Integer> actionState = new LinkedHashMap<>();
		final Map<Long, String> actionAnswer = new LinkedHashMap<>();
		/** "companyID/pushID" of every push the device reported as received. */
		final Set<String> receivedPushes = new LinkedHashSet<>();
		long passwordResetAt;
	}

	static final class Company {
		long id;
		String name;
		int locked;
		int allowPublish;
		Long enabledFeedback;
		Map<String, Object> theme;
		final List<String> files = new ArrayList<>();
		final Map<Long, Group> groups = new LinkedHashMap<>();
		final Map<Long, Item> items = new LinkedHashMap<>();
		final Map<Long, Action> actions = new LinkedHashMap<>();
		/** null when the company has no front page. */
		List<Map<String, Object>> frontZones;
		final List<Row> frontRows = new ArrayList<>();
		final List<PubGroup> pubGroups = new ArrayList<>();
		final Map<Long, Template> templates = new LinkedHashMap<>();
	}

	static final class Group {
		long id;
		String name;
		final List<Long> parents = new ArrayList<>();
		/** null: every user of the company sees the group. */
		List<Long> members;
	}

	static final class Item {
		long id;
		long companyID;
		int type;
		String name;
		final List<Long> groups = new ArrayList<>();
		String date;
		long pages;
		long width;
		long height;
		long xres;
		long yres;
		long forceAcc;
		long priority;
		long enabledFeedback;
		/** A file under stubs/server served as the item's object, or null for a generated one. */
		String file;
		/** Text of quick notes and generated web pages. */
		String text;
		long authorID;
		final List<Map<String, Object>> schedules = new ArrayList<>();
		final List<String> files = new ArrayList<>();
	}

	static final class Action {
		long id;
		String name;
		final List<Long> groups = new ArrayList<>();
		String dateFrom;
		String dateTo;
		long repeat;
	}

	static final class Comment {
		long id;
		long companyID;
		long entryID;
		long userID;
		String text;
		String created;
		String lastModified;
		boolean deleted;
	}

	static final class Code {
		String code;
		long companyID;
		String email;
		String phone;
		int countryCode;
		String firstname;
		String lastName;
	}

	static final class Row {
		long id;
		long zoneID;
		long order;
		long zoneOrder;
		long groupID;
		final List<Tile> tiles = new ArrayList<>();
	}

	static final class Tile {
		long id;
		long order;
		long width;
		long height;
		long display;
		long open;
	}

	static final class PubGroup {
		long id;
		String name;
		long type;
		long parentID;
	}

	static final class Template {
		long id;
		String name;
		long xres;
		long yres;
		long revision;
		String editURL;
		final List<Long> groups = new ArrayList<>();
	}

	final Map<Long, User> users = new LinkedHashMap<>();
	final Map<Long, Company> companies = new LinkedHashMap<>();
	final Map<Long, Comment> comments = new LinkedHashMap<>();
	final List<Code> codes = new ArrayList<>();
	/** Session token (uniqueHash) to user ID. */
	final Map<String, Long> sessions = new LinkedHashMap<>();
	/** Time the state was loaded, used as lastModified of front rows and tiles. */
	final String loadedAt = MVServerStub.formatDate(System.currentTimeMillis());

	long nextUserID = 1;
	long nextItemID = 1;
	long nextCommentID = 1;

	// Seed loading

	@SuppressWarnings("unchecked")
	static StubState fromSeed(String json) {
		Map<String, Object> root = (Map<String, Object>) StubJson.parse(json);
		StubState state = new StubState();

		for (Map<String, Object> m : objects(root, "users")) {
			User u = new User();
			u.id = lng(m, "id");
			u.email = str(m, "email");
			u.phone = MVServerStub.digits(str(m, "phone"));
			u.countryCode = (int) lng(m, "countryCode");
			u.password = str(m, "password");
			u.firstname = str(m, "firstname");
			u.surname = str(m, "surname");
			u.pushKey = str(m, "pushKey");
			u.companies.addAll(longs(m, "companies"));
			u.viewed.addAll(longs(m, "viewed"));
			u.favourite.addAll(longs(m, "favourite"));
			u.thumbUp.addAll(longs(m, "thumbUp"));
			u.thumbDown.addAll(longs(m, "thumbDown"));
			u.follow.addAll(longs(m, "follow"));
			for (Map.Entry<String, Object> e : object(m, "lastReadComment").entrySet())
				u.lastReadComment.put(Long.valueOf(e.getKey()), ((Number) e.getValue()).longValue());
			for (Map.Entry<String, Object> e : object(m, "actionState").entrySet())
				u.actionState.put(Long.valueOf(e.getKey()), ((Number) e.getValue()).intValue());
			state.users.put(u.id, u);
			state.nextUserID = Math.max(state.nextUserID, u.id + 1);
		}

		for (Map<String, Object> m : objects(root, "companies")) {
			Company c = new Company();
			c.id = lng(m, "id");
			c.name = str(m, "name");
			c.locked = (int) lng(m, "locked");
			c.allowPublish = (int) lng(m, "allowPublish");
			c.enabledFeedback = m.get("enabledFeedback") == null ? null : lng(m, "enabledFeedback");
			c.theme = (Map<String, Object>) m.get("theme");
			for (Map<String, Object> f : objects(m, "additionalFiles"))
				c.files.add(str(f, "fileName"));

			for (Map<String, Object> g : objects(m, "groups")) {
				Group group = new Group();
				group.id = lng(g, "id");
				group.name = str(g, "name");
				group.parents.addAll(longs(g, "parents"));
				if (g.get("members") != null)
					group.members = longs(g, "members");
				c.groups.put(group.id, group);
			}

			for (Map<String, Object> i : objects(m, "items")) {
				Item item = new Item();
				item.id = lng(i, "id");
				item.companyID = c.id;
				item.type = (int) lng(i, "type");
				item.name = str(i, "name");
				item.groups.addAll(longs(i, "groups"));
				item.date = str(i, "date");
				item.pages = lng(i, "pages");
				item.width = lng(i, "width");
				item.height = lng(i, "height");
				item.xres = lng(i, "xres");
				item.yres = lng(i, "yres");
				item.forceAcc = lng(i, "forceAcc");
				item.priority = lng(i, "priority");
				item.enabledFeedback = lng(i, "enabledFeedback");
				item.file = str(i, "file");
				item.text = str(i, "text");
				item.schedules.addAll(objects(i, "schedules"));
				for (Map<String, Object> f : objects(i, "additionalFiles"))
					item.files.add(str(f, "fileName"));
				c.items.put(item.id, item);
				state.nextItemID = Math.max(state.nextItemID, item.id + 1);
			}

			for (Map<String, Object> a : objects(m, "actions")) {
				Action action = new Action();
				action.id = lng(a, "id");
				action.name = str(a, "name");
				action.groups.addAll(longs(a, "groups"));
				action.dateFrom = str(a, "dateFrom");
				action.dateTo = str(a, "dateTo");
				action.repeat = lng(a, "repeat");
				c.actions.put(action.id, action);
			}

			if (m.get("frontZones") != null)
				c.frontZones = objects(m, "frontZones");
			for (Map<String, Object> r : objects(m, "frontRows")) {
				Row row = new Row();
				row.id = lng(r, "id");
				row.zoneID = lng(r, "zoneID");
				row.order = lng(r, "order");
				row.zoneOrder = lng(r, "zoneOrder");
				row.groupID = lng(r, "groupID");
				for (Map<String, Object> t : objects(r, "tiles")) {
					Tile tile = new Tile();
					tile.id = lng(t, "id");
					tile.order = lng(t, "order");
					tile.width = lng(t, "width");
					tile.height = lng(t, "height");
					tile.display = lng(t, "display");
					tile.open = lng(t, "open");
					row.tiles.add(tile);
				}
				c.frontRows.add(row);
			}

			for (Map<String, Object> p : objects(m, "publishGroups")) {
				PubGroup group = new PubGroup();
				group.id = lng(p, "id");
				group.name = str(p, "name");
				group.type = lng(p, "type");
				group.parentID = lng(p, "parentID");
				c.pubGroups.add(group);
			}

			for (Map<String, Object> t : objects(m, "templates")) {
				Template template = new Template();
				template.id = lng(t, "id");
				template.name = str(t, "name");
				template.xres = lng(t, "xres");
				template.yres = lng(t, "yres");
				template.revision = lng(t, "revision");
				template.editURL = str(t, "editURL");
				template.groups.addAll(longs(t, "groups"));
				c.templates.put(template.id, template);
			}

			state.companies.put(c.id, c);
		}

		for (Map<String, Object> m : objects(root, "comments")) {
			Comment comment = new Comment();
			comment.id = lng(m, "id");
			comment.companyID = lng(m, "companyID");
			comment.entryID = lng(m, "entryID");
			comment.userID = lng(m, "userID");
			comment.text = str(m, "text");
			comment.created = str(m, "created");
			comment.lastModified = comment.created;
			state.comments.put(comment.id, comment);
			state.nextCommentID = Math.max(state.nextCommentID, comment.id + 1);
		}

		for (Map<String, Object> m : objects(root, "activationCodes")) {
			Code code = new Code();
			code.code = str(m, "code");
			code.companyID = lng(m, "companyID");
			code.email = str(m, "email");
			code.phone = MVServerStub.digits(str(m, "phone"));
			code.countryCode = (int) lng(m, "countryCode");
			code.firstname = str(m, "firstname");
			code.lastName = str(m, "lastName");
			state.codes.add(code);
		}

		return state;
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> objects(Map<String, Object> m, String key) {
		Object value = m.get(key);
		return value == null ? new ArrayList<>() : (List<Map<String, Object>>) value;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> object(Map<String, Object> m, String key) {
		Object value = m.get(key);
		return value == null ? new LinkedHashMap<>() : (Map<String, Object>) value;
	}

	private static List<Long> longs(Map<String, Object> m, String key) {
		List<Long> result = new ArrayList<>();
		Object value = m.get(key);
		if (value instanceof List)
			for (Object o : (List<?>) value)
				result.add(((Number) o).longValue());
		return result;
	}

	private static long lng(Map<String, Object> m, String key) {
		Object value = m.get(key);
		return value instanceof Number ? ((Number) value).longValue() : 0;
	}

	private static String str(Map<String, Object> m, String key) {
		Object value = m.get(key);
		return value == null ? "" : String.valueOf(value);
	}

	// Queries

	User findUser(String email, String phone, int countryCode) {
		for (User u : users.values()) {
			if (!email.isEmpty()) {
				if (email.equalsIgnoreCase(u.email))
					return u;
			} else if (!phone.isEmpty() && u.countryCode == countryCode && phone.equals(u.phone)) {
				return u;
			}
		}
		return null;
	}

	Code findCode(String text) {
		for (Code code : codes)
			if (code.code.equalsIgnoreCase(text.trim()))
				return code;
		return null;
	}

	/** Users linked to the company. */
	List<User> usersOf(Company c) {
		List<User> result = new ArrayList<>();
		for (User u : users.values())
			if (u.companies.contains(c.id))
				result.add(u);
		return result;
	}

	boolean canSeeGroup(User u, Company c, Group g) {
		return u.companies.contains(c.id) && (g.members == null || g.members.contains(u.id));
	}

	/** Items reached through a visible group, plus front tile items on a visible row. */
	boolean canSeeItem(User u, Company c, Item item) {
		if (!u.companies.contains(c.id))
			return false;
		for (long groupID : item.groups) {
			Group g = c.groups.get(groupID);
			if (g != null && canSeeGroup(u, c, g))
				return true;
		}
		if (c.frontZones != null)
			for (Row row : c.frontRows)
				if (canSeeRow(u, c, row))
					for (Tile tile : row.tiles)
						if (tile.display == item.id || tile.open == item.id)
							return true;
		return false;
	}

	boolean canSeeRow(User u, Company c, Row row) {
		Group g = c.groups.get(row.groupID);
		return g != null && canSeeGroup(u, c, g);
	}

	boolean canSeeAction(User u, Company c, Action a) {
		for (long groupID : a.groups) {
			Group g = c.groups.get(groupID);
			if (g != null && canSeeGroup(u, c, g))
				return true;
		}
		return false;
	}

	/** Feedback flags in effect for an item: the company's, or COMMENT when it sets none. */
	long feedbackFlags(Company c, Item item) {
		long flags = c.enabledFeedback != null ? c.enabledFeedback : 1;
		return flags | item.enabledFeedback;
	}
}
