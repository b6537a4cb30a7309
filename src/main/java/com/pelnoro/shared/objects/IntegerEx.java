/*
 * Offers integer helpers that fall back to 0 instead of throwing, plus an inclusive random range
 * and a three-way comparison.
 */
package com.pelnoro.shared.objects;

import java.util.Random;

public class IntegerEx {
    /**
     * Seeded from nanoTime so each process gets a different sequence.
     */
    private static Random rand = new Random(System.nanoTime());

    public static Integer valueOf(Integer value) {
        try {
            // A null value throws on unboxing, and the catch turns that into 0.
            return value.intValue();
        } catch (Exception e) {
            return 0;
        }
    }

    public static Integer valueOf(String text) {
        try {
            return Integer.valueOf(text);
        } catch (Exception e) {
            return 0;
        }
    }

    public static int getRandom(int from, int to) {
        // Both ends are inclusive: getRandom(3, 5) calls nextInt(3), which yields 0 to 2, giving 3
        // to 5. If to is below from, nextInt receives a non-positive bound and throws.
        return from + rand.nextInt(to - from + 1);
    }

    public static int compare(int x, int y) {
        if (x < y) {
            return -1;
        }
        if (x > y) {
            return 1;
        }
        return 0;
    }

    public static int hashCode(int value) {
        return value;
    }
}
