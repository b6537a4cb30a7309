/*
 * Runs one background pass each time it is started. It takes a partial wake lock and checks the
 * user's background-sync settings, network and free disk space. If they allow it, it runs
 * MVUserSync and then MVDownloader, and finally stops itself. isActive gates the work,
 * handleIntent does it for both start entry points, and onDestroy frees the wake lock.
 */
package com.pelnoro.mobileview.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.PowerManager;

import com.pelnoro.mobileview.R;
import com.pelnoro.mobileview.objects.ApplicationEx;
import com.pelnoro.mobileview.server.MVDownloader;
import com.pelnoro.mobileview.server.MVUserSync;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.OnReadyListener;
import com.pelnoro.shared.objects.SharedPreferencesEx;

public class ServiceBackgroundSync extends Service {

    /**
     * 300 × 1024 × 1024 = 314,572,800 bytes; the product fits in an int before it widens to long.
     */
    private static final long MINIMUM_DISK_SPACE = 300 * 1024 * 1024;//300MB
    /**
     * 3,600,000 ms, the timeout given to the wake lock so that it frees itself after an hour even
     * if the service never stops.
     */
    private static final long MILLISECONDS_ONE_HOUR = 1 * 60 * 60 * 1000;

    private PowerManager.WakeLock mWakeLock;

    /**
     * True only when the user ID is not 0, background sync is on, Wi-Fi is connected if Wi-Fi-only
     * is chosen, and the app's file directory has MINIMUM_DISK_SPACE free; any exception yields
     * false.
     */
    private static boolean isActive() {
        try {
            if (ApplicationEx.getInstance().getCurrentUserID() == 0)
                return false;

            if (!SharedPreferencesEx.getBoolean(R.string.preference_synchInBackground, R.bool.preference_default_synchInBackground))
                return false;

            if (SharedPreferencesEx.getBoolean(R.string.preference_synchWifiOnly, R.bool.preference_default_synchWifiOnly)) {
                ConnectivityManager connectivityManager = (ConnectivityManager) ApplicationEx.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager == null)
                    return false;

                // With Wi-Fi-only set, missing or disconnected Wi-Fi info blocks the sync.
                NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (wifi != null) {
                    if (!wifi.isConnected())
                        return false;
                } else {
                    return false;
                }
            }

            // Example: 200 MB free is 209,715,200 bytes, which is below 314,572,800, so the pass
            // is skipped.
            long available = FileEx.getAvailableSize(ApplicationEx.getInstance().getFile(null));
            return available >= MINIMUM_DISK_SPACE;
        } catch (Exception ex) {
            return false;
        }
    }

    private void handleIntent(Intent intent) {

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // A lock from an earlier start is released, as the new lock keeps the device awake.
        if (mWakeLock != null && mWakeLock.isHeld())
            mWakeLock.release();
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        mWakeLock.acquire(MILLISECONDS_ONE_HOUR);

        // The wake lock is already held at this point; stopSelf leads to onDestroy, which releases
        // it.
        if (!isActive()) {
            stopSelf();
            return;
        }

        MVUserSync sync = new MVUserSync();
        // The downloader starts only when the user sync's listener fires, so the two run one after
        // the other; the downloader's own listener ends the service.
        sync.OnBusyListenersOnUI.add(new OnReadyListener<MVUserSync>() {
            @Override
            public void onReady(MVUserSync _this) {
                MVDownloader download = new MVDownloader();
                download.OnBusyListenersOnUI.add(new OnReadyListener<MVDownloader>() {
                    @Override
                    public void onReady(MVDownloader _this) {
                        stopSelf();
                    }
                });
                download.go();
            }
        });
        sync.go();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        handleIntent(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(intent);
        // START_NOT_STICKY: if the process is killed, the system does not restart the service
        // until a new start request arrives.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // A lock whose hour has passed has released itself already.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
            mWakeLock = null;
        }
        super.onDestroy();
    }
}
