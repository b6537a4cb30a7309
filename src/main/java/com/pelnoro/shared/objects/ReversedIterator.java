package com.pelnoro.shared.objects;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Iterates a list from its last item to its first.
 */
public class ReversedIterator<E> implements Iterable<E> {
    private final List<E> list;

    public ReversedIterator(List<E> list) {
        this.list = list;
    }

    @Override
    public Iterator<E> iterator() {
        final ListIterator<E> iterator = list.listIterator(list.size());
        return new Iterator<E>() {
            @Override
            public boolean hasNext() {
                return iterator.hasPrevious();
            }

            @Override
            public E next() {
                return iterator.previous();
            }

            @Override
            public void remove() {
                iterator.remove();
            }
        };
    }
}
