/*
 * Covers push handling against the server: the token is sent after login and sent again when it
 * changes. A data message becomes a notification and triggers a sync, and tapping that
 * notification opens the main screen. The main screen then starts the screen the message names or
 * refuses it with a toast. receivePush feeds key–value pairs to a new Firebase service and reads
 * back the notification posted under the message's pushID. tap builds the main activity from the
 * notification's saved intent and idles, and opened checks which screen main then started. The
 * last test starts the legacy service with no user logged in.
 */
package com.pelnoro.mobileview;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.pelnoro.mobileview.activities.ActivityActions;
import com.pelnoro.mobileview.activities.ActivityComments;
import com.pelnoro.mobileview.activities.ActivityMain;
import com.pelnoro.mobileview.activities.ActivityPlayer;
import com.pelnoro.mobileview.objects.ApplicationEx;
import com.pelnoro.mobileview.sql.MVDatabase;
import com.pelnoro.mobileview.structure.MVItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 23 and 24: the push token, push messages and opening what a notification names. */
public class PushTest extends AppTestBase {

    private static FirebaseService firebaseService() {
        // Each call builds and creates a new service instance.
        return Robolectric.buildService(FirebaseService.class).create().get();
    }

    /** The push service hands a data message to the app; returns the message's notification. */
    private static Notification receivePush(String... keyValues) {
        Map<String, String> data = new HashMap<>();
        // Arguments come in key, value pairs; with an odd count, the last key has no value and the
        // read past the end throws.
        for (int i = 0; i < keyValues.length; i += 2)
            data.put(keyValues[i], keyValues[i + 1]);
        firebaseService().onMessageReceived(new RemoteMessage(data));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by pushID parsed as an int, so every call must pass a
        // numeric pushID.
        return shadowOf(manager).getNotification(Integer.parseInt(data.get("pushID")));
    }

    /** The user taps the notification: its intent opens the main screen. */
    private static ActivityMain tap(Notification notification) {
        // The content intent is a pending intent, and its shadow keeps the intent it wraps.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, intent).setup().get();
        // Lets queued main-thread work run so that main has acted on the push before the caller
        // checks anything.
        idle();
        return main;
    }

    private static Intent opened(ActivityMain main, Class<?> activity) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void pushTokenIsSentAfterLoginAndAgainWhenItChanges() throws Exception {
        loginAndSync("anna@example.com", "anna1234");
        // getResult expects the token task to have finished already.
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        startMain();
        // The server stores the token as the user's pushKey field.
        waitFor(() -> token.equals(serverUserField(1, "pushKey")));

        firebaseService().onNewToken("token-after-reinstall");
        // onNewToken alone sends the new token, with no new login needed.
        waitFor(() -> "token-after-reinstall".equals(serverUserField(1, "pushKey")));
    }

    @Test
    public void pushPostsANotificationSyncsAndItsTapOpensTheNewItem() throws Exception {
        loginAndSync("anna@example.com", "anna1234");
        ApplicationEx.getInstance().setCurrentCompanyID(1);
        // Another user publishes to company 1, so the server has an item the local database does
        // not hold yet.
        long itemID = publishAsOtherUser("bo@example.com", "bo123456", 1, 10, "Fire drill at ten");

        Notification notification = receivePush("pushID", "77", "userID", "1", "companyID", "1",
                "selectEntry", String.valueOf(itemID), "message", "Fire drill at ten");
        assertEquals("Fire drill at ten", notification.extras.getString(Notification.EXTRA_TEXT));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Besides the message's own notification, another is posted under id -1, titled with the
        // company's name.
        assertEquals("Northwind Media", shadowOf(manager).getNotification(-1).extras.getString(Notification.EXTRA_TITLE));

        // The push also starts a sync, which stores the new item.
        waitFor(() -> MVDatabase.getInstance().getItemForID(itemID, 1) != null);
        // The server records each received push as "userID/pushID", here user 1 and push 77.
        waitFor(() -> ((Set<?>) serverUserField(1, "receivedPushes")).contains("1/77"));

        Intent player = opened(tap(notification), ActivityPlayer.class);
        // The player gets the item's id as the "playlistItem" extra.
        assertEquals(itemID, player.getLongExtra("playlistItem", 0));
    }

    @Test
    public void tappingAnActionOrCommentsPushOpensThatScreen() {
        loginAndSync("anna@example.com", "anna1234");
        ApplicationEx.getInstance().setCurrentCompanyID(1);

        // selectAction opens the actions screen, with that id passed as "entryid".
        Intent action = opened(tap(receivePush("pushID", "78", "companyID", "1", "selectAction", "11", "message", "Report due")), ActivityActions.class);
        assertEquals(11, action.getLongExtra("entryid", 0));

        // With pushType 4, selectEntry opens the comments on that entry instead of the player.
        Intent comments = opened(tap(receivePush("pushID", "79", "companyID", "1", "selectEntry", "100", "pushType", "4", "message", "New comment")), ActivityComments.class);
        assertEquals(100, comments.getLongExtra("entryID", 0));
    }

    /** The position that picks the item must come from the items list. */
    @Test
    public void aPushNamingAnItemAndAnActionOpensThatItem() {
        loginAndSync("anna@example.com", "anna1234");
        ApplicationEx.getInstance().setCurrentCompanyID(1);
        List<MVItem> items = MVDatabase.getInstance().getItemsForCompanyID(1);
        // Takes the last item of company 1's stored list.
        long itemID = items.get(items.size() - 1).itemID;

        // The message names both an item and an action, and the item wins: the player opens.
        Intent player = opened(tap(receivePush("pushID", "80", "companyID", "1", "selectEntry", String.valueOf(itemID),
                "selectAction", "11", "message", "Read and report")), ActivityPlayer.class);
        assertEquals(itemID, player.getLongExtra("playlistItem", 0));
    }

    /** The main screen refuses a push meant for another user, another company or an item it does not hold. */
    @Test
    public void aPushForAnotherUserCompanyOrAnUnknownItemIsRefused() {
        // The user logged in is user 2, so a push for user 1 is meant for another user.
        loginAndSync("bo@example.com", "bo123456");

        ActivityMain main = tap(receivePush("pushID", "81", "userID", "1", "companyID", "1", "selectEntry", "100", "message", "x"));
        assertEquals(main.getString(R.string.PushInvalidUser), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        // Company 2 is not one of this user's companies.
        main = tap(receivePush("pushID", "82", "userID", "2", "companyID", "2", "selectEntry", "200", "message", "x"));
        assertEquals(main.getString(R.string.PushInvalidCompany), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        // The item id here is not held for company 1, so the third toast names an invalid item.
        main = tap(receivePush("pushID", "83", "userID", "2", "companyID", "1", "selectEntry", "107000", "message", "x"));
        assertEquals(main.getString(R.string.PushInvalidItem), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** The legacy push service, started in the foreground, shows a notification on a channel, also with no user. */
    @Test
    public void legacyPushGoesToTheForegroundWithAChannelNotificationEvenWithNoUser() {
        // setupService creates and starts the service, and onHandleIntent is then called directly
        // with an intent that has no extras and no user logged in.
        GcmService service = Robolectric.setupService(GcmService.class);
        service.onHandleIntent(new Intent(service, GcmService.class));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel the notification names must exist in the manager, and the notification must
        // carry a small icon.
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        assertNotNull(notification.getSmallIcon());
    }
}
