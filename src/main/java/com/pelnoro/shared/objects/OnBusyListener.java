package com.pelnoro.shared.objects;

/**
 * Told when its sender becomes busy, gets ready and is disposed.
 */
public interface OnBusyListener<T> {
    void onBusy(T sender);

    void onReady(T sender);

    void onDispose(T sender);
}
