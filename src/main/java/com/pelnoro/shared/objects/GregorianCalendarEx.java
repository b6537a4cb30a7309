/*
 * Pools GregorianCalendar objects in a shared stack so callers can reuse them instead of
 * allocating new ones. A calendar handed back through freeInstance may later be returned by
 * getInstance with whatever fields it had when it was freed.
 */
package com.pelnoro.shared.objects;

import java.util.GregorianCalendar;

public class GregorianCalendarEx {
    private static ConcurrentStack<GregorianCalendar> queue = new ConcurrentStack<>();

    public static GregorianCalendar getInstance() {
        GregorianCalendar result = queue.pop();
        // A null from pop is treated as an empty pool, so a new calendar is created.
        return result == null ? new GregorianCalendar() : result;
    }

    public static void freeInstance(GregorianCalendar calendar) {
        // Nulls are skipped so the pool never hands one back.
        if (calendar != null) {
            queue.push(calendar);
        }
    }

}
