package com.pelnoro.shared.objects;

/**
 * An OnBusyListener that only cares for onReady.
 */
public abstract class OnReadyListener<T> implements OnBusyListener<T> {
    @Override
    public void onBusy(T sender) {
    }

    @Override
    public abstract void onReady(T sender);

    @Override
    public void onDispose(T sender) {
    }
}
