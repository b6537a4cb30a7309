package com.pelnoro.shared.objects;

/**
 * A view that shows one object.
 */
public interface IObjectView<T> {
    void setObject(T o);

    T getObject();
}
