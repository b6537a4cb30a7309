package com.pelnoro.shared.objects;

import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * A thread-safe, non-blocking stack whose pop gives null when it is empty.
 */
public class ConcurrentStack<E> {
    private final ConcurrentLinkedDeque<E> items = new ConcurrentLinkedDeque<>();

    public void push(E item) {
        items.push(item);
    }

    public E pop() {
        return items.pollFirst();
    }
}
