/*
 * Eleven task keys with codes 1 to 11. A code is resolved back to its key through a map filled
 * when the enum loads, and an unknown code gives null.
 */
package com.pelnoro.mobileview.objects;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum MVTaskKeyConstants {

    HEADER_PAGES(1),
    FEED(2),
    ACTIONS(3),
    PUBLISH(4),

    HEADER_SPACE(5),
    HEADER_APP(6),
    ABOUT(7),
    SETTINGS(8),
    LOGOUT(9),
    FRONT(10),
    HEADER_ADMIN(11);

    private int code;

    private static final Map<Integer,MVTaskKeyConstants> lookup = new HashMap<>();
    // Populate the lookup table on loading time
    static {
        for(MVTaskKeyConstants s : EnumSet.allOf(MVTaskKeyConstants.class)) {
            lookup.put(s.getCode(), s);
        }
    }

    MVTaskKeyConstants(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static MVTaskKeyConstants get(int code) {
        return lookup.get(code);
    }

    /**
     * Maps each tab key to the task key of the same name. For example, the FEED tab (code 1) gives
     * the FEED task (code 2). The codes differ, so names link them, not codes. A null tabKey makes
     * the switch throw NullPointerException.
     */
    public static MVTaskKeyConstants get(MVTabKeyConstants tabKey) {
        switch (tabKey) {
            case ACTIONS:
                return ACTIONS;
            case FEED:
                return FEED;
            case FRONT:
                return FRONT;
            default:
                break;
        }

        return null;
    }
}
