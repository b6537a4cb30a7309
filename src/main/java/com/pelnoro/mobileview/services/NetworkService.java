/*
 * Keeps a started service alive while the app wants connectivity changes. start() launches it,
 * onStartCommand registers the shared NetworkReceiver for CONNECTIVITY_ACTION, and onDestroy,
 * reached through stop(), unregisters it. The static isRunning flag turns repeated start() or
 * stop() calls into no-ops, so the two calls are meant to alternate.
 */
package com.pelnoro.mobileview.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.pelnoro.mobileview.objects.ApplicationEx;

public class NetworkService extends Service
{
    /**
     * Static so that the instance registered in onStartCommand is the same one onDestroy passes to
     * unregisterReceiver.
     */
    private static BroadcastReceiver receiver = new NetworkReceiver();
    private static boolean isRunning = false;

    public static void start()
    {
        if(isRunning)
            return;

        isRunning = true;

        Context context = ApplicationEx.getInstance();
        context.startService(new Intent(context, NetworkService.class));
    }

    public static void stop()
    {
        if(!isRunning)
            return;

        Context context = ApplicationEx.getInstance();
        context.stopService(new Intent(context, NetworkService.class));

        isRunning = false;
    }

    public NetworkService()
    {

    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(receiver, filter);
        // START_STICKY asks the system to recreate the service after killing it, which runs this
        // registration again.
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
