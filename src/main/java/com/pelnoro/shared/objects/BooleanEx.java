/*
 * Parses strings into a Boolean, returning false if an exception is thrown, and orders Booleans as
 * 0 and 1, so false sorts before true.
 */
package com.pelnoro.shared.objects;

public class BooleanEx {
    public static Boolean valueOf(String value) {
        try {
            return Boolean.valueOf(value);
        } catch (Exception e) {
        }
        return false;
    }

    public static int compare(Boolean lhs, Boolean rhs) {
        return LongEx.compare(lhs ? 1L : 0L, rhs ? 1L : 0L);
    }
}
