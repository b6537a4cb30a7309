package com.pelnoro.mobileview;

import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.widget.ListView;

import com.pelnoro.mobileview.activities.ActivityMain;
import com.pelnoro.mobileview.activities.ActivitySettings;
import com.pelnoro.mobileview.objects.ApplicationEx;
import com.pelnoro.mobileview.services.NetworkService;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the jobs of the main screen, sync, push and settings share: requests sent to the
 * replacement server by another client (another user's phone, or the server ending a session),
 * a look at what the server holds, and the main screen.
 */
public abstract class AppTestBase extends ServerTestBase {

    /** NetworkService's process-wide flag, cleared as a new process has it. */
    @Before
    public void clearNetworkService() throws Exception {
        Field running = NetworkService.class.getDeclaredField("isRunning");
        running.setAccessible(true);
        running.set(null, false);
    }

    /** A form POST to the server at path, as another client sends it; returns its JSON reply. */
    protected JSONObject post(String path, String... keyValues) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < keyValues.length; i += 2)
            form.append(i == 0 ? "" : "&").append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getUrl() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            in.transferTo(body);
        }
        return new JSONObject(body.toString("UTF-8"));
    }

    /** An API call with the session the app holds now. */
    protected JSONObject apiAsApp(String module, String... keyValues) throws Exception {
        String[] all = new String[keyValues.length + 6];
        all[0] = "module";
        all[1] = module;
        all[2] = "UID";
        all[3] = String.valueOf(ApplicationEx.getInstance().getCurrentUserID());
        all[4] = "uniqueHash";
        all[5] = String.valueOf(ApplicationEx.getInstance().getUniqueHash());
        System.arraycopy(keyValues, 0, all, 6, keyValues.length);
        return post("/api", all);
    }

    /** Another user publishes a quick note in a group: a change the app learns of by syncing. */
    protected long publishAsOtherUser(String email, String password, long companyID, long groupID, String title) throws Exception {
        JSONObject login = post("/api", "module", "userLogin", "username", email, "password", password).getJSONObject("data");
        JSONObject reply = post("/publish", "UID", String.valueOf(login.getLong("UID")), "uniqueHash", login.getString("uniqueHash"),
                "cid", String.valueOf(companyID), "templateID", "5", "mvPlaylistGroupID", String.valueOf(groupID), "title", title, "text", title);
        return reply.getJSONObject("data").getLong("entryID");
    }

    /** A field of a user as the server holds it (it is sent in no reply). */
    protected Object serverUserField(long userID, String name) throws Exception {
        Object state = field(server, "state");
        Object user = ((Map<?, ?>) field(state, "users")).get(userID);
        synchronized (state) {
            return field(user, name);
        }
    }

    private static Object field(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    /** The main screen on company 1 (Northwind Media, feed and actions), as picked in the filters panel. */
    protected ActivityMain startMain() {
        ApplicationEx.getInstance().setCurrentCompanyID(1);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        idle();
        return main;
    }

    /** The settings screen, opened from the main screen's tasks panel or its settings button. */
    protected ActivitySettings openSettings() {
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        idle();
        return settings;
    }

    /** Taps the preference with the key in the settings list. */
    protected static void clickPreference(ActivitySettings settings, final String key) {
        ListView list = settings.findViewById(android.R.id.list);
        clickRow(list, o -> o instanceof Preference && key.equals(((Preference) o).getKey()));
        idle();
    }

    /** Runs the main looper's delayed tasks too (minimum durations, delayed callbacks). */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Taps the row of a list whose adapter holds an object matching the test. */
    protected static void clickRow(ListView list, java.util.function.Predicate<Object> match) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (match.test(list.getAdapter().getItem(i))) {
                View row = list.getAdapter().getView(i, null, list);
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no such row");
    }
}
