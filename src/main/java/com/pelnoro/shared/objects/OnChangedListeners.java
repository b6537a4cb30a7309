/*
 * Relays one onChanged call to every registered listener; when useMainLooper is set and the caller
 * is on another thread, delivery moves to the main thread.
 */
package com.pelnoro.shared.objects;

import android.os.Looper;

public class OnChangedListeners<T> implements OnChangedListener<T> {
    private boolean useMainLooper = false;

    private ConcurrentHashSet<OnChangedListener<T>> items;

    public OnChangedListeners() {
        this.items = new ConcurrentHashSet<>();
    }

    public OnChangedListeners(boolean useMainLooper) {
        this.useMainLooper = useMainLooper;

        this.items = new ConcurrentHashSet<>();
    }

    public void clear() {
        items.clear();
    }

    public void remove(OnChangedListener listener) {
        if (listener != null)
            items.remove(listener);
    }

    /**
     * Goes into the same set as add, and nothing removes it after a notification, so it keeps
     * receiving changes until remove or clear.
     */
    public void addOnce(OnChangedListener listener) {
        if (listener != null && !items.contains(listener))
            items.add(listener);
    }

    public void add(OnChangedListener listener) {
        if (listener != null)
            items.add(listener);
    }

    @Override
    public void onChanged(final T object) {
        if (useMainLooper && Thread.currentThread() != Looper.getMainLooper().getThread()) {
            ApplicationEx.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    onChanged(object);
                }
            });
            return;
        }

        // Iterates the live set directly rather than a copy, unlike OnBusyListeners.
        for (OnChangedListener<T> listener : items) {
            if (listener == null)
                continue;

            listener.onChanged(object);
        }
    }
}
