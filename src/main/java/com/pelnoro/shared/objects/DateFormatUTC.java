/*
 * Pools GMT SimpleDateFormat objects in one stack shared by every pattern. An instance is
 * re-patterned when it is borrowed, so callers pair getInstance with releaseInstance.
 */
package com.pelnoro.shared.objects;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class DateFormatUTC
{

   public static ConcurrentStack<SimpleDateFormat> formatters = new ConcurrentStack<SimpleDateFormat>();

   public static SimpleDateFormat getInstance(String format)
   { 
      SimpleDateFormat instance = formatters.pop();
      if (instance == null)
      {
         instance = new SimpleDateFormat(format);
         instance.setTimeZone(TimeZone.getTimeZone("GMT"));
      }
      else
      {
         // pooled instances may carry another pattern
         instance.applyPattern(format);
      }
      return instance;
   }

   /**
    * Goes back onto the single shared stack whatever its pattern.
    */
   public static void releaseInstance(SimpleDateFormat object)
   {
      formatters.push(object);
   }

}
