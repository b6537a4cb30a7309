/*
 * Handles Firebase Cloud Messaging events for the app. A refreshed push token is sent to the
 * server through an MVUserPushKey request. A message with a non-empty data map is parsed into a
 * Payload, and the notifications are posted at once. An MVUserSync is then started under a partial
 * wake lock, and the push is recorded in MVDatabase as an offline push action. Payload is the
 * shared carrier: its fields feed the tap Intent from toIntent as well as the notification IDs,
 * group key and text in makeNotificationFromPayload.
 */
package com.pelnoro.mobileview;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.PowerManager;
import android.support.annotation.UiThread;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pelnoro.mobileview.activities.ActivityMain;
import com.pelnoro.mobileview.objects.MVItemBase;
import com.pelnoro.mobileview.server.MVUserPushKey;
import com.pelnoro.mobileview.server.MVUserSync;
import com.pelnoro.mobileview.sql.MVDatabase;
import com.pelnoro.mobileview.structure.MVCompany;
import com.pelnoro.mobileview.structure.MVCompanyTheme;
import com.pelnoro.shared.objects.BooleanEx;
import com.pelnoro.shared.objects.LongEx;
import com.pelnoro.shared.objects.OnReadyListener;

import java.util.Map;

public class FirebaseService extends FirebaseMessagingService {
    private static final String TAG = "FirebaseService";

    /**
     * The platform creates services through a public no-argument constructor, so this must stay
     * even though it does nothing.
     */
    public FirebaseService() {}

    @Override
    public void onNewToken(String refreshedToken) {
        // Send the new push token to the app server.
        Log.d(TAG, "Refreshed token: "+refreshedToken);

        // Each token refresh builds a fresh request object, fills in only the key, and sends it
        // with go().
        MVUserPushKey userPushKey = new MVUserPushKey();
        userPushKey.pushKey = refreshedToken;
        userPushKey.go();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.i(TAG, "onMessageReceived()");

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
            // The lock is created here but acquired only after the notifications are posted. The
            // same final instance is captured by the listener below so that it can be released
            // there.
            final PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "2131624135:MyWakelockTag");

            final Payload payload = new Payload(remoteMessage.getData());

            // The notification is posted before the sync starts, so showing it does not wait on
            // the sync callback.
            makeNotificationFromPayload(payload);

            wakeLock.acquire();

            MVUserSync userSync = new MVUserSync();
            // The listener is registered before go() is called. It opens the selected item only
            // when both entry and companyID are positive, for example entry 7 with companyID 12.
            // If getObjectForItem returns null, nothing is opened, but the lock is still released.
            userSync.OnBusyListenersOnUI.add(new OnReadyListener<MVUserSync>() {
                @UiThread
                @Override
                public void onReady(MVUserSync sync) {
                    if(payload.entry>0 && payload.companyID>0) {
                        MVItemBase item = MVItemBase.getObjectForItem(MVDatabase.getInstance().getItemForID(payload.entry, payload.companyID));
                        if(item!=null)
                            item.go();
                    }
                    // This is the only release of the lock acquired above, so it pairs one-to-one
                    // with that acquire.
                    wakeLock.release();
                }
            });
            userSync.go();

            // Runs right after the sync is started, without waiting for it. It gets whatever
            // Payload parsed, including 0 for a missing key.
            MVDatabase.getInstance().addOfflinePushAction(payload.pushID, payload.companyID);
        }

    }

    @Override
    public void onDeletedMessages() {
        Log.d(TAG, "onDeletedMessages()");
    }

    /**
     * Parsed view of the message data map. Any key that is absent leaves its field at the Java
     * default: 0, false or null. Two keys are renamed: "selectEntry" fills entry and
     * "selectAction" fills action.
     */
    class Payload {
        long pushID;

        long userID;
        long pushType;
        long companyID;
        long entry;
        long action;

        boolean updateCompany;
        String message;

        /**
         * Each key is tested with containsKey before parsing, so a missing key never reaches
         * LongEx or BooleanEx.
         */
        public Payload(Map<String, String> data) {
            if (data.containsKey("pushID")) {
                pushID = LongEx.valueOf(data.get("pushID"));
            }
            if (data.containsKey("userID")) {
                userID = LongEx.valueOf(data.get("userID"));
            }
            if (data.containsKey("pushType")) {
                pushType = LongEx.valueOf(data.get("pushType"));
            }
            if (data.containsKey("companyID")) {
                companyID = LongEx.valueOf(data.get("companyID"));
            }
            if (data.containsKey("selectEntry")) {
                entry = LongEx.valueOf(data.get("selectEntry"));
            }
            if (data.containsKey("selectAction")) {
                action = LongEx.valueOf(data.get("selectAction"));
            }
            if (data.containsKey("updateCompany")) {
                updateCompany = BooleanEx.valueOf(data.get("updateCompany"));
            }
            if(data.containsKey("message")) {
                message = data.get("message");
            }
        }


        /**
         * Builds an explicit Intent for ActivityMain and adds extras only for positive values.
         * Later checks overwrite the action set by earlier ones, so pushType 4 wins over action,
         * which wins over entry. For example, entry 7, action 3 and pushType 4 give extras itemID
         * 7 and actionID 3 with the action show_comments. When none of the three applies, the
         * Intent has no action.
         */
        public Intent toIntent(Context context) {
            Intent intent = new Intent(context, ActivityMain.class);

            if (userID > 0) {
                intent.putExtra("userID", userID);
            }

            if (companyID > 0) {
                intent.putExtra("companyID", companyID);
            }

            if (entry > 0) {
                intent.putExtra("itemID", entry);
                intent.setAction("com.pelnoro.mobileview.show_playlistitem");
            }

            if (action > 0) {
                intent.putExtra("actionID", action);
                intent.setAction("com.pelnoro.mobileview.show_actionitem");
            }

            if (pushType==4) {
                intent.setAction("com.pelnoro.mobileview.show_comments");
            }

            // make sure we get a new stack when receiving a push
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            return intent;
        }
    }

    /**
     * Posts a group summary with ID -companyID and a single notification with ID pushID, both
     * under the group "company"+companyID. For example, companyID 12 and pushID 345 give summary
     * 12 negated, child 345 and group "company12". The int casts keep only the low 32 bits of each
     * long. With flags 0, an existing PendingIntent with the same request code and an Intent equal
     * under filterEquals (extras ignored) is returned as it already is.
     */
    private void makeNotificationFromPayload(Payload payload) {
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int)payload.pushID /* Request code */, payload.toIntent(this),
                0);

        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Either lookup may give null. Each use below then falls back: black for the color, and a
        // null title for the company name.
        MVCompany company = MVCompany.getFor(payload.companyID);
        MVCompanyTheme theme = MVCompanyTheme.getFor(payload.companyID);

        // Calling createNotificationChannel again with the same ID on every push keeps an existing
        // channel's sound, vibration and importance as they were.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                    .build();

            NotificationChannel channel = new NotificationChannel("new", "New messages", NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableVibration(true);
            channel.enableLights(true);
            channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audioAttributes);
            notificationManager.createNotificationChannel(channel);

            Notification groupNotification = new Notification.Builder(this, "new")
                    .setColor((theme != null) ? theme.getColor1() : Color.BLACK)
                    .setSmallIcon(R.drawable.alfatest2)
                    .setContentTitle(company != null ? company.name : null)
                    .setContentIntent(pendingIntent)
                    .setGroup("company"+payload.companyID)
                    .setShowWhen(true)
                    .setGroupSummary(true)
                    .setContentText(payload.message)
                    .setAutoCancel(true)
                    .build();
            // The summary is posted before the child, and it replaces any earlier summary for the
            // same company, since it reuses the same ID.
            notificationManager.notify((int) -payload.companyID, groupNotification);

            Notification notification = new Notification.Builder(this, "new")
                    .setColor((theme != null) ? theme.getColor1() : Color.BLACK)
                    .setSmallIcon(R.drawable.alfatest2)
                    .setContentTitle("Mobile View")
                    .setContentIntent(pendingIntent)
                    .setStyle(new Notification.BigTextStyle().bigText(payload.message))
                    .setGroup("company"+payload.companyID)
                    .setContentText(payload.message)
                    .setAutoCancel(true)
                    .build();
            notificationManager.notify((int)payload.pushID, notification);
        } else {
            // Below O, a summary is posted only on API 22 and above. On older releases, only the
            // single notification at the end appears. The channel ID given to
            // NotificationCompat.Builder has no effect on these releases.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                Notification notification = new NotificationCompat.Builder(this, "new")
                        .setColor((theme != null) ? theme.getColor1() : Color.BLACK)
                        .setSmallIcon(R.drawable.app_icon)
                        .setContentTitle(company != null ? company.name : null)
                        .setContentIntent(pendingIntent)
                        .setGroup("company" + payload.companyID)
                        .setShowWhen(true)
                        .setGroupSummary(true)
                        .setContentText(payload.message)
                        .setAutoCancel(true)
                        .build();

                notificationManager.notify((int)-payload.companyID, notification);
            }

            // In this branch the SDK is below O, so the N check gives a null title only on API
            // 24–25 and the app name otherwise. With no channel, sound and vibration come from
            // setDefaults.
            Notification notification = new NotificationCompat.Builder(this, "new")
                    .setColor((theme != null) ? theme.getColor1() : Color.BLACK)
                    .setSmallIcon((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? R.drawable.alfatest2 : R.drawable.app_icon)
                    .setContentTitle((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? null : getString(R.string.app_name))
                    .setContentIntent(pendingIntent)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(payload.message))
                    .setGroup("company"+payload.companyID)
                    .setContentText(payload.message)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                    .build();

            notificationManager.notify((int)payload.pushID, notification);
        }
    }
}
