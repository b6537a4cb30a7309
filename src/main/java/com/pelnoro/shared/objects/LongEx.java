/*
 * Provides lenient long parsing and a three-way long comparison.
 */
package com.pelnoro.shared.objects;

import org.apache.commons.lang3.StringUtils;

public class LongEx {
    public static Long valueOf(String value) {
        try {
            // Whitespace is trimmed first, so " 42 " parses to 42; null or invalid text gives 0.
            return Long.parseLong(StringUtils.trim(value));
        } catch (Exception e) {
            return 0L;
        }
    }

    public static int compare(long x, long y) {
        if (x < y) {
            return -1;
        }
        if (x > y) {
            return 1;
        }
        return 0;
    }
}
