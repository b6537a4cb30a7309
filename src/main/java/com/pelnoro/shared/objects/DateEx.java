/*
 * Converts between Date objects and text, and truncates times to the minute or day. Parsing and
 * formatting go through the pooled formatters of DateFormatUTC or DateFormatEUSTOCK, whose zones
 * are GMT and Europe/Stockholm. Calendar work goes through instances from GregorianCalendarEx,
 * each handed back with freeInstance once its result has been read. Parse and format failures are
 * swallowed and return null.
 */
package com.pelnoro.shared.objects;

import com.pelnoro.mobileview.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

public class DateEx
{
   
   /**
    * A null date counts as epoch time 0 before the millisecond values are passed to
    * LongEx.compare.
    */
   public static int compare(Date date1, Date date2)
   {
      if (date1 == null) date1 = new Date(0l);
      if (date2 == null) date2 = new Date(0l);
      return LongEx.compare(date1.getTime(), date2.getTime());
   }

   /**
    * Parses in GMT. Null text or any parse failure gives null.
    */
   public static Date dateFromUTC(String text, String format)
   {
      if (text == null) return null;
      Date date = null;
      try
      {
         SimpleDateFormat utcFormat = DateFormatUTC.getInstance(format);
         date = utcFormat.parse(text);
         DateFormatUTC.releaseInstance(utcFormat);
      }
      catch (Exception ex)
      {

      }
      return date;
   }

   public static String dateToString(Date value, String format)
   {
      return SimpleDateFormatEx.format(format, value);
   }
   
   public static String dateToString(long value, String format)
   {
      return SimpleDateFormatEx.format(format, new Date(value));
   }

   /**
    * Parses in Europe/Stockholm time, then drops seconds and milliseconds, so a parsed time of
    * 10:15:45 becomes 10:15:00. Any failure gives null.
    */
   public static Date dateFromEUSTOCK(String text, String format)
   {
      if (text == null)
         return null;
      Date result = null;
      try
      {
         SimpleDateFormat simpleDateFormat = DateFormatEUSTOCK.getInstance(format);
         result = simpleDateFormat.parse(text);
         DateFormatEUSTOCK.releaseInstance(simpleDateFormat);
         result = getDateAtBeginningOfMinute(result);
      }
      catch (Exception ex)
      {
      }
      return result;
   }

   /**
    * Formats in Europe/Stockholm time. A null date or a formatting failure gives null.
    */
   public static String dateToEUSTOCK(Date value, String format)
   {
      if (value == null)
         return null;
      String result = null;
      try
      {
         SimpleDateFormat simpleDateFormat = DateFormatEUSTOCK.getInstance(format);
         result = simpleDateFormat.format(value);
         DateFormatEUSTOCK.releaseInstance(simpleDateFormat);
      }
      catch (Exception ex)
      {
      }
      return result;
   }

   public static String dateToLocaleString(DateRange dateRange)
   {
      return dateRange != null ? dateRange.toLocaleString() : com.pelnoro.mobileview.objects.ApplicationEx.getInstance().getString(R.string.DateRange);
   }

   /**
    * Compares the date's day parts with today's. The same day gives "today at HH:mm", the same
    * year gives "d MMM HH:mm", and any other year adds the year.
    */
   public static String dateToLocaleString(Date date)
   {
      if (date == null)
         return null;
      DateComponents a = new DateComponents(date);
      DateComponents b = new DateComponents();
      if (a.year == b.year && a.month == b.month && a.day == b.day)
      {
         return "today at " + dateToString(date, "HH:mm");
      }
      if (a.year == b.year)
         return dateToString(date, "d MMM HH:mm");
      return dateToString(date, "d MMM yyyy, HH:mm");
   }
   
   private static final String DATE_STRING_FORMAT = "yyyy-MM-dd HH:mm:ss";

   /**
    * Returns only the current hour and minute as "HH:mm" in Stockholm time.
    */
   public static String getSqlTimeStamp()
   {
      return dateToEUSTOCK(new Date(), "HH:mm");
   }

   public static String getSqlDateTimeStamp()
   {
      return dateToSQL(new Date());
   }

   private static Map<Integer, String> weekDayNames;

   /**
    * Filled on first use and keyed by Calendar day-of-week constants, each mapped to a lowercase
    * three-letter code.
    */
   private static Map<Integer, String> getWeekDayNames()
   {
      if (weekDayNames == null)
      {
         weekDayNames = new HashMap<Integer, String>();
         weekDayNames.put(Calendar.MONDAY, "mon");
         weekDayNames.put(Calendar.TUESDAY, "tue");
         weekDayNames.put(Calendar.WEDNESDAY, "wed");
         weekDayNames.put(Calendar.THURSDAY, "thu");
         weekDayNames.put(Calendar.FRIDAY, "fri");
         weekDayNames.put(Calendar.SATURDAY, "sat");
         weekDayNames.put(Calendar.SUNDAY, "sun");
      }
      return weekDayNames;
   }

   /**
    * Looks up today's day of week in the map, so a Friday gives "fri".
    */
   public static String getWeekDayString()
   {
      GregorianCalendar calendar = GregorianCalendarEx.getInstance();
      calendar.setTime(new Date());
      String weekDay = getWeekDayNames().get(calendar.get(Calendar.DAY_OF_WEEK));
      GregorianCalendarEx.freeInstance(calendar);
      return weekDay;
   }

   /**
    * Truncates now to the minute, then converts to epoch seconds: 125000 ms becomes 120000 ms and
    * then 120.
    */
   public static long getSqlDateStamp()
   {
      long time = getDateAtBeginningOfMinute(new Date()).getTime();
      return time / 1000l;
   }

   /**
    * Sets only hour, minute and second to zero; the other calendar fields are left as they were.
    */
   public static Date getDateAtBeginningOfDay(Date value)
   {
      GregorianCalendar calendar = GregorianCalendarEx.getInstance();
      calendar.setTime(value);
      calendar.set(Calendar.HOUR_OF_DAY, 0);
      calendar.set(Calendar.MINUTE, 0);
      calendar.set(Calendar.SECOND, 0);
      Date result = calendar.getTime();
      GregorianCalendarEx.freeInstance(calendar);
      return result;
   }

   public static Date getDateAtMiddleOfDay(Date value)
   {
      GregorianCalendar calendar = GregorianCalendarEx.getInstance();
      calendar.setTime(value);
      calendar.set(Calendar.HOUR_OF_DAY, 12);
      calendar.set(Calendar.MINUTE, 0);
      calendar.set(Calendar.SECOND, 0);
      Date result = calendar.getTime();
      GregorianCalendarEx.freeInstance(calendar);
      return result;
   }

   public static Date dateFromSQL(String text)
   {
      return dateFromEUSTOCK(text, DATE_STRING_FORMAT);
   }

   /**
    * The trailing "ss" is replaced by "00", giving "yyyy-MM-dd HH:mm:00". Digits are literal in
    * SimpleDateFormat, so seconds always print as 00.
    */
   public static String dateToSQL(Date value)
   {
      return dateToEUSTOCK(value, DATE_STRING_FORMAT.substring(0, DATE_STRING_FORMAT.length() - 2) + "00");
   }

   /**
    * Takes and returns epoch seconds: 125 becomes 120.
    */
   public static long getTimeAtBeginningOfMinute(long time)
   {
      return getDateAtBeginningOfMinute(new Date(time * 1000)).getTime() / 1000l;
   }

   public static Date getDateAtBeginningOfMinute(Date value)
   {
      GregorianCalendar calendar = GregorianCalendarEx.getInstance();
      calendar.setTime(value);
      calendar.set(Calendar.SECOND, 0);
      calendar.set(Calendar.MILLISECOND, 0);
      Date result = calendar.getTime();
      GregorianCalendarEx.freeInstance(calendar);
      return result;
   }

   /**
    * The delay is 2^attemptCount units of the calendar field, and maxAmount 0 means no cap.
    * attemptCount 3 gives 8, or 5 when maxAmount is 5. From 31 upward the double-to-int cast
    * saturates at Integer.MAX_VALUE before the cap applies.
    */
   public static Date getExponentialBackoffDate(int attemptCount, int field, int maxAmount)
   {
      int amount = (int) Math.pow(2, attemptCount);
      if (maxAmount != 0 && amount > maxAmount)
         amount = maxAmount;
      GregorianCalendar calendar = GregorianCalendarEx.getInstance();
      calendar.setTime(new Date());
      calendar.add(field, amount);
      Date result = calendar.getTime();
      GregorianCalendarEx.freeInstance(calendar);
      return result;
   }

}
