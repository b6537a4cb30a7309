/*
 * Maps the integer state codes 0, 1 and 2 to WAITING, FINISHED and PAUSED, using a lookup table
 * filled once when the enum class loads.
 */
package com.pelnoro.mobileview.structure;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum MVActionStateConstants {
	
	WAITING     (0),
	FINISHED    (1),
	PAUSED      (2);
	
    private static final Map<Integer,MVActionStateConstants> lookup = new HashMap<Integer,MVActionStateConstants>();
	
	static {
        for (MVActionStateConstants s : EnumSet.allOf(MVActionStateConstants.class))
            lookup.put(s.getCode(), s);
	}

    private int code;

    private MVActionStateConstants(int code) {
        this.code = code;
    }

    public int getCode() { return code; }

    public static MVActionStateConstants get(int code) { 
        // Returns null for any code that has no constant, such as 3.
        return lookup.get(code); 
    }

}
