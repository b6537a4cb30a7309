/*
 * Three tab keys with fixed codes 0 to 2. A static map filled when the enum loads turns a code
 * back into its key, and get returns null for any other code.
 */
package com.pelnoro.mobileview.objects;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum MVTabKeyConstants {
    FRONT(0),
    FEED(1),
    ACTIONS(2);

    private int code;

    private static final Map<Integer,MVTabKeyConstants> lookup = new HashMap<>();
    // Populate the lookup table on loading time
    static {
        for(MVTabKeyConstants s : EnumSet.allOf(MVTabKeyConstants.class)) {
            lookup.put(s.getCode(), s);
        }
    }

    MVTabKeyConstants(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static MVTabKeyConstants get(int code) {
        return lookup.get(code);
    }
}
