/*
 * Holds a cached debug-build flag and a stack of start times that start pushes and end pops.
 */
package com.pelnoro.shared.objects;

import java.util.Date;

public class DebugEx
{

   private static ConcurrentStack<Date> items = new ConcurrentStack<Date>();

   private static Boolean isDebug;

   /**
    * Reads the build flag once, then returns the cached value for the rest of the process.
    */
   public static boolean isDebug()
   {
      if (isDebug == null)
      {
         isDebug = ApplicationEx.getInstance().isBuildConfigDebug();
      }
      return isDebug;
   }

   public static void start()
   {
      items.push(new Date());
   }

   public static void end(String text)
   {
      if (items.pop() == null)
      {
         return;
      }
   }

}
