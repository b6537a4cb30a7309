package com.pelnoro.shared.objects;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A thread-safe set. Its iteration is weakly consistent, so listeners may remove themselves
 * while it is iterated.
 */
public class ConcurrentHashSet<E> extends AbstractSet<E> {
    private final Set<E> items = Collections.newSetFromMap(new ConcurrentHashMap<E, Boolean>());

    @Override
    public boolean add(E e) {
        return items.add(e);
    }

    @Override
    public boolean remove(Object o) {
        return items.remove(o);
    }

    @Override
    public boolean contains(Object o) {
        return items.contains(o);
    }

    @Override
    public void clear() {
        items.clear();
    }

    @Override
    public Iterator<E> iterator() {
        return items.iterator();
    }

    @Override
    public int size() {
        return items.size();
    }
}
