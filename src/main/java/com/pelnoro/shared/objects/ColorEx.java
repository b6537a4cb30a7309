package com.pelnoro.shared.objects;

import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;

import org.apache.commons.lang3.StringUtils;

public class ColorEx
{

 /**
  * colorString must not be null, because length() runs before the try. "#f80" expands to
  * "#ff8800", and any parse failure returns defaultColor.
  */
 public static int parseColor(String colorString, int defaultColor)
 {
    // Expand the short form "#rgb" to "#rrggbb"
    if ((colorString.length() == 4) && colorString.startsWith("#"))
    {
       colorString =
          "#" + StringUtils.repeat(colorString.substring(1, 2), 2) + StringUtils.repeat(colorString.substring(2, 3), 2) + StringUtils.repeat(colorString.substring(3, 4), 2);
    }
    try
    {
       return Color.parseColor(colorString);
    }
    catch (Exception ex)
    {
       return defaultColor;
    }
 }

 public static int getRandomColor()
 {
    float[] hsl = new float[3];
    // Random Hue for the background color (between 0 - 360)
    hsl[0] = (float) (Math.random() * 360D);
    // Pastel color, saturation between 0.4 and 1
    hsl[1] = (float) ((Math.random() * 60D + 40D) / 100D);
    // Lightness between 0.4 and 1
    hsl[2] = (float) ((Math.random() * 60D + 40D) / 100D);
    return ColorUtils.HSLToColor(hsl);
 }

}
