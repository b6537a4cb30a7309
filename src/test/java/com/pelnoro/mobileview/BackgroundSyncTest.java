/*
 * Tests ServiceBackgroundSync as the hourly alarm starts it. freeSpace sets what StatFs reports
 * for the app's file folder. alarmGoesOff reads the alarm the app scheduled, checks its type and
 * interval, and builds the service from the intent saved in its PendingIntent. The tests publish a
 * note as another user and check whether the background sync brought it into the local database,
 * or whether the service stopped at once for lack of space or of a user.
 */
package com.pelnoro.mobileview;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.pelnoro.mobileview.objects.ApplicationEx;
import com.pelnoro.mobileview.services.ServiceBackgroundSync;
import com.pelnoro.mobileview.sql.MVDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 21: the hourly alarm's background sync, and the free-space rule it checks first. */
public class BackgroundSyncTest extends AppTestBase {

    /** The device has this much free space where the app keeps its files. */
    static void freeSpace(int megabytes) {
        // ShadowStatFs counts blocks of BLOCK_SIZE bytes; the integer division runs first and
        // assumes the block size divides one MiB. With 4096-byte blocks, 300 MB gives 300 * 256 =
        // 76800 blocks.
        int blocks = megabytes * (1024 * 1024 / ShadowStatFs.BLOCK_SIZE);
        // The total is four times the free count, and the free and available block counts are both
        // set to the wanted amount.
        ShadowStatFs.registerStats(ApplicationEx.getInstance().getFile(null), blocks * 4, blocks, blocks);
    }

    /** The alarm the app scheduled at its start goes off and starts its service. */
    static ServiceBackgroundSync alarmGoesOff() {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // peek leaves the alarm scheduled, so a later call in the same test finds the same alarm
        // again.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm.interval);
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        // startCommand(0, 1) runs onStartCommand with no flags and start id 1, as one delivery of
        // the alarm would.
        return Robolectric.buildService(ServiceBackgroundSync.class, intent).create().startCommand(0, 1).get();
    }

    @Test
    public void theHourlyAlarmSyncsWhatChangedOnTheServer() throws Exception {
        loginAndSync("anna@example.com", "anna1234");
        freeSpace(1000);
        long itemID = publishAsOtherUser("bo@example.com", "bo123456", 1, 10, "Parking closed on Friday");

        ServiceBackgroundSync service = alarmGoesOff();
        // The sync runs off the main thread; the service stopping itself marks its end.
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertNotNull(MVDatabase.getInstance().getItemForID(itemID, 1));
    }

    @Test
    public void noBackgroundSyncWithLessThan300MbFreeOrWithNoUser() throws Exception {
        loginAndSync("anna@example.com", "anna1234");
        freeSpace(299);
        long itemID = publishAsOtherUser("bo@example.com", "bo123456", 1, 10, "Parking closed on Friday");

        ServiceBackgroundSync service = alarmGoesOff();
        // With 299 MB the service has already stopped when it returns, so the space check comes
        // before any sync.
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Running the main looper's delayed work first means any late sync result would have
        // landed before the item is checked absent.
        idle();
        assertNull(MVDatabase.getInstance().getItemForID(itemID, 1));

        freeSpace(1000);
        // User id 0 is treated as no logged-in user, and the service again stops straight away.
        ApplicationEx.getInstance().setCurrentUserID(0);
        assertTrue(shadowOf(alarmGoesOff()).isStoppedBySelf());
    }

    /** A sync that outlasts the lock's hour still ends the service cleanly. */
    @Test
    public void aSyncLongerThanTheLocksHourStillEndsTheService() throws Exception {
        loginAndSync("anna@example.com", "anna1234");
        freeSpace(1000);
        ServiceBackgroundSync service = alarmGoesOff();
        // The clock moves 61 minutes, past the hour, while the sync is running.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(61));
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        // onDestroy is called explicitly after the self-stop and must run through without
        // throwing.
        service.onDestroy();
    }
}
