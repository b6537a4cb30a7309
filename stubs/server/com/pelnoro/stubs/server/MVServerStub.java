/*
 * Stand-in code: MVServerStub is a small working replacement of the app's own backend, written
 * from the app's client code only (com.pelnoro.mobileview.server.*, structure/* readers, the web
 * views). It listens on 127.0.0.1 only, keeps its state in memory (seeded from
 * stubs/server/seed.json) and computes every reply from the request and that state.
 *
 *   POST /api                     the API: form fields module=..., UID, uniqueHash, ...; the reply
 *                                 is {"status", "timestamp", "endTimestamp", "data"} (HTTP 200)
 *   GET  /file /thumb /logo /tplthumb /cfile /ifile   files the app downloads (uniqueHash=...)
 *   GET  /web /quicknote          web page and quick note items
 *   GET  /action, POST /action    the action form; finishing it changes the action state
 *   GET  /publish, /common/public/ippapps/quicknote.php, POST /publish   the publish page
 *
 * Run alone: javac -d /tmp/stub $(find stubs/server -name '*.java') &&
 *            java -cp /tmp/stub com.pelnoro.stubs.server.MVServerStub 8080 [stubs/server/seed.json]
 * In-process (tests): MVServerStub.start(0), getUrl(), stop().
 */
package com.pelnoro.stubs.server;

import com.pelnoro.stubs.server.StubState.Action;
import com.pelnoro.stubs.server.StubState.Code;
import com.pelnoro.stubs.server.StubState.Comment;
import com.pelnoro.stubs.server.StubState.Company;
import com.pelnoro.stubs.server.StubState.Group;
import com.pelnoro.stubs.server.StubState.Item;
import com.pelnoro.stubs.server.StubState.PubGroup;
import com.pelnoro.stubs.server.StubState.Row;
import com.pelnoro.stubs.server.StubState.Template;
import com.pelnoro.stubs.server.StubState.Tile;
import com.pelnoro.stubs.server.StubState.User;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MVServerStub {

	/** The API path; the app's R.string.server_endpoint must name it. */
	public static final String ENDPOINT = "/api";

	// Status codes the app knows (MVServerStatusConstants).
	static final int OK = 0;
	static final int AUTH_LOGIN = 2;
	static final int AUTH_RIGHTS = 3;
	static final int MISSING_PARAMS = 4;
	static final int ALREADY_EXISTS = 9;
	static final int DOES_NOT_EXIST = 11;

	/** A second password reminder within this time is refused with ALREADY_EXISTS. */
	static final long PASSWORD_RESET_INTERVAL = 10 * 60 * 1000L;

	private static final TimeZone ZONE = TimeZone.getTimeZone("Europe/Stockholm");
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private final StubState state;
	private final Path root;
	private final HttpServer server;
	private final ExecutorService executor;
	private final SecureRandom random = new SecureRandom();
	private boolean verbose = Boolean.getBoolean("mvstub.verbose");

	private MVServerStub(StubState state, Path root, int port) throws IOException {
		this.state = state;
		this.root = root.toAbsolutePath().normalize();
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		this.executor = Executors.newFixedThreadPool(4, runnable -> {
			Thread thread = new Thread(runnable, "mvserverstub");
			thread.setDaemon(true);
			return thread;
		});
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts on the port (0 = any free one) with the seed found by {@link #findSeed()}. */
	public static MVServerStub start(int port) throws IOException {
		return start(port, findSeed());
	}

	public static MVServerStub start(int port, Path seed) throws IOException {
		StubState state = StubState.fromSeed(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8));
		return new MVServerStub(state, seed.toAbsolutePath().getParent(), port);
	}

	/**
	 * The seed is the system property mvstub.seed if set, else stubs/server/seed.json in the
	 * working directory or one of its parents.
	 */
	public static Path findSeed() throws FileNotFoundException {
		String property = System.getProperty("mvstub.seed");
		if (property != null && !property.isEmpty())
			return Paths.get(property);
		for (Path dir = Paths.get("").toAbsolutePath(); dir != null; dir = dir.getParent()) {
			Path seed = dir.resolve("stubs/server/seed.json");
			if (Files.isRegularFile(seed))
				return seed;
		}
		throw new FileNotFoundException("stubs/server/seed.json not found; set -Dmvstub.seed=<path>");
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		MVServerStub stub = args.length > 1 ? start(port, Paths.get(args[1])) : start(port);
		stub.verbose = true;
		System.out.println("MVServerStub (stand-in for the app's backend) at " + stub.getUrl() + ", API " + stub.getUrl() + ENDPOINT);
	}

	// Helpers

	static String formatDate(long millis) {
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
		format.setTimeZone(ZONE);
		return format.format(millis);
	}

	static long parseDate(String text) {
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
		format.setTimeZone(ZONE);
		format.setLenient(false);
		try {
			return format.parse(text).getTime();
		} catch (ParseException | NullPointerException e) {
			return -1;
		}
	}

	static String digits(String text) {
		return text == null ? "" : text.replaceAll("[^0-9]", "");
	}

	/** A phone as typed ("+46 70-123 45 67", "070 1234567") to its national digits ("701234567"). */
	static String normalizePhone(String text, int countryCode) {
		String phone = digits(text);
		if (text != null && text.trim().startsWith("+") && countryCode > 0 && phone.startsWith(String.valueOf(countryCode)))
			phone = phone.substring(String.valueOf(countryCode).length());
		return phone.replaceFirst("^0+", "");
	}

	private static Map<String, String> parseForm(String text) {
		Map<String, String> result = new LinkedHashMap<>();
		if (text == null || text.isEmpty())
			return result;
		for (String pair : text.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			result.put(key, value);
		}
		return result;
	}

	private static long param(Map<String, String> params, String key) {
		try {
			return Long.parseLong(params.getOrDefault(key, "").trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String text(Map<String, String> params, String key) {
		String value = params.get(key);
		return value == null ? "" : value.trim();
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	private static Map<String, Object> map(Object... keyValues) {
		Map<String, Object> result = new LinkedHashMap<>();
		for (int i = 0; i < keyValues.length; i += 2)
			result.put((String) keyValues[i], keyValues[i + 1]);
		return result;
	}

	private static int flag(boolean value) {
		return value ? 1 : 0;
	}

	private String newToken() {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
			sb.append(String.format("%02x", b));
		return sb.toString();
	}

	private void log(String message) {
		if (verbose)
			System.out.println("[stub] " + message);
	}

	// HTTP

	private static final class Reply {
		int code = 200;
		String type;
		byte[] body;

		Reply(String type, byte[] body) {
			this.type = type;
			this.body = body;
		}

		static Reply text(int code, String text) {
			Reply reply = new Reply("text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
			reply.code = code;
			return reply;
		}

		static Reply html(String html) {
			return new Reply("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
		}

		static Reply json(Object value) {
			return new Reply("application/json; charset=utf-8", StubJson.write(value).getBytes(StandardCharsets.UTF_8));
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			String method = exchange.getRequestMethod();
			String path = exchange.getRequestURI().getPath();
			Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
			if ("POST".equals(method))
				params.putAll(parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			String host = exchange.getRequestHeaders().getFirst("Host");
			String base = host == null || host.isEmpty() ? getUrl() : "http://" + host;
			synchronized (state) {
				reply = route(method, path, params, base);
			}
			log(method + " " + path + (params.containsKey("module") ? " module=" + params.get("module") : "") + " -> "
					+ (reply.type.startsWith("application/json") ? new String(reply.body, StandardCharsets.UTF_8).replaceAll("(?s)(.{300}).*", "$1...") : reply.code + " " + reply.type));
		} catch (Exception e) {
			e.printStackTrace();
			reply = Reply.text(500, "Internal error: " + e);
		}
		exchange.getResponseHeaders().set("Content-Type", reply.type);
		exchange.getResponseHeaders().set("Cache-Control", "no-store");
		exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply.body);
		}
	}

	private Reply route(String method, String path, Map<String, String> params, String base) {
		boolean post = "POST".equals(method);
		if (path.equals(ENDPOINT) || path.equals(ENDPOINT + "/"))
			return post ? Reply.json(api(params, base)) : Reply.text(405, "POST form data with module=... to this path.");
		if (path.equals("/action"))
			return post ? Reply.json(finishAction(params)) : actionPage(params);
		if (path.equals("/publish") && post)
			return Reply.json(publish(params));
		if (path.equals("/publish") || path.equals("/common/public/ippapps/quicknote.php"))
			return publishPage(params);
		if (!"GET".equals(method))
			return Reply.text(405, "Method not allowed");
		switch (path) {
			case "/file": return itemFile(params);
			case "/thumb": return thumbnail(params);
			case "/logo": return logo(params);
			case "/tplthumb": return templateThumbnail(params);
			case "/cfile": return companyFile(params);
			case "/ifile": return itemAdditionalFile(params);
			case "/web": return webItem(params);
			case "/quicknote": return quickNoteItem(params);
			default: return Reply.text(404, "Not found: " + path);
		}
	}

	// API

	private static final class Result {
		final int status;
		final Map<String, Object> data;

		Result(int status, Map<String, Object> data) {
			this.status = status;
			this.data = data == null ? new LinkedHashMap<>() : data;
		}
	}

	private static Result result(int status) {
		return new Result(status, null);
	}

	private static Result ok(Map<String, Object> data) {
		return new Result(OK, data);
	}

	private Map<String, Object> api(Map<String, String> params, String base) {
		Result result = module(text(params, "module"), params, base);
		long now = System.currentTimeMillis() / 1000;
		return map("status", result.status, "timestamp", now, "endTimestamp", now, "data", result.data);
	}

	/** The user of a live session: UID and uniqueHash must match a login. */
	private User session(Map<String, String> params) {
		Long userID = state.sessions.get(text(params, "uniqueHash"));
		if (userID == null || userID != param(params, "UID"))
			return null;
		return state.users.get(userID);
	}

	private Result module(String module, Map<String, String> params, String base) {
		switch (module) {
			case "userLogin": return userLogin(params);
			case "registerUser": return registerUser(params);
			case "verifyActivationCode": return verifyActivationCode(params);
			case "sendForgottenPassword": return sendForgottenPassword(params);
			default: break;
		}

		if (module.isEmpty())
			return result(MISSING_PARAMS);

		User user = session(params);
		if (user == null)
			return result(AUTH_LOGIN);

		switch (module) {
			case "userLogout":
				state.sessions.remove(text(params, "uniqueHash"));
				return ok(null);
			case "refreshHash":
				return ok(map("uniqueHash", text(params, "uniqueHash")));
			case "setPushKey":
				if (text(params, "key").isEmpty())
					return result(MISSING_PARAMS);
				user.pushKey = text(params, "key");
				return ok(null);
			case "connectAccount": return connectAccount(user, params);
			case "unConnectAccount": return unConnectAccount(user, params);
			case "updateUserInfo": return updateUserInfo(user, params);
			case "getAllQNTemplates": return ok(map("companies", templates(user, base)));
			case "getAllData": return ok(map("companies", companies(user, base)));
			case "getFeedbackForPlaylistItem": return feedbackForItem(user, params);
			case "markPlaylistItem": return markPlaylistItem(user, params);
			case "setReceivedPush": return setReceivedPush(user, params);
			case "addPlaylistFeedback": return addPlaylistFeedback(user, params);
			case "markPlaylistItemFeedback": return markPlaylistItemFeedback(user, params);
			case "addPlaylistComment": return addPlaylistComment(user, params);
			case "deletePlaylistComment": return deletePlaylistComment(user, params);
			default: return result(MISSING_PARAMS);
		}
	}

	// Account

	/** Finds the user named by username/email, or by phone + countryCode. */
	private User identify(Map<String, String> params, String emailKey) {
		String email = text(params, emailKey);
		if (!email.isEmpty())
			return state.findUser(email, "", 0);
		int countryCode = (int) param(params, "countryCode");
		return state.findUser("", normalizePhone(params.get("phone"), countryCode), countryCode);
	}

	private Result userLogin(Map<String, String> params) {
		if (text(params, "username").isEmpty() && text(params, "phone").isEmpty())
			return result(MISSING_PARAMS);
		User user = identify(params, "username");
		if (user == null || !user.password.equals(params.getOrDefault("password", "")))
			return result(AUTH_LOGIN);
		String token = newToken();
		state.sessions.put(token, user.id);
		return ok(map("UID", user.id, "uniqueHash", token));
	}

	private Result registerUser(Map<String, String> params) {
		String email = text(params, "email");
		int countryCode = (int) param(params, "countryCode");
		String phone = normalizePhone(params.get("phone"), countryCode);
		if ((email.isEmpty() && (phone.isEmpty() || countryCode == 0)) || params.getOrDefault("password", "").isEmpty())
			return result(MISSING_PARAMS);
		if ((!email.isEmpty() && state.findUser(email, "", 0) != null)
				|| (!phone.isEmpty() && state.findUser("", phone, countryCode) != null))
			return result(ALREADY_EXISTS);
		User user = new User();
		user.id = state.nextUserID++;
		user.email = email;
		user.phone = phone;
		user.countryCode = phone.isEmpty() ? 0 : countryCode;
		user.password = params.get("password");
		user.firstname = text(params, "firstname");
		user.surname = text(params, "surname");
		user.pushKey = "";
		state.users.put(user.id, user);
		log("registered user " + user.id + " " + (email.isEmpty() ? "+" + countryCode + phone : email));
		return ok(null);
	}

	private static int suggestedInput(Code code) {
		return !code.email.isEmpty() ? 1 : !code.phone.isEmpty() ? 2 : 0;
	}

	/**
	 * With only the code: which input the code wants (0 e-mail or phone, 1 e-mail, 2 phone) and
	 * the company. With an e-mail or phone too: whether the code may be used by it, and the
	 * account details (an existing user's, else the invitation's names).
	 */
	private Result verifyActivationCode(Map<String, String> params) {
		Code code = state.findCode(text(params, "hash"));
		Company company = code == null ? null : state.companies.get(code.companyID);
		if (company == null)
			return result(DOES_NOT_EXIST);
		Map<String, Object> data = map("suggestedInput", suggestedInput(code), "companyInfo", map("name", company.name));

		String email = text(params, "email");
		String phoneText = text(params, "phone");
		if (email.isEmpty() && phoneText.isEmpty())
			return ok(data);

		int countryCode = (int) param(params, "countryCode");
		String phone = normalizePhone(phoneText, countryCode);
		User existing;
		if (!email.isEmpty()) {
			if (!code.phone.isEmpty() || (!code.email.isEmpty() && !code.email.equalsIgnoreCase(email)))
				return result(DOES_NOT_EXIST);
			existing = state.findUser(email, "", 0);
		} else {
			if (!code.email.isEmpty() || phone.isEmpty() || countryCode == 0
					|| (!code.phone.isEmpty() && (code.countryCode != countryCode || !code.phone.equals(phone))))
				return result(DOES_NOT_EXIST);
			existing = state.findUser("", phone, countryCode);
		}
		if (existing != null)
			data.put("accountInfo", map("email", existing.email, "phone", existing.phone, "countryCode", existing.countryCode,
					"firstname", existing.firstname, "lastName", existing.surname));
		else
			data.put("accountInfo", map("email", email, "phone", email.isEmpty() ? phone : "", "countryCode", email.isEmpty() ? countryCode : 0,
					"firstname", code.firstname, "lastName", code.lastName));
		return ok(data);
	}

	private Result connectAccount(User user, Map<String, String> params) {
		Code code = state.findCode(text(params, "hash"));
		if (code == null || !state.companies.containsKey(code.companyID))
			return result(DOES_NOT_EXIST);
		if ((!code.email.isEmpty() && !code.email.equalsIgnoreCase(user.email))
				|| (!code.phone.isEmpty() && (code.countryCode != user.countryCode || !code.phone.equals(user.phone))))
			return result(DOES_NOT_EXIST);
		if (!user.companies.contains(code.companyID))
			user.companies.add(code.companyID);
		return ok(null);
	}

	private Result unConnectAccount(User user, Map<String, String> params) {
		if (!user.companies.remove(Long.valueOf(param(params, "companyID"))))
			return result(DOES_NOT_EXIST);
		return ok(null);
	}

	private Result updateUserInfo(User user, Map<String, String> params) {
		if (!user.password.equals(params.getOrDefault("oldPassword", "")))
			return result(AUTH_RIGHTS);
		if (params.getOrDefault("newPassword", "").isEmpty())
			return result(MISSING_PARAMS);
		user.password = params.get("newPassword");
		return ok(null);
	}

	/** Nothing is mailed: the reminder is only logged. */
	private Result sendForgottenPassword(Map<String, String> params) {
		if (text(params, "username").isEmpty() && text(params, "phone").isEmpty())
			return result(MISSING_PARAMS);
		User user = identify(params, "username");
		if (user == null)
			return result(DOES_NOT_EXIST);
		String via = text(params, "username").isEmpty() ? "sms" : "email";
		long now = System.currentTimeMillis();
		if (now - user.passwordResetAt < PASSWORD_RESET_INTERVAL)
			return new Result(ALREADY_EXISTS, map("sentVia", via));
		user.passwordResetAt = now;
		log("password reminder for user " + user.id + " sent via " + via);
		return ok(map("sentVia", via));
	}

	// Publishing data

	private String recipientName(User u) {
		return !u.email.isEmpty() ? u.email : "+" + u.countryCode + u.phone;
	}

	private List<User> recipients(Company c, long groupID) {
		List<User> result = new ArrayList<>();
		Group group = c.groups.get(groupID);
		for (User u : state.usersOf(c))
			if (group == null || state.canSeeGroup(u, c, group))
				result.add(u);
		return result;
	}

	private List<Object> templates(User user, String base) {
		List<Object> companies = new ArrayList<>();
		for (long companyID : user.companies) {
			Company c = state.companies.get(companyID);
			if (c == null || c.allowPublish != 1)
				continue;
			List<Object> groups = new ArrayList<>();
			for (PubGroup g : c.pubGroups) {
				Group group = c.groups.get(g.id);
				if (group != null && !state.canSeeGroup(user, c, group))
					continue;
				List<String> names = new ArrayList<>();
				for (User u : recipients(c, g.id))
					names.add(recipientName(u));
				groups.add(map("id", g.id, "groupID", g.id, "name", g.name, "type", g.type, "parentID", g.parentID,
						"numberOfRecipients", names.size(), "recipients", String.join(", ", names)));
			}
			List<Object> templates = new ArrayList<>();
			for (Template t : c.templates.values()) {
				List<String> groupIDs = new ArrayList<>();
				for (long id : t.groups)
					groupIDs.add(String.valueOf(id));
				templates.add(map("id", t.id, "templateID", t.id, "name", t.name, "xres", t.xres, "yres", t.yres,
						"revision", t.revision, "rendering", 0,
						"thumbURL", base + "/tplthumb?c=" + c.id + "&t=" + t.id + "&r=" + t.revision,
						"editURL", t.editURL, "groups", String.join(",", groupIDs)));
			}
			companies.add(map("id", c.id, "companyID", c.id, "name", c.name, "groups", groups, "templates", templates));
		}
		return companies;
	}

	// getAllData

	private List<Object> companies(User user, String base) {
		List<Object> result = new ArrayList<>();
		for (long companyID : user.companies) {
			Company c = state.companies.get(companyID);
			if (c != null)
				result.add(company(user, c, base));
		}
		return result;
	}

	private Map<String, Object> company(User user, Company c, String base) {
		Map<String, Object> json = map("id", c.id, "companyID", c.id, "name", c.name, "locked", c.locked, "allowPublish", c.allowPublish);
		if (c.enabledFeedback != null)
			json.put("enabledFeedback", c.enabledFeedback);
		if (c.theme != null) {
			Map<String, Object> theme = new LinkedHashMap<>(c.theme);
			theme.put("logoLink", base + "/logo?c=" + c.id + "&hash=" + Integer.toHexString(c.theme.hashCode() ^ c.name.hashCode()));
			json.put("theme", theme);
		}
		List<Object> files = new ArrayList<>();
		for (String name : c.files)
			files.add(map("fileName", name, "fileURL", base + "/cfile?c=" + c.id + "&f=" + enc(name), "appendUniqueHash", 1));
		json.put("additionalFiles", files);

		List<Object> actions = new ArrayList<>();
		for (Action a : c.actions.values()) {
			if (!state.canSeeAction(user, c, a))
				continue;
			List<String> groups = new ArrayList<>();
			for (long id : a.groups)
				groups.add(String.valueOf(id));
			actions.add(map("id", a.id, "actionID", a.id, "companyID", c.id, "name", a.name, "groups", String.join(",", groups),
					"state", user.actionState.getOrDefault(a.id, 0), "viewed", 0, "repeat", a.repeat,
					"viewURL", "/action?id=" + a.id, "statURL", "/action?id=" + a.id + "&stats=1",
					"dateFrom", a.dateFrom, "dateTo", a.dateTo));
		}
		json.put("actions", actions);

		List<Object> entries = new ArrayList<>();
		Map<String, Object> readEntries = new LinkedHashMap<>();
		for (Item item : c.items.values()) {
			if (!state.canSeeItem(user, c, item))
				continue;
			entries.add(feedback(user, c, item));
			Long lastRead = user.lastReadComment.get(item.id);
			if (lastRead != null)
				readEntries.put(String.valueOf(item.id), lastRead);
		}
		json.put("feedback", map("entries", entries, "readentries", readEntries));

		if (c.frontZones != null) {
			List<Object> zones = new ArrayList<>();
			for (Map<String, Object> zone : c.frontZones)
				zones.add(map("id", zone.get("id"), "zoneID", zone.get("id"), "order", zone.get("order")));
			json.put("frontZones", zones);
		}

		List<Object> groups = new ArrayList<>();
		for (Group g : c.groups.values()) {
			if (!state.canSeeGroup(user, c, g))
				continue;
			Map<String, Object> parents = new LinkedHashMap<>();
			for (long id : g.parents)
				if (c.groups.containsKey(id) && state.canSeeGroup(user, c, c.groups.get(id)))
					parents.put(String.valueOf(id), id);
			Map<String, Object> children = new LinkedHashMap<>();
			for (Group child : c.groups.values())
				if (child.parents.contains(g.id) && state.canSeeGroup(user, c, child))
					children.put(String.valueOf(child.id), child.id);
			List<Object> items = new ArrayList<>();
			for (Item item : c.items.values())
				if (item.groups.contains(g.id))
					items.add(item(user, c, item, base));
			Map<String, Object> group = map("id", g.id, "groupID", g.id, "name", g.name, "children", children, "parents", parents,
					"playlistEntries", items);
			if (c.frontZones != null) {
				List<Object> rows = new ArrayList<>();
				for (Row row : c.frontRows)
					if (row.groupID == g.id)
						rows.add(row(user, c, row, base));
				group.put("frontRows", rows);
			}
			groups.add(group);
		}
		json.put("playlistGroups", groups);
		return json;
	}

	private Map<String, Object> row(User user, Company c, Row row, String base) {
		List<Object> tiles = new ArrayList<>();
		for (Tile tile : row.tiles) {
			Map<String, Object> tileItem = new LinkedHashMap<>();
			Item display = c.items.get(tile.display);
			Item open = c.items.get(tile.open);
			if (display != null)
				tileItem.put("displayTask", map("playlistEntryInfo", item(user, c, display, base)));
			if (open != null)
				tileItem.put("openTask", map("playlistEntryInfo", item(user, c, open, base)));
			tiles.add(map("id", tile.id, "tileID", tile.id, "order", tile.order, "width", tile.width, "height", tile.height,
					"lastModified", state.loadedAt, "isDeleted", 0, "tileItems", List.of(tileItem)));
		}
		return map("id", row.id, "rowID", row.id, "order", row.order, "zoneID", row.zoneID, "zoneOrder", row.zoneOrder,
				"groupID", row.groupID, "lastModified", state.loadedAt, "isDeleted", 0, "tiles", tiles);
	}

	private Map<String, Object> item(User user, Company c, Item item, String base) {
		String ids = "c=" + c.id + "&i=" + item.id;
		String fileUrl;
		switch (item.type) {
			case 3: case 8: case 9: case 10: case 11: case 12: case 13:
				fileUrl = base + "/web?" + ids;
				break;
			case 14:
				fileUrl = base + "/quicknote?" + ids;
				break;
			default:
				fileUrl = base + "/file?" + ids;
		}
		int views = 0;
		int recipients = 0;
		for (User u : state.usersOf(c)) {
			if (u.viewed.contains(item.id))
				views++;
			if (state.canSeeItem(u, c, item))
				recipients++;
		}
		List<Object> files = new ArrayList<>();
		for (String name : item.files)
			files.add(map("fileName", name, "fileURL", base + "/ifile?" + ids + "&f=" + enc(name), "appendUniqueHash", 1));
		List<Object> schedules = new ArrayList<>();
		for (Map<String, Object> s : item.schedules) {
			String days = String.valueOf(s.getOrDefault("weekdays", "1111111"));
			Map<String, Object> weekdays = new LinkedHashMap<>();
			for (int d = 1; d <= 7; d++)
				weekdays.put(String.valueOf(d), days.length() >= d && days.charAt(d - 1) == '1');
			schedules.add(map("weekdays", weekdays,
					"dateFrom", Math.max(0, parseDate(String.valueOf(s.get("dateFrom")))),
					"dateTo", Math.max(0, parseDate(String.valueOf(s.get("dateTo")))),
					"timeFrom", s.getOrDefault("timeFrom", ""), "timeTo", s.getOrDefault("timeTo", "")));
		}
		return map("id", item.id, "itemID", item.id, "name", StubContent.html(item.name), "type", item.type, "iconType", 0,
				"date", item.date, "fileUrl", fileUrl, "thumbUrl", base + "/thumb?" + ids, "appendUniqueHash", 1, "active", 1,
				"viewed", flag(user.viewed.contains(item.id)), "favourite", flag(user.favourite.contains(item.id)),
				"pages", item.pages, "width", item.width, "height", item.height, "features", 0,
				"xres", item.xres, "yres", item.yres, "posx", 0, "posy", 0, "priority", item.priority,
				"numberOfViews", views, "numberOfRecipients", recipients, "forceAcc", item.forceAcc,
				"appendLocalStoragePrefix", flag(item.type == 14), "enabledFeedback", state.feedbackFlags(c, item),
				"additionalFiles", files, "schedules", schedules);
	}

	/** Counts over every user of the company, the asking user's own flags, and the comments. */
	private Map<String, Object> feedback(User user, Company c, Item item) {
		int up = 0;
		int down = 0;
		int followers = 0;
		for (User u : state.usersOf(c)) {
			up += flag(u.thumbUp.contains(item.id));
			down += flag(u.thumbDown.contains(item.id));
			followers += flag(u.follow.contains(item.id));
		}
		boolean anonymized = (state.feedbackFlags(c, item) & 4) != 0;
		List<Object> comments = new ArrayList<>();
		for (Comment comment : state.comments.values()) {
			if (comment.companyID != c.id || comment.entryID != item.id)
				continue;
			User author = state.users.get(comment.userID);
			boolean own = comment.userID == user.id;
			boolean hidden = anonymized && !own;
			comments.add(map("id", comment.id, "commentID", comment.id, "entryID", item.id, "companyID", c.id,
					"text", comment.text, "created", comment.created, "lastModified", comment.lastModified,
					"firstname", hidden || author == null ? "" : author.firstname,
					"surname", hidden || author == null ? "" : author.surname,
					"email", hidden || author == null ? "" : author.email,
					"userID", hidden ? 0 : comment.userID, "isUserComment", flag(own), "isDeleted", flag(comment.deleted)));
		}
		return map("entryID", item.id, "companyID", c.id, "thumbsUp", up, "thumbsDown", down, "followers", followers,
				"isUserThumbUp", flag(user.thumbUp.contains(item.id)), "isUserThumbDown", flag(user.thumbDown.contains(item.id)),
				"isUserFollowing", flag(user.follow.contains(item.id)), "comments", comments);
	}

	// Per-user changes

	/** The item named by companyID + entryID if the user may see it; else the status to answer. */
	private Object visibleItem(User user, Map<String, String> params) {
		Company c = state.companies.get(param(params, "companyID"));
		if (c == null || !user.companies.contains(c.id))
			return AUTH_RIGHTS;
		Item item = c.items.get(param(params, "entryID"));
		if (item == null || !state.canSeeItem(user, c, item))
			return DOES_NOT_EXIST;
		return item;
	}

	private static void set(java.util.Set<Long> set, long id, boolean value) {
		if (value)
			set.add(id);
		else
			set.remove(id);
	}

	private Result feedbackForItem(User user, Map<String, String> params) {
		Object found = visibleItem(user, params);
		if (!(found instanceof Item))
			return result((Integer) found);
		Item item = (Item) found;
		return ok(feedback(user, state.companies.get(item.companyID), item));
	}

	private Result markPlaylistItem(User user, Map<String, String> params) {
		Object found = visibleItem(user, params);
		if (!(found instanceof Item))
			return result((Integer) found);
		boolean value = param(params, "state") == 1;
		switch (text(params, "key")) {
			case "viewed": set(user.viewed, ((Item) found).id, value); break;
			case "favourite": set(user.favourite, ((Item) found).id, value); break;
			default: return result(MISSING_PARAMS);
		}
		return ok(null);
	}

	private Result setReceivedPush(User user, Map<String, String> params) {
		if (params.get("pushID") == null || params.get("companyID") == null)
			return result(MISSING_PARAMS);
		user.receivedPushes.add(param(params, "companyID") + "/" + param(params, "pushID"));
		return ok(null);
	}

	private Result addPlaylistFeedback(User user, Map<String, String> params) {
		Object found = visibleItem(user, params);
		if (!(found instanceof Item))
			return result((Integer) found);
		boolean value = param(params, "state") == 1;
		switch (text(params, "key")) {
			case "thumbup": set(user.thumbUp, ((Item) found).id, value); break;
			case "thumbdown": set(user.thumbDown, ((Item) found).id, value); break;
			case "follow": set(user.follow, ((Item) found).id, value); break;
			default: return result(MISSING_PARAMS);
		}
		return ok(null);
	}

	private Result markPlaylistItemFeedback(User user, Map<String, String> params) {
		Object found = visibleItem(user, params);
		if (!(found instanceof Item))
			return result((Integer) found);
		long itemID = ((Item) found).id;
		user.lastReadComment.put(itemID, Math.max(param(params, "commentID"), user.lastReadComment.getOrDefault(itemID, 0L)));
		return ok(null);
	}

	private Result addPlaylistComment(User user, Map<String, String> params) {
		Object found = visibleItem(user, params);
		if (!(found instanceof Item))
			return result((Integer) found);
		Item item = (Item) found;
		String text = text(params, "commentText");
		if (text.isEmpty())
			return result(MISSING_PARAMS);
		String now = formatDate(System.currentTimeMillis());
		long commentID = param(params, "commentID");
		Comment comment;
		if (commentID == 0) {
			comment = new Comment();
			comment.id = state.nextCommentID++;
			comment.companyID = item.companyID;
			comment.entryID = item.id;
			comment.userID = user.id;
			String created = text(params, "commentCreated");
			comment.created = parseDate(created) >= 0 ? created : now;
			state.comments.put(comment.id, comment);
		} else {
			comment = state.comments.get(commentID);
			if (comment == null || comment.entryID != item.id || comment.deleted)
				return result(DOES_NOT_EXIST);
			if (comment.userID != user.id)
				return result(AUTH_RIGHTS);
		}
		comment.text = text;
		comment.lastModified = now;
		return ok(map("commentID", comment.id));
	}

	private Result deletePlaylistComment(User user, Map<String, String> params) {
		Object found = visibleItem(user, params);
		if (!(found instanceof Item))
			return result((Integer) found);
		long commentID = param(params, "commentID");
		if (commentID == 0)
			return ok(null);
		Comment comment = state.comments.get(commentID);
		if (comment == null || comment.entryID != ((Item) found).id)
			return result(DOES_NOT_EXIST);
		if (comment.userID != user.id)
			return result(AUTH_RIGHTS);
		comment.deleted = true;
		comment.lastModified = formatDate(System.currentTimeMillis());
		return ok(null);
	}

	// Action form

	private Reply actionPage(Map<String, String> params) {
		User user = session(params);
		if (user == null)
			return Reply.html(StubContent.sessionPage("Action", "Your session has ended. Log in again."));
		long actionID = param(params, "id");
		for (long companyID : user.companies) {
			Company c = state.companies.get(companyID);
			Action a = c == null ? null : c.actions.get(actionID);
			if (a == null || !state.canSeeAction(user, c, a))
				continue;
			if (param(params, "stats") == 1) {
				int finished = 0;
				int paused = 0;
				int total = 0;
				for (User u : state.usersOf(c)) {
					if (!state.canSeeAction(u, c, a))
						continue;
					total++;
					finished += flag(u.actionState.getOrDefault(a.id, 0) == 1);
					paused += flag(u.actionState.getOrDefault(a.id, 0) == 2);
				}
				return Reply.html(StubContent.actionStats(a.name, finished, paused, total));
			}
			return Reply.html(StubContent.actionForm(a.id, a.name, c.name, user.actionState.getOrDefault(a.id, 0),
					user.actionAnswer.getOrDefault(a.id, ""), user.id, text(params, "uniqueHash")));
		}
		return Reply.html(StubContent.sessionPage("Action", "This action does not exist."));
	}

	/** The form's Done (state 1) or Later (state 2): recorded for the user, seen in the next getAllData. */
	private Map<String, Object> finishAction(Map<String, String> params) {
		User user = session(params);
		if (user == null)
			return map("status", AUTH_LOGIN, "message", "Your session has ended. Log in again.");
		long actionID = param(params, "id");
		int newState = (int) param(params, "state");
		if (newState != 1 && newState != 2)
			return map("status", MISSING_PARAMS, "message", "Unknown state.");
		for (long companyID : user.companies) {
			Company c = state.companies.get(companyID);
			Action a = c == null ? null : c.actions.get(actionID);
			if (a != null && state.canSeeAction(user, c, a)) {
				user.actionState.put(a.id, newState);
				user.actionAnswer.put(a.id, text(params, "answer"));
				return map("status", OK, "message", "");
			}
		}
		return map("status", DOES_NOT_EXIST, "message", "This action does not exist.");
	}

	// Publish page

	/** What a publish request names, or the message why it may not publish there. */
	private Object publishTarget(User user, Map<String, String> params) {
		if (user == null)
			return "Your session has ended. Log in again.";
		Company c = state.companies.get(param(params, "cid"));
		if (c == null || !user.companies.contains(c.id) || c.allowPublish != 1)
			return "You may not publish for this company.";
		long templateID = param(params, "templateID") != 0 ? param(params, "templateID") : param(params, "tpl");
		Template template = c.templates.get(templateID);
		if (template == null)
			return "This template does not exist.";
		long groupID = param(params, "mvPlaylistGroupID");
		Group group = c.groups.get(groupID);
		if (group == null || !state.canSeeGroup(user, c, group))
			return "This group does not exist.";
		if (!template.groups.isEmpty() && !template.groups.contains(groupID))
			return "This template cannot be used in " + group.name + ".";
		return new Object[] {c, template, group};
	}

	private Reply publishPage(Map<String, String> params) {
		User user = session(params);
		Object target = publishTarget(user, params);
		if (target instanceof String)
			return Reply.html(StubContent.sessionPage("Publish", (String) target));
		Object[] t = (Object[]) target;
		Company c = (Company) t[0];
		Template template = (Template) t[1];
		Group group = (Group) t[2];
		String groupName = group.name.isEmpty() ? "a direct message" : group.name;
		return Reply.html(StubContent.publishForm(template.name, c.name, groupName, c.id, group.id, template.id, user.id, text(params, "uniqueHash")));
	}

	/** Creates a quick note item in the group; it shows in the next getAllData of everyone who sees the group. */
	private Map<String, Object> publish(Map<String, String> params) {
		User user = session(params);
		Object target = publishTarget(user, params);
		if (target instanceof String)
			return map("status", user == null ? AUTH_LOGIN : AUTH_RIGHTS, "message", target);
		if (text(params, "title").isEmpty())
			return map("status", MISSING_PARAMS, "message", "Give the note a title.");
		Object[] t = (Object[]) target;
		Company c = (Company) t[0];
		Template template = (Template) t[1];
		Item item = new Item();
		item.id = state.nextItemID++;
		item.companyID = c.id;
		item.type = 14;
		item.name = text(params, "title");
		item.text = text(params, "text");
		item.groups.add(((Group) t[2]).id);
		item.date = formatDate(System.currentTimeMillis());
		item.xres = template.xres;
		item.yres = template.yres;
		item.width = item.xres;
		item.height = item.yres;
		item.authorID = user.id;
		c.items.put(item.id, item);
		log("published item " + item.id + " in group " + ((Group) t[2]).id);
		return map("status", OK, "message", "", "data", map("entryID", item.id));
	}

	// Files and item pages

	/** The user of the file URL's uniqueHash. */
	private User fileUser(Map<String, String> params) {
		Long userID = state.sessions.get(text(params, "uniqueHash"));
		return userID == null ? null : state.users.get(userID);
	}

	private Company fileCompany(User user, Map<String, String> params) {
		Company c = state.companies.get(param(params, "c"));
		return c == null || user == null || !user.companies.contains(c.id) ? null : c;
	}

	private Item fileItem(Map<String, String> params) {
		User user = fileUser(params);
		Company c = fileCompany(user, params);
		Item item = c == null ? null : c.items.get(param(params, "i"));
		return item == null || !state.canSeeItem(user, c, item) ? null : item;
	}

	/** A file under stubs/server, or null when it is not there. */
	private byte[] stored(String relative) {
		if (relative == null || relative.isEmpty())
			return null;
		Path path = root.resolve(relative).normalize();
		try {
			return path.startsWith(root) && Files.isRegularFile(path) ? Files.readAllBytes(path) : null;
		} catch (IOException e) {
			return null;
		}
	}

	private static String typeOf(String name) {
		String lower = name.toLowerCase(Locale.ENGLISH);
		if (lower.endsWith(".png")) return "image/png";
		if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
		if (lower.endsWith(".gif")) return "image/gif";
		if (lower.endsWith(".pdf")) return "application/pdf";
		if (lower.endsWith(".html") || lower.endsWith(".htm")) return "text/html; charset=utf-8";
		if (lower.endsWith(".css")) return "text/css; charset=utf-8";
		if (lower.endsWith(".js")) return "application/javascript; charset=utf-8";
		if (lower.endsWith(".mp4")) return "video/mp4";
		if (lower.endsWith(".ttf") || lower.startsWith("companyfont")) return "font/ttf";
		return "text/plain; charset=utf-8";
	}

	private static final Reply FORBIDDEN = Reply.text(403, "No such file for this session.");

	private Reply itemFile(Map<String, String> params) {
		Item item = fileItem(params);
		if (item == null)
			return FORBIDDEN;
		byte[] stored = stored(item.file);
		if (params.containsKey("page")) {
			long page = param(params, "page");
			if (page < 0 || page >= Math.max(1, item.pages))
				return Reply.text(404, "No such page.");
			return new Reply("image/png", StubContent.png((int) Math.max(item.width, 400), (int) Math.max(item.height, 300),
					StubContent.PAGE, item.name, "Page " + (page + 1) + " of " + Math.max(1, item.pages)));
		}
		if (stored != null)
			return new Reply(typeOf(item.file), stored);
		switch (item.type) {
			case 2:
				return new Reply("image/png", StubContent.png((int) Math.max(item.width, 400), (int) Math.max(item.height, 300),
						StubContent.IMAGE, item.name));
			case 7:
				return new Reply("application/pdf", StubContent.pdf(item.name, item.pages));
			case 1:
				return new Reply("video/mp4", StubContent.mp4());
			default:
				return Reply.text(200, item.name + ": an item of type " + item.type + ", which the app does not show.\n");
		}
	}

	private Reply thumbnail(Map<String, String> params) {
		Item item = fileItem(params);
		if (item == null)
			return FORBIDDEN;
		return new Reply("image/png", StubContent.png(320, 240, StubContent.colourForType(item.type), StubContent.typeName(item.type), item.name));
	}

	private Reply logo(Map<String, String> params) {
		Company c = fileCompany(fileUser(params), params);
		if (c == null)
			return FORBIDDEN;
		Object colour = c.theme == null ? null : c.theme.get("color1");
		return new Reply("image/png", StubContent.png(400, 120, StubContent.parseColour(colour, StubContent.IMAGE), c.name));
	}

	private Reply templateThumbnail(Map<String, String> params) {
		Company c = fileCompany(fileUser(params), params);
		Template t = c == null ? null : c.templates.get(param(params, "t"));
		if (t == null)
			return FORBIDDEN;
		double scale = 320.0 / Math.max(1, Math.max(t.xres, t.yres));
		return new Reply("image/png", StubContent.png((int) (t.xres * scale), (int) (t.yres * scale), StubContent.TEMPLATE, t.name,
				"Revision " + t.revision));
	}

	/** A named extra file: from stubs/server/files when there, else made up from its name. */
	private Reply namedFile(String name, String owner) {
		byte[] stored = stored("files/" + name);
		if (stored != null)
			return new Reply(typeOf(name), stored);
		String type = typeOf(name);
		if (type.startsWith("font/"))
			return new Reply(type, StubContent.font(name));
		if (type.equals("image/png") || type.equals("image/jpeg") || type.equals("image/gif"))
			return new Reply("image/png", StubContent.png(400, 300, StubContent.IMAGE, name));
		if (type.equals("application/pdf"))
			return new Reply(type, StubContent.pdf(name, 1));
		if (type.startsWith("text/css"))
			return new Reply(type, ("/* " + name + " of " + owner + " */\nbody { font-family: companyFont, sans-serif; }\n").getBytes(StandardCharsets.UTF_8));
		return new Reply(type, (name + " of " + owner + "\n").getBytes(StandardCharsets.UTF_8));
	}

	private Reply companyFile(Map<String, String> params) {
		Company c = fileCompany(fileUser(params), params);
		String name = text(params, "f");
		if (c == null || !c.files.contains(name))
			return FORBIDDEN;
		return namedFile(name, c.name);
	}

	private Reply itemAdditionalFile(Map<String, String> params) {
		Item item = fileItem(params);
		String name = text(params, "f");
		if (item == null || !item.files.contains(name))
			return FORBIDDEN;
		return namedFile(name, item.name);
	}

	private Reply webItem(Map<String, String> params) {
		Item item = fileItem(params);
		if (item == null)
			return Reply.html(StubContent.sessionPage("Not available", "This page is not available for your session."));
		byte[] stored = stored(item.file);
		if (stored != null)
			return new Reply(typeOf(item.file), stored);
		return Reply.html(StubContent.webPage(item.name, state.companies.get(item.companyID).name, item.text));
	}

	private Reply quickNoteItem(Map<String, String> params) {
		Item item = fileItem(params);
		if (item == null)
			return FORBIDDEN;
		Company c = state.companies.get(item.companyID);
		String font = null;
		for (String name : c.files)
			if (name.startsWith("companyFont"))
				font = name;
		return Reply.html(StubContent.quickNote(item.name, item.text, c.theme, font, params.getOrDefault("localStoragePrefix", "")));
	}
}

