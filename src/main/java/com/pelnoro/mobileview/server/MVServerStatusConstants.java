/*
 * Maps each status to a fixed integer code and back again. The static block builds a
 * code-to-constant table once, when the class loads, so get(int) is a plain map lookup.
 */
package com.pelnoro.mobileview.server;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/*
    JSON RESULT CONSTANTS
 */

public enum MVServerStatusConstants {
    OK(0),
    DB_CONNECTION(1),
    AUTH_LOGIN(2),
    AUTH_RIGHTS(3),
    MISSING_PARAMS(4),
    FILETYPE_INVALID(5),
    FILESERVER_UNAVAILABLE(6),
    NO_SPACE_LEFT(7),
    NO_FILE_PROVIDED(8),
    ALREADY_EXISTS(9),
    DOES_NOT_EXIST(11),
    LOCKED(12),
    VERSION_TOO_OLD(13),


    UNKNOWN(100),
    JSON_PARSE(101),
    NETWORK(102),
    PWD_MISMATCH(103),
    EMAIL_MISMATCH(104),
    IS_REFRESING(106);

    /**
     * Set only by the constructor, so each constant keeps one code for its whole lifetime.
     */
    private int code;

    MVServerStatusConstants(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    private static final Map<Integer, MVServerStatusConstants> lookup = new HashMap<>();

    static {
        for (MVServerStatusConstants status : EnumSet.allOf(MVServerStatusConstants.class)) {
            lookup.put(status.getCode(), status);
        }
    }

    /**
     * Returns null, not UNKNOWN, for any code that no constant declares (10 is one such code), so
     * callers must check for null before using the result.
     */
    public static MVServerStatusConstants get(int code) {
        return lookup.get(code);
    }
}
