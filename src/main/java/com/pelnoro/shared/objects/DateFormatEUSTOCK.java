/*
 * Keeps a pool of SimpleDateFormat objects per pattern string, all set to Europe/Stockholm time. A
 * caller borrows one with getInstance and returns it with releaseInstance, so a formatter is not
 * used by two callers at once.
 */
package com.pelnoro.shared.objects;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.TimeZone;

public class DateFormatEUSTOCK
{

   private static HashMap<String, ConcurrentStack<SimpleDateFormat>> formatters = new HashMap<String, ConcurrentStack<SimpleDateFormat>>();

   private static TimeZone timeZone;

   static
   {
      timeZone = TimeZone.getTimeZone("Europe/Stockholm");
   }

   public static SimpleDateFormat getInstance(String format)
   {
      SimpleDateFormat instance = getStack(format).pop();
      if (instance == null)
      {
         instance = new SimpleDateFormat(format);
         instance.setTimeZone(timeZone);
      }
      return instance;
   }

   /**
    * Synchronized because the plain HashMap is read and written from any thread that borrows a
    * formatter.
    */
   private synchronized static ConcurrentStack<SimpleDateFormat> getStack(String format)
   {
      if (!formatters.containsKey(format)) formatters.put(format, new ConcurrentStack<SimpleDateFormat>());
      return formatters.get(format);
   }

   /**
    * The pool is chosen from the formatter's own toPattern result.
    */
   public static void releaseInstance(SimpleDateFormat object)
   {
      getStack(object.toPattern()).push(object);
   }

}
