/*
 * Static helpers that read and write values in one SharedPreferences store, the one every method
 * opens with a null name in private mode. Each put method removes the key when the value equals
 * the given default, so the store holds only non-default values and a get with that same default
 * still yields the value. Dates ride on the long methods as epoch milliseconds, with 0 standing
 * for null.
 */
package com.pelnoro.shared.objects;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.BoolRes;
import android.support.annotation.StringRes;

import java.util.Date;

public class SharedPreferencesEx {
    public static void putString(String name, String value) {
        putString(name, value, null);
    }

    public static void putString(String name, String value, String def) {
        SharedPreferences sharedPref = ApplicationEx.getInstance().getSharedPreferences((String) null, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        if (ObjectEx.equals(value, def))
            editor.remove(name);
        else
            editor.putString(name, value);

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a get right after this sees the new value.
        editor.apply();
    }

    /**
     * The default is 0, so putLong(name, 0) deletes the key and getLong(name, 0) then returns 0.
     */
    public static void putLong(String name, long value) {
        putLong(name, value, 0L);
    }

    public static void putLong(String name, long value, long def) {
        SharedPreferences sharedPref = ApplicationEx.getInstance().getSharedPreferences((String) null, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        if (value == def)
            editor.remove(name);
        else
            editor.putLong(name, value);

        editor.apply();
    }

    public static void putInt(String name, int value, int def) {
        SharedPreferences sharedPref = ApplicationEx.getInstance().getSharedPreferences((String) null, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        if (value == def)
            editor.remove(name);
        else
            editor.putInt(name, value);

        editor.apply();
    }

    public static String getString(String name, String def) {
        SharedPreferences sharedPref = ApplicationEx.getInstance().getSharedPreferences((String) null, Context.MODE_PRIVATE);

        return sharedPref.getString(name, def);
    }

    public static boolean getBoolean(String name, boolean def) {
        SharedPreferences sharedPref = ApplicationEx.getInstance().getSharedPreferences((String) null, Context.MODE_PRIVATE);

        return sharedPref.getBoolean(name, def);
    }

    /**
     * Both key and default come from resources: name_id is a string resource holding the key, and
     * def_id is a bool resource holding the default.
     */
    public static boolean getBoolean(@StringRes int name_id, @BoolRes int def_id) {
        return getBoolean(getResources().getString(name_id), getResources().getBoolean(def_id));
    }

    private static Resources getResources() {
        return ApplicationEx.getInstance().getResources();
    }

    public static int getInt(String name, int def) {
        SharedPreferences sharedPref = ApplicationEx.getInstance().getSharedPreferences((String) null, Context.MODE_PRIVATE);

        return sharedPref.getInt(name, def);
    }

    public static long getLong(String name, long def) {
        SharedPreferences sharedPref = ApplicationEx.getInstance().getSharedPreferences((String) null, Context.MODE_PRIVATE);

        return sharedPref.getLong(name, def);
    }

    public static Date getDate(String name, Date def) {
        // A null default becomes 0, and the result is null whenever the stored or defaulted millis
        // is 0; e.g. getDate(name, null) on a missing key returns null.
        long ret = getLong(name, def != null ? def.getTime() : 0);

        return ret != 0 ? new Date(ret) : null;
    }

    public static void putDate(String name, Date date, Date def) {
        // putDate(name, null, null) passes 0 and 0 to putLong, which removes the key.
        putLong(name, date != null ? date.getTime() : 0, def != null ? def.getTime() : 0);
    }
}
