/*
 * Runs on the IntentService worker thread to handle the intents that GcmReceiver forwards.
 * onHandleIntent first goes to the foreground on O and later, and ends by calling
 * completeWakefulIntent on both of its return paths. The helpers handle a PushMessage parsed from
 * a Bundle. handlePushMessage takes a partial wake lock and runs MVUserSync, and when the sync
 * calls back it posts a grouped notification that opens ActivityMain, opens the selected item, and
 * releases the lock. Separately, setPushReceived records the push in MVDatabase right after the
 * sync starts.
 */
package com.pelnoro.mobileview;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.annotation.UiThread;
import android.support.v4.app.NotificationCompat;

import com.pelnoro.mobileview.activities.ActivityMain;
import com.pelnoro.mobileview.objects.ApplicationEx;
import com.pelnoro.mobileview.objects.MVItemBase;
import com.pelnoro.mobileview.server.MVUserSync;
import com.pelnoro.mobileview.sql.MVDatabase;
import com.pelnoro.mobileview.structure.MVCompany;
import com.pelnoro.mobileview.structure.MVCompanyTheme;
import com.pelnoro.shared.objects.BooleanEx;
import com.pelnoro.shared.objects.LongEx;
import com.pelnoro.shared.objects.OnReadyListener;

@Deprecated
public class GcmService extends IntentService {

    private final String TAG = getClass().getName();

    /**
     * The name passed to IntentService names its worker thread.
     */
    public GcmService() {
        super("GcmService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            // Services started with startForegroundService must go to the foreground, with a
            // notification on a channel and with an icon, even when the intent is then dropped.
            NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel(getString(R.string.gmc_channel_id), getString(R.string.gmc_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
            // The foreground notification uses ID 1, a fixed non-zero value, on the gmc channel
            // created just above.
            startForeground(1, new Notification.Builder(this, getString(R.string.gmc_channel_id)).setSmallIcon(R.drawable.alfatest2).build());
        }

        // With no current user (ID 0) the intent is dropped.
        if(ApplicationEx.getInstance().getCurrentUserID()==0) {
            // This releases the wake lock that startWakefulService took below O. For an intent
            // started through startForegroundService there is no such lock, so the call has
            // nothing to release.
            GcmReceiver.completeWakefulIntent(intent);
            return;
        }

        intent.getExtras();
        GcmReceiver.completeWakefulIntent(intent);
    }

    /**
     * Order: acquire the lock, register the listener, start the sync, then record the push at
     * once. Unlike FirebaseService, the notification is posted only from inside the sync callback,
     * followed by the item launch and then the lock release.
     */
    private void handlePushMessage(final PushMessage pushMessage) {
        PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
        final PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");

        wakeLock.acquire();

        MVUserSync userSync = new MVUserSync();
        userSync.OnBusyListenersOnUI.add(new OnReadyListener<MVUserSync>() {
            @UiThread
            @Override
            public void onReady(MVUserSync sync) {
                createPushNotification(pushMessage);

                if (pushMessage.mSelectEntry > 0 && pushMessage.mCompanyID > 0) {
                    MVItemBase item = MVItemBase.getObjectForItem(MVDatabase.getInstance().getItemForID(pushMessage.mSelectEntry, pushMessage.mCompanyID));
                    if (item != null) {
                        item.go();
                    }
                }
                wakeLock.release();
            }
        });
        userSync.go();

        setPushReceived(pushMessage);
    }

    /**
     * Unpacks the PushMessage fields into the long-form overload below.
     */
    private void createPushNotification(PushMessage pushMessage) {
        createPushNotification(pushMessage.mPushType, pushMessage.mPushID, pushMessage.mUserID, pushMessage.mCompanyID,
                pushMessage.mSelectEntry, pushMessage.mSelectAction, pushMessage.getMessage());
    }

    /**
     * Builds the same tap Intent as FirebaseService's Payload.toIntent, with the same action
     * order: pushType 4 beats selectAction, which beats selectEntry. The PendingIntent request
     * code is pushID cast to int.
     */
    private void createPushNotification(long pushType, long pushID, long userID, long companyID, long selectEntry, long selectAction, String message) {
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        Intent intent = new Intent(this, ActivityMain.class);

        if (userID > 0) {
            intent.putExtra("userID", userID);
        }

        if (companyID > 0) {
            intent.putExtra("companyID", companyID);
        }

        if (selectEntry > 0) {
            intent.putExtra("itemID", selectEntry);
            intent.setAction("com.pelnoro.mobileview.show_playlistitem");
        }

        if (selectAction > 0) {
            intent.putExtra("actionID", selectAction);
            intent.setAction("com.pelnoro.mobileview.show_actionitem");
        }

        if (pushType==4) {
            intent.setAction("com.pelnoro.mobileview.show_comments");
        }

        // make sure we get a new stack when receiving legacy push
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);


        int icon = (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) ? R.drawable.alfatest2 : R.drawable.app_icon;

        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int)pushID, intent, 0);

        Notification notification = null;

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O ) {
            NotificationChannel channel = new NotificationChannel(getString(R.string.gmc_channel_id), getString(R.string.gmc_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
            MVCompany company = MVCompany.getFor(companyID);

            MVCompanyTheme theme = MVCompanyTheme.getFor(companyID);

            PendingIntent.getActivity(this, (int)-companyID, intent, 0);


            // The summary uses ID -companyID and the group "company"+companyID, so each company
            // has one summary that later pushes replace.
            Notification notificationGroup = new Notification.Builder(this, getString(R.string.gmc_channel_id))
                    .setColor((theme != null) ? theme.getColor1() : Color.BLACK)
                    .setSmallIcon(icon)
                    .setContentTitle(company != null ? company.name : null)
                    .setContentIntent(pendingIntent)
                    .setGroup("company"+companyID)
                    .setShowWhen(true)
                    .setGroupSummary(true)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .build();
            notificationManager.notify((int) -companyID, notificationGroup);
        }
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            MVCompany company = MVCompany.getFor(companyID);
            MVCompanyTheme theme = MVCompanyTheme.getFor(companyID);

            PendingIntent.getActivity(this, (int)-companyID, intent, 0);


            Notification notificationGroup = new NotificationCompat.Builder(this)
                    .setColor((theme != null) ? theme.getColor1() : Color.BLACK)
                    .setSmallIcon(icon)
                    .setContentTitle(company != null ? company.name : null)
                    .setContentIntent(pendingIntent)
                    .setGroup("company"+companyID)
                    .setShowWhen(true)
                    .setGroupSummary(true)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .build();
            notificationManager.notify((int) -companyID, notificationGroup);
        }

        // Inside this branch the SDK is at least O, so the N check always gives a null title.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O ) {
            notification = new Notification.Builder(this, getString(R.string.gmc_channel_id))
                    .setColor(MVCompanyTheme.getFor(companyID).getColor1())
                    .setSmallIcon(icon)
                    .setContentTitle((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? null : getString(R.string.app_name))
                    .setContentIntent(pendingIntent)
                    .setStyle(new Notification.BigTextStyle().bigText(message))
                    .setGroup("company" + companyID)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .build();

            notification.defaults |= Notification.DEFAULT_VIBRATE;
            notification.defaults |= Notification.DEFAULT_SOUND;

            notificationManager.notify((int) pushID, notification);
        }
        else {
            notification = new NotificationCompat.Builder(this)
                    .setColor(MVCompanyTheme.getFor(companyID).getColor1())
                    .setSmallIcon(icon)
                    .setContentTitle((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? null : getString(R.string.app_name))
                    .setContentIntent(pendingIntent)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setGroup("company" + companyID)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .build();

            // Sound and vibration defaults are ORed into the defaults bitfield of the built
            // Notification rather than set through the builder.
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            notification.defaults |= Notification.DEFAULT_SOUND;

            notificationManager.notify((int) pushID, notification);
        }
    }

    /**
     * A push is stored only when both IDs are non-zero. For example, pushID 345 with companyID 0
     * stores nothing.
     */
    private void setPushReceived(PushMessage pushMessage) {
        if (pushMessage.mPushID != 0 && (pushMessage.mCompanyID != 0)) {
            MVDatabase.getInstance().addOfflinePushAction(pushMessage.mPushID, pushMessage.mCompanyID);
        }
    }

    /**
     * Parsed view of the Bundle extras, each value read with getString. A missing key leaves the
     * default: 0, false or null. Only companyID also checks for a null string; the other keys pass
     * the value straight to LongEx or BooleanEx.
     */
    private class PushMessage {
        public PushMessage(Bundle extras) {
            if (extras.containsKey("companyID")) {
                final String extra = extras.getString("companyID");
                if(extra != null) {
                    mCompanyID = LongEx.valueOf(extra);
                }
            }

            if (extras.containsKey("pushType")) {
                mPushType = LongEx.valueOf(extras.getString("pushType"));
            }

            if (extras.containsKey("pushID")) {
                mPushID = LongEx.valueOf(extras.getString("pushID"));
            }

            if (extras.containsKey("userID")) {
                mUserID = LongEx.valueOf(extras.getString("userID"));
            }

            if (extras.containsKey("message")) {
                mMessage = extras.getString("message");
            }

            if (extras.containsKey("updateCompany")) {
                mUpdateCompany = BooleanEx.valueOf(extras.getString("updateCompany"));
            }

            if (extras.containsKey("selectEntry")) {
                mSelectEntry = LongEx.valueOf(extras.getString("selectEntry"));
            }

            if (extras.containsKey("selectAction")) {
                mSelectAction = LongEx.valueOf(extras.getString("selectAction"));
            }

        }

        public String getMessage() {
            return mMessage;
        }

        /**
         * Builds one line of "name: value" pairs separated by ", ".
         */
        @Override
        public String toString() {
            String result = "";
            result += "companyID: " + mCompanyID + ", ";
            result += "pushID: " + mPushID + ", ";
            result += "userID: " + mUserID + ", ";
            result += "message: " + mMessage + ", ";
            result += "updateCompany: " + mUpdateCompany + ", ";
            result += "selectEntry: " + mSelectEntry + ", ";
            result += "selectAction: " + mSelectAction + ", ";
            result += "companyID: " + mCompanyID;

            return result;
        }

        public long mCompanyID;
        public long mPushType;
        public long mPushID;
        public long mUserID;
        public String mMessage;
        public boolean mUpdateCompany;
        public long mSelectEntry;
        public long mSelectAction;
    }

}
