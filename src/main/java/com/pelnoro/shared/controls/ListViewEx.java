/*
 * Static helpers for list and scroll views. They recolour overscroll edge effects, using private
 * fields from API 21 on and tinted platform drawables below that. They also save and restore a
 * list's scroll position as a first-visible index plus a pixel offset.
 */
package com.pelnoro.shared.controls;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.EdgeEffect;
import android.widget.ListView;

import com.pelnoro.shared.objects.ListViewOffsetPosition;
import com.pelnoro.shared.objects.ViewEx;
import com.pelnoro.shared.objects.ViewPagerEx;

import java.lang.reflect.Field;

public class ListViewEx {


    /**
     * Reads a drawable id from the platform's internal resource class by reflection. Any of the
     * three lookup failures is logged and returns 0.
     */
    private static int getPlatformDrawableId(String name) {
        try {
            Class<?> drawable = Class.forName("com.android.internal.R$drawable");
            Object obj;
            obj = drawable.getField(name).get(null);

            return (int) obj;
        } catch ( IllegalAccessException e) {
            Log.e("MyContextWrapper", e.getMessage());

        }catch (NoSuchFieldException e){
            Log.e("MyContextWrapper", e.getMessage());

        }catch (ClassNotFoundException e){
            Log.e("MyContextWrapper", e.getMessage());
        }
        return 0;

    }

    /**
     * Each of the two drawables is tinted only when its id lookup returned a value other than 0.
     */
    public static void brandGlowEffect(Context context, int newColor) {

        //glow
        int glowDrawableId = getPlatformDrawableId("overscroll_glow");
        if (glowDrawableId != 0) {
            Drawable androidGlow = context.getResources().getDrawable(glowDrawableId);
            androidGlow.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
        //edge
        int edgeDrawableId = getPlatformDrawableId("overscroll_edge");
        if (edgeDrawableId != 0) {
            Drawable androidEdge = context.getResources().getDrawable(edgeDrawableId);
            androidEdge.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * For each field name, the search climbs the class chain until some class declares the field.
     * Any exception, including a null field value failing on `setColor`, moves the search up one
     * class. A name that is never found is skipped.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void setEdgeEffectColor(View rootView, int newColor) {

        // Below API 21, the tinted-drawable approach is used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){

            String[] edgeGlows = {
                    "mEdgeGlowTop",
                    "mEdgeGlowBottom",
                    "mEdgeGlowLeft",
                    "mEdgeGlowRight",
            };

            for (String glowName : edgeGlows) {
                Class<?> superclass = rootView.getClass();
                while (superclass!=null) {
                    try {
                        Field scrollerField = superclass.getDeclaredField(glowName);
                        scrollerField.setAccessible(true);
                        final Object o = scrollerField.get(rootView);
                        ((EdgeEffect) o).setColor(newColor);
                        break;
                    } catch (Exception e) {
                        // field not usable on this class; look in the superclass
                    }
                    superclass = superclass.getSuperclass();
                }
            }

        } else {
            brandGlowEffect(rootView.getContext(), newColor);
        }
    }

    /**
     * This method only delegates to `ViewPagerEx`.
     */
    public static void setEdgeGlowColor(View view, int edgeColor) {
        ViewPagerEx.setEdgeGlowColor(view, edgeColor);
    }

    /**
     * The offset is the top of the first child whose bottom edge is below 0. For example, child 0
     * at top -30 with height 20 has its bottom at -10 and is skipped. Child 1 at top -10 with
     * height 50 has its bottom at 40, so the offset is -10.
     */
    public static ListViewOffsetPosition getOffset(ListView view) {

        int index = view.getFirstVisiblePosition();

        int offset = 0;

        {
            View v = view.getChildAt(0);

            if (v != null) {

                offset = v.getTop();
            }
        }

        for( View v : ViewEx.getChildren(view)) {

            if ( v.getTop() + v.getHeight() > 0 ) {
                offset = v.getTop();
                break;
            }
        }

        ListViewOffsetPosition result = new ListViewOffsetPosition(index, offset);

        return result;
    }

    /**
     * Scrolls so that the saved index sits the saved number of pixels from the list's top.
     */
    public static void setOffset(ListView view, ListViewOffsetPosition position) {

        view.setSelectionFromTop(position.index, position.offset);
    }

}
