/*
 * Fans busy, ready and dispose events out to two sets of listeners: those added with add stay
 * registered, and those added with addOnce are dropped at the next ready event. onState tracks a
 * busy flag and turns a real change into onBusy or onReady, and onReady ends by calling onDispose.
 * With useMainLooper set, each entry point called off the main thread re-posts itself through
 * ApplicationEx.runOnUIThread, so the listeners then run on the main thread. Because it is an
 * OnBusyListener itself, one instance can be registered on another.
 */
package com.pelnoro.shared.objects;

import android.os.Looper;

import com.google.common.base.Predicate;

import java.util.ArrayList;

public class OnBusyListeners<T> implements OnBusyListener {
    /**
     * Last state applied by onState; only onState changes it.
     */
    private boolean state = false;

    private boolean useMainLooper = false;

    private ConcurrentHashSet<OnBusyListener<T>> items;

    private ConcurrentHashSet<OnBusyListener<T>> itemsOnce;

    /**
     * Guava predicate that keeps only instances whose state is busy, for filtering collections of
     * these objects.
     */
    public static Predicate<OnBusyListeners> filterByTrueState = new Predicate<OnBusyListeners>() {
        @Override
        public boolean apply(OnBusyListeners o) {
            return o.isBusy();
        }
    };

    public OnBusyListeners() {
        this.items = new ConcurrentHashSet<>();
        this.itemsOnce = new ConcurrentHashSet<>();
    }

    public OnBusyListeners(boolean useMainLooper) {
        this.useMainLooper = useMainLooper;

        this.items = new ConcurrentHashSet<>();
        this.itemsOnce = new ConcurrentHashSet<>();
    }

    public boolean isBusy() {
        return state;
    }

    public void clear() {
        items.clear();
        itemsOnce.clear();
    }

    public void remove(OnBusyListener listener) {
        if (listener != null)
            items.remove(listener);

        if (listener != null)
            itemsOnce.remove(listener);
    }

    public void add(OnBusyListener<T> listener) {
        if (listener != null)
            items.add(listener);
    }

    public void addOnce(OnBusyListener<T> listener) {
        if (listener != null && !itemsOnce.contains(listener))
            itemsOnce.add(listener);
    }

    @Override
    public void onBusy(final Object object) {
        if (useMainLooper && Thread.currentThread() != Looper.getMainLooper().getThread()) {
            ApplicationEx.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    onBusy(object);
                }
            });
        } else {
            // Iterates over an ArrayList copy, so listeners that add or remove themselves during
            // the callback do not disturb this pass.
            for (OnBusyListener listener : new ReversedIterator<OnBusyListener>(new ArrayList<>(items))) {
                if (listener == null)
                    continue;

                listener.onBusy(object);
            }

            for (OnBusyListener listener : new ReversedIterator<OnBusyListener>(new ArrayList<>(itemsOnce))) {
                if (listener == null)
                    continue;

                listener.onBusy(object);
            }
        }
    }

    @Override
    public void onReady(final Object object) {
        if (useMainLooper && Thread.currentThread() != Looper.getMainLooper().getThread()) {
            ApplicationEx.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    onReady(object);
                }
            });
        } else {
            // The once-listeners are copied and the set is cleared before anyone is notified, so
            // each one gets this onReady and is then gone; one that calls addOnce again from its
            // callback stays for the next cycle.
            ReversedIterator<OnBusyListener> once = new ReversedIterator<OnBusyListener>(new ArrayList<>(itemsOnce));
            itemsOnce.clear();

            for (OnBusyListener listener : new ReversedIterator<OnBusyListener>(new ArrayList<>(items))) {
                if (listener == null)
                    continue;

                listener.onReady(object);
            }

            for (OnBusyListener listener : once) {
                if (listener == null)
                    continue;

                listener.onReady(object);
            }

            // itemsOnce was emptied above, so onDispose reaches only the permanent listeners plus
            // any once-listeners re-added during the callbacks.
            onDispose(object);
        }

    }

    public void onState(final boolean newstate, final Object object) {
        // A call that repeats the current state does nothing; e.g. onState(true, x) twice sends
        // onBusy once. The comparison runs before any re-posting, on the caller's thread.
        if (state == newstate) {
            return;
        }

        if (useMainLooper && Thread.currentThread() != Looper.getMainLooper().getThread()) {
            ApplicationEx.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    onState(newstate, object);
                }
            });
        } else {
            state = newstate;

            if (state) {
                onBusy(object);
            } else {
                onReady(object);
            }
        }
    }

    @Override
    public void onDispose(final Object object) {
        if (useMainLooper && Thread.currentThread() != Looper.getMainLooper().getThread()) {
            ApplicationEx.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    onDispose(object);
                }
            }, 0L);
        } else {
            for (OnBusyListener listener : new ReversedIterator<OnBusyListener>(new ArrayList<>(items))) {
                if (listener == null)
                    continue;

                listener.onDispose(object);
            }

            for (OnBusyListener listener : new ReversedIterator<OnBusyListener>(new ArrayList<>(itemsOnce))) {
                if (listener == null)
                    continue;

                listener.onDispose(object);
            }
        }
    }
}
