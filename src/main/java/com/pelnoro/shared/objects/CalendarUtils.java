/*
 * Converts between Calendar objects, the strings "HH:mm" and "yyyy-MM-dd HH:mm", and epoch
 * milliseconds. Formatters and calendars are borrowed from pooled helpers and handed back after
 * use.
 */
package com.pelnoro.shared.objects;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class CalendarUtils {

    private static String DATE_STRING_FORMAT = "yyyy-MM-dd HH:mm";
    private static String TIME_STRING_FORMAT = "HH:mm";

    public static Calendar timeStringToCalendar(String timeString) throws ParseException {
        // Only five-character input such as "09:30" is parsed; other lengths give null. If parsing
        // fails, a ParseException is thrown after the formatter has been released in finally.
        if (timeString.length() != 5) return null;

        SimpleDateFormat simpleDateFormat = SimpleDateFormatEx.getInstance(TIME_STRING_FORMAT);
        Calendar c = Calendar.getInstance();
        c.clear();
        try {
            c.setTime(simpleDateFormat.parse(timeString));
        } finally {
            SimpleDateFormatEx.releaseInstance(simpleDateFormat);
        }

        return c;
    }

    public static String calendarToTimeString(Calendar c) {
        SimpleDateFormat simpleDateFormat = SimpleDateFormatEx.getInstance(TIME_STRING_FORMAT);
        String timeString = simpleDateFormat.format(c.getTime());
        SimpleDateFormatEx.releaseInstance(simpleDateFormat);
        return timeString;
    }

    public static Calendar longToCalendar(Long value) {
        // 0 and -1 are treated as having no value, as is null, and give null.
        if ((value == null) || (value == 0) || (value == -1)) return null;
        GregorianCalendar c = GregorianCalendarEx.getInstance();
        c.setTimeInMillis(value);
        // The caller keeps a copy, so the pooled calendar can go back to the pool.
        GregorianCalendar result = (GregorianCalendar) c.clone();
        GregorianCalendarEx.freeInstance(c);
        return result;
    }

    public static String calendarToString(Calendar c) {
        // Returns null for a null calendar; calendarToTimeString has no such check.
        if (c == null) return null;

        SimpleDateFormat simpleDateFormat = SimpleDateFormatEx.getInstance(DATE_STRING_FORMAT);
        String timeString = simpleDateFormat.format(c.getTime());
        SimpleDateFormatEx.releaseInstance(simpleDateFormat);
        return timeString;
    }
}
