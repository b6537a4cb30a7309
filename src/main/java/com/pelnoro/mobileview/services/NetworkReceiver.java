/*
 * Reacts to a connectivity broadcast. When Reachability reports any status other than
 * NotReachable, it runs an MVSyncActions pass. Once that pass calls back, it posts a local
 * broadcast that in-process listeners can pick up. NetworkService holds and registers the instance
 * of this receiver.
 */
package com.pelnoro.mobileview.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.UiThread;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnoro.mobileview.objects.ApplicationEx;
import com.pelnoro.mobileview.server.MVSyncActions;
import com.pelnoro.shared.objects.OnReadyListener;
import com.pelnoro.shared.objects.Reachability;

public class NetworkReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Reachability.getCurrentReachabilityStatus() != Reachability.ReachabilityStatusConstants.NotReachable) {
            MVSyncActions sync = new MVSyncActions();
            sync.OnBusyListenersOnUI.add(new OnReadyListener<MVSyncActions>() {
                @Override
                @UiThread
                public void onReady(MVSyncActions _this) {
                    // Only the action name and one fixed extra are sent; receivers registered with
                    // LocalBroadcastManager for this action get it, and nothing leaves the app
                    // process.
                    Intent intent = new Intent("custom-event-name");
                    intent.putExtra("message", "This is my message!");
                    LocalBroadcastManager.getInstance(ApplicationEx.getInstance()).sendBroadcast(intent);
                }
            });
            sync.go();
        }
    }
}
