package com.pelnoro.shared.objects;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

public class SpannableStringEx {
    /**
     * id_str is a string resource id, resolved through the application.
     */
    public static Spannable getColorText(int id_str, int color) {
        String str = ApplicationEx.getInstance().getString(id_str);

        return getColorText(str, color);
    }

    /**
     * color goes straight to ForegroundColorSpan, so it must be a color value, not a resource
     * id. The span covers the whole string.
     */
    public static Spannable getColorText(String str, int color) {
        Spannable spannable = new SpannableString(str);

        spannable.setSpan(new ForegroundColorSpan(color), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannable;
    }
}
