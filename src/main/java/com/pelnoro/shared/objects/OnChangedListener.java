/*
 * Single-method callback for a changed object, which OnChangedListeners relays to many listeners.
 */
package com.pelnoro.shared.objects;

public interface OnChangedListener<T> {
    void onChanged(T me);
}
