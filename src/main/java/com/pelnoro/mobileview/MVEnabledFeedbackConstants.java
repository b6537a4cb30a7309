/*
 * Converts a set of enabled feedback options to and from a long bitmask, with one bit per constant
 * in declaration order: COMMENT 1, PRIVATE 2, ANONYMIZED 4, THUMB_UP 8 and THUMB_DOWN 16.
 */
package com.pelnoro.mobileview;

import java.util.EnumSet;

public enum MVEnabledFeedbackConstants {
    COMMENT,
    PRIVATE,
    ANONYMIZED,
    THUMB_UP,
    THUMB_DOWN;

    /**
     * Only the low five bits are tested. For example, 13 = 1+4+8 gives COMMENT, ANONYMIZED and
     * THUMB_UP, while 0 or 32 gives an empty set.
     */
    public static EnumSet<MVEnabledFeedbackConstants> fromBitmask(long bitmask) {
        EnumSet<MVEnabledFeedbackConstants> result = EnumSet.noneOf(MVEnabledFeedbackConstants.class);

        if ((bitmask & 1) == 1) {
            result.add(COMMENT);
        }

        if ((bitmask & 2) == 2) {
            result.add(PRIVATE);
        }

        if ((bitmask & 4) == 4) {
            result.add(ANONYMIZED);
        }

        if ((bitmask & 8) == 8) {
            result.add(THUMB_UP);
        }

        if ((bitmask & 16) == 16) {
            result.add(THUMB_DOWN);
        }

        return result;
    }

    /**
     * The inverse of fromBitmask: an empty set gives 0. A round trip keeps 13 as 13, but bits
     * above 16 are lost.
     */
    public static long toBitmask(EnumSet<MVEnabledFeedbackConstants> values) {
        long result = 0;

        if (values.contains(COMMENT)) {
            result |= 1;
        }

        if (values.contains(PRIVATE)) {
            result |= 2;
        }

        if (values.contains(ANONYMIZED)) {
            result |= 4;
        }

        if (values.contains(THUMB_UP)) {
            result |= 8;
        }

        if (values.contains(THUMB_DOWN)) {
            result |= 16;
        }

        return result;
    }
}
