/*
 * Display measurement and screen capture helpers. Unit and size values come from the application's
 * resources, theme and window manager. Captures render the activity's root view into a bitmap, and
 * the file variant saves it as a PNG.
 */
package com.pelnoro.shared.objects;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.support.annotation.AnyThread;
import android.support.annotation.UiThread;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.io.File;

public class DisplayEx
{

   private static SizeEx _defaultDisplaySize;

   @AnyThread
   public static int convertDpToPx(long value)
   {
      return convertDpToPx((int) value);
   }

   /**
    * applyDimension returns a float and the cast truncates it: 3 dp at density 1.5 is 4.5, which
    * becomes 4.
    */
   @AnyThread
   public static int convertDpToPx(int value)
   {
      return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, ApplicationEx.getInstance().getResources().getDisplayMetrics());
   }

   /**
    * The TypedArray is recycled after reading; a theme with no actionBarSize gives 0.
    */
   @AnyThread
   public static int getActionBarSize()
   {
      int actionBarSize;
      TypedArray styledAttributes = ApplicationEx.getInstance().getTheme().obtainStyledAttributes(new int[] { android.R.attr.actionBarSize });
      actionBarSize = (int) styledAttributes.getDimension(0, 0);
      styledAttributes.recycle();
      return actionBarSize;
   }

   /**
    * Measured once and cached, so later calls return the first result. getRealSize includes areas
    * taken by system decorations.
    */
   @UiThread
   public static SizeEx getDefaultDisplaySize()
   {
      if (_defaultDisplaySize == null)
      {
         WindowManager wm = (WindowManager) ApplicationEx.getInstance().getSystemService(Context.WINDOW_SERVICE);
         Display display = wm.getDefaultDisplay();
         Point size = new Point();
         display.getRealSize(size);
         _defaultDisplaySize = new SizeEx(size);
      }
      return _defaultDisplaySize;
   }

   /**
    * Returns null when BitmapUtils.saveBitmap reports failure, otherwise the same file.
    */
   @UiThread
   public static File capture(Activity activity, File file)
   {
      if (!BitmapUtils.saveBitmap(file, capture(activity), Bitmap.CompressFormat.PNG, 80)) return null;
      return file;
   }

   /**
    * createBitmap copies the drawing cache before the cache is turned off again, so the returned
    * bitmap stays valid.
    */
   @UiThread
   public static Bitmap capture(Activity activity)
   {
      View view = activity.getWindow().getDecorView().getRootView();
      view.setDrawingCacheEnabled(true);
      Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
      view.setDrawingCacheEnabled(false);
      return bitmap;
   }

}
