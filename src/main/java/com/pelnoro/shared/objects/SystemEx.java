package com.pelnoro.shared.objects;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.apache.commons.lang3.StringUtils;

import java.util.Locale;

public class SystemEx {
    /**
     * The device's country: the SIM's, else the network's, else the locale's.
     */
    public static String getCountry() {
        TelephonyManager manager = (TelephonyManager) ApplicationEx.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            if (StringUtils.isNotEmpty(manager.getSimCountryIso())) {
                return manager.getSimCountryIso();
            }
            if (StringUtils.isNotEmpty(manager.getNetworkCountryIso())) {
                return manager.getNetworkCountryIso();
            }
        }
        return Locale.getDefault().getCountry();
    }
}
