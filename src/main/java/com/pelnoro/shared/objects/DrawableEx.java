/*
 * Tints a mutated drawable with SRC_IN, so the color replaces content only where the drawable's
 * pixels are drawn.
 */
package com.pelnoro.shared.objects;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

public class DrawableEx
{
 public static Drawable getDrawableWithColorFilter(Drawable drawable, int color)
 {
    Drawable drawableWithColorFilter = drawable.mutate();
    drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    return drawableWithColorFilter;
 }
}
