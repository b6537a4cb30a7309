/*
 * Drives the settings screen through its preferences and dialogs while the replacement server
 * answers. It then checks what the app shows (toasts, dialogs, started activities) and what ends
 * up in the local database or on the server. Every test first logs in and syncs, so the screen has
 * a user and companies to act on, then opens settings and taps preferences by key. Outcomes that
 * depend on a server reply are polled with waitFor, because the app's worker threads post their
 * results back to the main looper. Checks that need no reply are made right after idle.
 */
package com.pelnoro.mobileview;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.Preference;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnoro.mobileview.activities.ActivityConnect;
import com.pelnoro.mobileview.activities.ActivityIntro;
import com.pelnoro.mobileview.activities.ActivitySettings;
import com.pelnoro.mobileview.controls.AccountListView;
import com.pelnoro.mobileview.objects.ApplicationEx;
import com.pelnoro.mobileview.server.MVServerStatusConstants;
import com.pelnoro.mobileview.server.MVUserSync;
import com.pelnoro.mobileview.services.ServiceBackgroundSync;
import com.pelnoro.mobileview.sql.MVDatabase;
import com.pelnoro.mobileview.structure.MVCompany;
import com.pelnoro.stubs.server.MVServerStub;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 26 to 30: the settings screen. */
public class SettingsTest extends AppTestBase {

    /**
     * Looks up the same resource text the app shows, so toast checks compare against it rather
     * than hard-coding the wording.
     */
    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Walks the adapter behind the preference list rather than its child views, so a preference
     * counts even when it is not laid out on screen. Items that are not Preference objects are
     * skipped, and an empty list gives false.
     */
    private static boolean hasPreference(ActivitySettings settings, String key) {
        ListView list = settings.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) instanceof Preference && key.equals(((Preference) list.getAdapter().getItem(i)).getKey()))
                return true;
        return false;
    }

    /**
     * Three taps toggle the two switches. After the first tap the alarm's service stops itself at
     * once. After the second and third taps it still stops itself while no Wi-Fi is reported, and
     * the other user's item stays absent. Only once the connectivity shadow reports Wi-Fi does the
     * next alarm bring the item in.
     */
    @Test
    public void backgroundSyncSwitchesSetHereTakeEffect() throws Exception {
        loginAndSync("anna@example.com", "anna1234");
        BackgroundSyncTest.freeSpace(1000);
        // The item is published by a second user after this device's sync, so it can only reach
        // the local database through a later background sync.
        long itemID = publishAsOtherUser("bo@example.com", "bo123456", 1, 10, "New coffee machine");
        ActivitySettings settings = openSettings();

        clickPreference(settings, "synchInBackground");
        ServiceBackgroundSync service = BackgroundSyncTest.alarmGoesOff();
        assertTrue(shadowOf(service).isStoppedBySelf());

        clickPreference(settings, "synchInBackground");
        clickPreference(settings, "synchWifiOnly");
        service = BackgroundSyncTest.alarmGoesOff();
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Running the main looper first means the null check sees any work the stopped service had
        // posted, not an early state.
        idle();
        assertNull(MVDatabase.getInstance().getItemForID(itemID, 1));

        ConnectivityManager connectivity = (ConnectivityManager) settings.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network lets the alarm run a real sync, which ends on worker threads,
        // so the test waits for the service to stop itself instead of asserting at once.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ServiceBackgroundSync onWifi = BackgroundSyncTest.alarmGoesOff();
        waitFor(() -> shadowOf(onWifi).isStoppedBySelf());
        assertNotNull(MVDatabase.getInstance().getItemForID(itemID, 1));
    }

    /**
     * Fills all three fields of the change-password dialog opened from the preference, taps its
     * positive button and runs what the click posts. Callers wait separately for any toast that
     * follows a server reply.
     */
    private static void changePassword(ActivitySettings settings, String oldPassword, String newPassword, String confirm) {
        clickPreference(settings, "actionChangePassword");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.txtOldPassword)).setText(oldPassword);
        ((EditText) dialog.findViewById(R.id.txtNewPassword)).setText(newPassword);
        ((EditText) dialog.findViewById(R.id.txtConfirmPassword)).setText(confirm);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void changePasswordRefusesAWrongOldOneATooShortOneAndAMismatch() throws Exception {
        loginAndSync("anna@example.com", "anna1234");
        ActivitySettings settings = openSettings();

        // The too-short and mismatched cases are asserted right after idle. The wrong old password
        // and the successful change are awaited with waitFor.
        changePassword(settings, "anna1234", "abc12", "abc12");
        assertEquals(text(R.string.ChangePasswordTooShort), ShadowToast.getTextOfLatestToast());
        // The form stays open with what was typed, to be put right.
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(form.isShowing());
        assertEquals("abc12", ((EditText) form.findViewById(R.id.txtNewPassword)).getText().toString());
        changePassword(settings, "anna1234", "spring2025", "spring2026");
        assertEquals(text(R.string.ChangePasswordMismatch), ShadowToast.getTextOfLatestToast());
        changePassword(settings, "anna4321", "spring2025", "spring2025");
        waitFor(() -> text(R.string.ChangePasswordErrorInvalidPassword).equals(ShadowToast.getTextOfLatestToast()));

        // After the change succeeds, the dialog must be closed. The server is then asked directly,
        // logging in once with each password, to show the new one was stored there and the old one
        // no longer gives the same status.
        changePassword(settings, "anna1234", "spring2025", "spring2025");
        waitFor(() -> text(R.string.ChangePasswordSuccessBody).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(0, post("/api", "module", "userLogin", "username", "anna@example.com", "password", "spring2025").getInt("status"));
        assertEquals(2, post("/api", "module", "userLogin", "username", "anna@example.com", "password", "anna1234").getInt("status"));
    }

    /**
     * The size check together with both names proves the dialog lists exactly the user's two
     * companies, none missing or repeated. Its positive button must start ActivityConnect.
     */
    @Test
    public void manageAccountsListsTheCompaniesAndOffersToConnectAnother() {
        loginAndSync("anna@example.com", "anna1234");
        ActivitySettings settings = openSettings();

        clickPreference(settings, "actionManageAccounts");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        AccountListView accounts = dialog.findViewById(R.id.lvwAccounts);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < accounts.getChildCount(); i++)
            names.add(((AccountListView.AccountCell) accounts.getChildAt(i)).getObject().name);
        assertTrue(names.contains("Northwind Media") && names.contains("Harbor Clinic") && names.size() == 2);

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(ActivityConnect.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    /** Checks the row of the company in the remove-accounts list, and taps Remove. */
    private static Button removeAccount(ActivitySettings settings, String name) {
        clickPreference(settings, "actionRemoveAccounts");
        Button remove = settings.findViewById(R.id.cmdRemoveAccounts);
        // Remove must already be visible when the list opens. The tests later wait for it to
        // become GONE as the sign the removal has finished.
        assertEquals(View.VISIBLE, remove.getVisibility());
        ListView rows = settings.findViewById(R.id.lvwAccounts);
        // Rows are matched on their title text; contentEquals compares with the CharSequence
        // directly. If no row matches, nothing is checked but Remove is still tapped.
        for (int i = 0; i < rows.getChildCount(); i++)
            if (name.contentEquals(((TextView) rows.getChildAt(i).findViewById(R.id.remove_account_row_title)).getText()))
                rows.getChildAt(i).findViewById(R.id.remove_account_row_checkbox).performClick();
        remove.performClick();
        return remove;
    }

    /**
     * Only company 1 remains afterwards, both in the local database and in the server's getAllData
     * reply, so the removal reached both sides.
     */
    @Test
    public void removeAccountsDisconnectsTheCheckedCompany() throws Exception {
        loginAndSync("anna@example.com", "anna1234");
        ActivitySettings settings = openSettings();

        Button remove = removeAccount(settings, "Harbor Clinic");
        waitFor(() -> remove.getVisibility() == View.GONE);

        List<MVCompany> companies = MVDatabase.getInstance().getCompaniesForUserID(1);
        assertEquals(1, companies.size());
        assertEquals(1, companies.get(0).companyID);
        JSONArray onServer = apiAsApp("getAllData").getJSONObject("data").getJSONArray("companies");
        assertEquals(1, onServer.length());
        assertEquals(1, onServer.getJSONObject(0).getLong("id"));
    }

    @Test
    public void removingTheLastAccountLogsOutToTheIntro() {
        loginAndSync("bo@example.com", "bo123456");
        ActivitySettings settings = openSettings();

        removeAccount(settings, "Northwind Media");
        waitFor(settings::isFinishing);
        assertEquals(ActivityIntro.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, ApplicationEx.getInstance().getCurrentUserID());
    }

    @Test
    public void clearCacheDeletesDownloadedFilesButKeepsTheUsersData() {
        loginAndSync("anna@example.com", "anna1234");
        // The synced user file exists after login. It is the evidence that clearing the cache
        // removed downloaded files.
        File synced = ApplicationEx.getInstance().getFile("/cache/sync/user.json");
        assertTrue(synced.exists());
        ActivitySettings settings = openSettings();

        ListView list = settings.findViewById(android.R.id.list);
        // The clear-cache button is a custom row inside the preference list, so it is found
        // through the list view rather than by preference key.
        list.findViewById(R.id.clear_cache_button).performClick();
        waitFor(() -> text(R.string.ClearCacheDone).equals(ShadowToast.getTextOfLatestToast()));

        assertFalse(synced.exists());
        // The login and both companies in the database survive the clear, so only files under the
        // cache went.
        assertEquals(1, ApplicationEx.getInstance().getCurrentUserID());
        assertEquals(2, MVDatabase.getInstance().getCompaniesForUserID(1).size());
    }

    /** A shake, as the accelerometer reports it: strong acceleration over half a second. */
    private static void shake(SensorManager sensors, Sensor accelerometer) {
        // Ten events with timestamps i * 50,000,000 ns run from 0 to 450 ms. Each carries 30 on
        // the x axis, about three times gravity's 9.8.
        for (int i = 0; i < 10; i++)
            shadowOf(sensors).sendSensorEventToListeners(new SensorEvent(accelerometer, SensorManager.SENSOR_STATUS_ACCURACY_HIGH,
                    i * 50_000_000L, new float[] {30, 0, 0}));
    }

    @Test
    public void betaBuildsOfferTheDebugServerAndTheShakeCrashDialog() throws Exception {
        loginAndSync("anna@example.com", "anna1234");
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);

        ActivitySettings release = openSettings();
        assertFalse(hasPreference(release, "actionDebugServer"));
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        release.finish();

        // The marker an odd-versioned (beta) build leaves; the app reads it at its next start.
        assertTrue(ApplicationEx.getInstance().getFile("/data/beta.dat").createNewFile());
        // _isBeta is set to null by reflection after the marker is created, so the beta state is
        // worked out again rather than kept from the release check above.
        Field isBeta = com.pelnoro.shared.objects.ApplicationEx.class.getDeclaredField("_isBeta");
        isBeta.setAccessible(true);
        isBeta.set(ApplicationEx.getInstance(), null);

        MVServerStub other = MVServerStub.start(0);
        try {
            ActivitySettings settings = openSettings();
            clickPreference(settings, "actionDebugServer");
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            EditText host = (EditText) shadowOf(dialog).getView();
            assertEquals(server.getUrl(), host.getText().toString());
            host.setText("127.0.0.1:" + other.getPort());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals("http://127.0.0.1:" + other.getPort(), ApplicationEx.getInstance().getServerHost());
            // The other server never saw this device's session.
            MVUserSync sync = new MVUserSync();
            sync.go();
            assertEquals(MVServerStatusConstants.AUTH_LOGIN, await(sync).status);

            // The shake only reaches a listener because the beta settings screen registered one;
            // the dialog it raises is checked by its title.
            shake(sensors, accelerometer);
            idle();
            AlertDialog crash = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Avlusning", shadowOf(crash).getTitle().toString());
            // Tapping the crash dialog's button throws, and the exception may arrive wrapped. The
            // cause chain is walked until the expected message appears or the chain ends.
            try {
                crash.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                idle();
                fail("no test crash");
            } catch (RuntimeException e) {
                Throwable cause = e;
                while (cause.getCause() != null && !"This is a crash".equals(cause.getMessage()))
                    cause = cause.getCause();
                assertEquals("This is a crash", cause.getMessage());
            }
        } finally {
            other.stop();
        }
    }
}
