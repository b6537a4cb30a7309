/*
 * Provides null-tolerant equality and hash helpers.
 */
package com.pelnoro.shared.objects;

public class ObjectEx {
    public static boolean equals(Object a, Object b) {
        // Two nulls are equal; exactly one null is unequal; otherwise the first object's equals
        // decides.
        if (a == null && b == null) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        return a.equals(b);
    }

    public static int hashCode(Object v) {
        if (v == null) {
            // Null hashes to 0.
            return 0;
        } else {
            return v.hashCode();
        }
    }
}
