/*
 * Mutable width-by-height pair with public fields. It can be built from ints, a Point, another
 * SizeEx, a "WxH" string or a JSON object with width and height keys. toString writes the same
 * "WxH" form the string constructor reads, so sizes round-trip as text. Helpers compare, rotate
 * and reorder the two sides, and equals and hashCode depend only on w and h.
 */
package com.pelnoro.shared.objects;

import android.content.res.Configuration;
import android.graphics.Point;
import android.support.annotation.Nullable;

import java.io.Serializable;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

public class SizeEx implements Serializable {
    public static SizeEx EMPTY = new SizeEx(0, 0);

    public int w;

    public int h;

    public SizeEx() {
        this.w = 0;
        this.h = 0;
    }

    public SizeEx(int w, int h) {
        this.w = w;
        this.h = h;
    }

    public SizeEx(Point point) {
        this.w = point.x;
        this.h = point.y;
    }

    public SizeEx(SizeEx rhs) {
        this.w = rhs.w;
        this.h = rhs.h;
    }

    public SizeEx(String raw) {
        // "1920x1080" gives w 1920 and h 1080; a string with fewer than two parts leaves 0x0.
        String[] parts = raw.split("x");

        if (parts != null && parts.length > 1) {
            this.w = IntegerEx.valueOf(parts[0]);
            this.h = IntegerEx.valueOf(parts[1]);
        }
    }

    @Nullable
    public static SizeEx valueOf(String raw) {
        if (StringUtils.isEmpty(raw))
            return null;

        return new SizeEx(raw);
    }

    public static SizeEx valueOf(int w, int h) {
        return new SizeEx(w, h);
    }

    public SizeEx(JSONObjectEx objects) {
        // On a JSONException the fields read so far are kept: a missing height leaves w set and h
        // at 0.
        try {
            this.w = objects.getInt("width");
            this.h = objects.getInt("height");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static boolean isEqual(SizeEx size1, SizeEx size2) {
        if (size1 == null && size2 == null)
            return true;

        if (size1 == null || size2 == null)
            return false;

        if (size1.w != size2.w)
            return false;

        if (size1.h != size2.h)
            return false;

        return true;
    }

    // rotation in degrees
    @Nullable
    public SizeEx getRotated(int rotate) {
        // Only quarter turns are handled: 90 or 270 swap the sides, so 1920x1080 becomes
        // 1080x1920, and any other value, such as -90 or 45, gives null.
        switch (rotate) {
            case 0:
            case 180:
                return valueOf(w, h);

            case 90:
            case 270:
                return valueOf(h, w);
        }

        return null;
    }

    public int getOrientation() {
        // A square has h equal to w, so isPortrait is false and it counts as landscape.
        return isPortrait() ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
    }

    public SizeEx getPortrait() {
        return SizeEx.valueOf(Math.min(w, h), Math.max(w, h));
    }

    public SizeEx getLandscape() {
        return SizeEx.valueOf(Math.max(w, h), Math.min(w, h));
    }

    public boolean isPortrait() {
        return h > w;
    }

    public boolean isLandscape() {
        return w > h;
    }

    public boolean isBox() {
        return w == h;
    }

    public boolean isLargerThan(SizeEx size) {
        // True when either side is bigger, e.g. 100x50 against 80x200, even though the other side
        // is smaller.
        return w > size.w || h > size.h;
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "%dx%d", this.w, this.h);
    }

    @Override
    public int hashCode() {
        int hash = 29;

        // XOR is symmetric, so 3x5 and 5x3 get the same hash; equals still tells them apart.
        hash ^= ObjectEx.hashCode(w);
        hash ^= ObjectEx.hashCode(h);

        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof SizeEx))
            return false;

        SizeEx rhs = (SizeEx) object;

        if (rhs.w != this.w)
            return false;

        if (rhs.h != this.h)
            return false;

        return true;
    }
}
