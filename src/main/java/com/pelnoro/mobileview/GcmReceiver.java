/*
 * Redirects every broadcast it receives to GcmService by setting the component explicitly. On O
 * and later it starts the service with startForegroundService. Below O it uses
 * startWakefulService, which holds a wake lock until GcmService calls completeWakefulIntent, and
 * then answers RESULT_OK.
 */
package com.pelnoro.mobileview;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.WakefulBroadcastReceiver;

@Deprecated
public class GcmReceiver extends WakefulBroadcastReceiver {

    private final String TAG = getClass().getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Explicitly specify that GcmService will handle the intent.
        ComponentName comp = new ComponentName(context.getPackageName(), GcmService.class.getName());

        intent.setComponent(comp);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
            context.startForegroundService(intent);
        else {
            startWakefulService(context, intent);
            setResultCode(Activity.RESULT_OK);
        }
    }

}
