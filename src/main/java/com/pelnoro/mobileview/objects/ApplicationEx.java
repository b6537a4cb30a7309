/*
 * Application subclass holding session state for the whole process: the logged-in user ID, the
 * chosen company ID, the device ID and the user's unique hash. Each is cached in a field and
 * backed by shared preferences. On start it enables crash reporting in beta builds and schedules
 * ServiceBackgroundSync through AlarmManager. login saves the user and makes it current, which
 * resets the cached company so that getCurrentCompanyID resolves it again for the new user.
 */
package com.pelnoro.mobileview.objects;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.google.common.collect.Collections2;
import com.pelnoro.mobileview.R;
import com.pelnoro.mobileview.server.MVUserLogin;
import com.pelnoro.mobileview.services.ServiceBackgroundSync;
import com.pelnoro.mobileview.sql.MVDatabase;
import com.pelnoro.mobileview.structure.MVCompany;
import com.pelnoro.mobileview.structure.MVUser;
import com.pelnoro.shared.objects.CollectionsEx;
import com.pelnoro.shared.objects.SharedPreferencesEx;

import io.fabric.sdk.android.Fabric;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public class ApplicationEx extends com.pelnoro.shared.objects.ApplicationEx {
    /**
     * Used both as the first delay and as the repeat interval: 1 × 60 × 60 × 1000 = 3,600,000
     * milliseconds.
     */
    private final static long INTERVAL_BACKGROUND_SYNC = 1 * 60 * 60 * 1000; // 1 hour

    public static ApplicationEx getInstance() {
        return (ApplicationEx)instance;
    }

    private long currentUserID = 0;
    private long currentCompanyID = 0;

    private String udid;
    private String uniqueHash;

    @Override
    public File getFolderForCache() {
        return getFile("/cache/");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (isBeta())
            Fabric.with(this, new Crashlytics(), new Answers());

        Intent intent = new Intent(this, ServiceBackgroundSync.class);
        // FLAG_CANCEL_CURRENT cancels any existing matching pending intent before creating this
        // one.
        PendingIntent pintent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarm = (AlarmManager)getSystemService(ALARM_SERVICE);
        // Inexact repeating lets the system batch wakeups, so runs come roughly, not exactly, an
        // hour apart. The first run is about an hour after this call.
        if (alarm != null)
         alarm.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + INTERVAL_BACKGROUND_SYNC, INTERVAL_BACKGROUND_SYNC, pintent);
    }

    /**
     * The user row is stored first, then made current. setCurrentUserID returns early if the ID is
     * unchanged, but the unique hash is always overwritten.
     */
    public void login(MVUserLogin userLogin) {
        MVUser user = new MVUser();
        user.userID = userLogin.userID;
        user.name = userLogin.getUsername();
        user.uniqueHash = userLogin.uniqueHash;

        MVDatabase.getInstance().saveUser(user);

        setCurrentUserID(userLogin.userID);
        setUniqueHash(userLogin.uniqueHash);

        if (isBeta())
            Crashlytics.setUserIdentifier(StringUtils.trimToEmpty(String.valueOf(getCurrentUserID())));
    }

    /**
     * An in-memory 0 means not loaded yet, so the ID is read from preferences under UID. If
     * preferences also hold 0, the read repeats on every call.
     */
    public long getCurrentUserID() {
        if (currentUserID == 0) {
            currentUserID = getSharedPreferences((String) null, MODE_PRIVATE).getLong("UID", 0);

            try { // do not crash when Crashlytics is not initialized!
                if (isBeta())
                    Crashlytics.setUserIdentifier(StringUtils.trimToEmpty(String.valueOf(currentUserID)));
            } catch (Exception e) {
            }
        }

        return currentUserID;
    }

    /**
     * Resolution order: the cached ID, then the last saved ID if that company is still in the
     * database for the current user, then the current user's first company, then 0. The result is
     * cached but not written back to preferences.
     */
    public long getCurrentCompanyID() {
        if (currentCompanyID == 0) {
            currentCompanyID = getSharedPreferences((String) null, MODE_PRIVATE).getLong("LAST_COMPANY_ID", 0);

            if (currentCompanyID != 0) {
                // One of the current user's companies is also still in the database.
                if (!Collections2.transform(MVDatabase.getInstance().getCompaniesForUserID(getCurrentUserID()), MVCompany.transformToIdentifier).contains(currentCompanyID))
                    currentCompanyID = 0;
            }

            if (currentCompanyID == 0) {
                // This falls back to the first company the database returns for the user. With no
                // companies the result stays 0, and the whole lookup runs again on the next call.
                MVCompany company = CollectionsEx.getFirst(MVDatabase.getInstance().getCompaniesForUserID(getInstance().getCurrentUserID()));
                if (company != null)
                    currentCompanyID = company.companyID;
            }
        }

        return currentCompanyID;
    }

    /**
     * Switching user clears the cached company ID, so the next getCurrentCompanyID resolves
     * against the new user's companies. The stored LAST_COMPANY_ID is kept, but it is rejected if
     * it is not one of them.
     */
    public void setCurrentUserID(long currentUserID) {
        if (this.currentUserID == currentUserID)
            return;

        this.currentUserID = currentUserID;

        this.currentCompanyID = 0;

        if (isBeta())
            Crashlytics.setUserIdentifier(StringUtils.trimToEmpty(String.valueOf(currentUserID)));

        SharedPreferencesEx.putLong("UID", this.currentUserID);
    }

    /**
     * Only the in-memory IDs are reset. The next getter calls reload them from preferences.
     */
    public void clearCache() {
        this.currentCompanyID = 0;
        this.currentUserID = 0;
    }

    /**
     * LAST_COMPANY_ID is written only when the new value differs from the cached one.
     */
    public void setCurrentCompanyID(long currentCompanyID) {
        if (this.currentCompanyID == currentCompanyID)
            return;

        this.currentCompanyID = currentCompanyID;

        SharedPreferencesEx.putLong("LAST_COMPANY_ID", this.currentCompanyID);
    }

    public void reloadPushToken() {

    }

    @SuppressLint("HardwareIds")
    public String getUDID() {
        if (udid == null)
            udid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        return udid;
    }

    /**
     * A null from preferences is not cached, so the read repeats until a hash has been stored.
     */
    public String getUniqueHash() {
        if (uniqueHash == null)
            uniqueHash = getSharedPreferences((String) null, MODE_PRIVATE).getString("uniqueHash", null);

        return uniqueHash;
    }

    public void setUniqueHash(String uniqueHash) {
        this.uniqueHash = uniqueHash;
        SharedPreferencesEx.putString("uniqueHash", this.uniqueHash);
    }

    public synchronized String getServerHost() {
        String server = SharedPreferencesEx.getString("SERVER", null);

        if (StringUtils.isEmpty(server))
            server = this.getString(R.string.server_host);

        if (!server.contains("://"))
            server = StringUtils.isNumeric(server.substring(0, 1)) ? "http://" + server : "https://" + server;

        return server;
    }
}
