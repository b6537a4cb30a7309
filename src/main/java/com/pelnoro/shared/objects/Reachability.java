/*
 * Reports the current connection kind by asking the system ConnectivityManager, taken from the
 * mobileview package's ApplicationEx, about three network types in a fixed order.
 */
package com.pelnoro.shared.objects;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Reachability {

    public static enum ReachabilityStatusConstants {
        NotReachable, ReachableViaWiFi, ReachableViaWWAN, ReachableViaLAN,
    }

    public static ReachabilityStatusConstants getCurrentReachabilityStatus() {
        ConnectivityManager manager = (ConnectivityManager) com.pelnoro.mobileview.objects.ApplicationEx.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);

        // The order sets priority: with Wi-Fi and mobile data both connected the result is
        // ReachableViaWiFi, and Ethernet beats both.
        if (isConnected(manager, ConnectivityManager.TYPE_ETHERNET))
            return ReachabilityStatusConstants.ReachableViaLAN;

        if (isConnected(manager, ConnectivityManager.TYPE_WIFI))
            return ReachabilityStatusConstants.ReachableViaWiFi;

        if (isConnected(manager, ConnectivityManager.TYPE_MOBILE))
            return ReachabilityStatusConstants.ReachableViaWWAN;

        return ReachabilityStatusConstants.NotReachable;
    }

    /**
     * False when the system has no NetworkInfo for that type, and also when one exists but is not
     * connected.
     */
    public static boolean isConnected(ConnectivityManager manager, int type) {
        NetworkInfo netInfo = manager.getNetworkInfo(type);

        return (netInfo != null && netInfo.isConnected());
    }
}
