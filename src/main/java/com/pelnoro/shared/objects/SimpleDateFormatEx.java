/*
 * Formats and parses dates with SimpleDateFormat instances drawn from a per-pattern pool, because
 * one SimpleDateFormat must not be used by two threads at once. getInstance pops a formatter for
 * the pattern or builds a new English-locale one. The caller uses it, and releaseInstance pushes
 * it back onto the stack for its pattern.
 */
package com.pelnoro.shared.objects;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class SimpleDateFormatEx {
    private static HashMap<String, ConcurrentStack<SimpleDateFormat>> instances = new HashMap<String, ConcurrentStack<SimpleDateFormat>>();

    protected static SimpleDateFormat getInstance(String format) {
        ConcurrentStack<SimpleDateFormat> items = getInstances(format);

        SimpleDateFormat instance = items.pop();
        if (instance == null) {
            instance = new SimpleDateFormat(format, Locale.ENGLISH);
        }

        return instance;

    }

    /**
     * Synchronized because instances is a plain HashMap; creates the pattern's stack on first use.
     */
    private synchronized static ConcurrentStack<SimpleDateFormat> getInstances(String format) {
        if (!instances.containsKey(format)) {
            instances.put(format, new ConcurrentStack<SimpleDateFormat>());
        }

        return instances.get(format);
    }

    public static void releaseInstance(SimpleDateFormat instance) {
        // The pool key is read back with toPattern, so an instance returns to the stack it came
        // from only when that equals the format string passed to getInstance.
        String format = instance.toPattern();

        ConcurrentStack<SimpleDateFormat> items = getInstances(format);

        if (items != null)
            items.push(instance);
    }

    public static String format(String format, long date) {
        return format(format, new Date(date));
    }

    public static String format(String format, Date date) {
        if (date == null)
            return null;

        SimpleDateFormat instance = getInstance(format);

        String ret = instance.format(date);

        if (StringUtils.equals(format, "dd MMM HH:mm") ||
            StringUtils.equals(format, "d MMM HH:mm") ||
            StringUtils.equals(format, "dd MMM HH:mm:ss") ||
            StringUtils.equals(format, "d MMM HH:mm:ss")) {
            ret = ret.replace(".", "");// strip dots from abbreviated month names
        }

        releaseInstance(instance);

        return ret;
    }

    public static Date parse(String format, String source) {
        SimpleDateFormat instance = getInstance(format);

        Date ret = null;

        try {
            // An unparsable source yields null rather than an exception, and the formatter is
            // released either way.
            ret = instance.parse(source);
        } catch (ParseException e) {
        }

        releaseInstance(instance);

        return ret;
    }
}
