/*
 * Forms the base of one-shot background jobs: go runs the subclass's go1 once on an executor, and
 * the finish path reports back on the UI thread. The pending flag makes any later go call a no-op.
 * Busy-state changes are sent to two listener groups. A subclass's worker code is expected to end
 * by calling onReadyPending, which keeps a minimum visible duration and then calls onReady on the
 * UI thread to clear the busy state.
 */
package com.pelnoro.shared.objects;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.support.annotation.AnyThread;
import android.support.annotation.MainThread;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;

import java.util.Date;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public abstract class Job<T> {
    protected static Executor defaultExecutor = null;
    protected static Executor networkExecutor = null;

    static {
        // Each shared executor has one low-priority thread, so jobs on the same executor run one
        // after another.
        defaultExecutor = Executors.newSingleThreadExecutor(new LowPriorityThreadFactory());
        networkExecutor = Executors.newSingleThreadExecutor(new LowPriorityThreadFactory());
    }

    /**
     * Running time summed over the intervals tracked by setIsRunning, in milliseconds.
     */
    public long duration = 0;
    public boolean isBusy = false;
    public boolean isPending = true;
    public Date started = new Date();
    public boolean isRunning = false;
    public boolean isAborted = false;
    public boolean isSuccess = false;

    /**
     * When null, jobs use the shared defaultExecutor.
     */
    protected Executor executor = null;
    protected long minimumDuration = 0;

    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

    public void setMinimumDuration(int milliseconds) {
        minimumDuration = milliseconds;
    }

    public static Resources getResources() {
        return ApplicationEx.getInstance().getResources();
    }

    protected Executor getExecutor() {
        if (executor != null) {
            return executor;
        }
        return defaultExecutor;
    }

    public void abort() {
        // Only sets the flag; onReady reads it to force isSuccess to false.
        isAborted = true;
    }

    public void execute() {
        go();
    }

    public OnBusyListeners<T> OnBusyListeners = new OnBusyListeners<T>(false);
    public OnBusyListeners<T> OnBusyListenersOnUI = new OnBusyListeners<T>(true);

    @WorkerThread
    public void goPending() {
        // Posts go to the UI thread so the busy listeners fire there.
        ApplicationEx.runOnUIThread(new Runnable() {
            @Override
            @UiThread
            public void run() {
                go();
            }
        });
    }

    @SuppressLint("WrongThread")
    @AnyThread
    public void go() {
        // The check and the clearing of isPending happen under one lock, so two racing calls start
        // the job only once.
        synchronized (this) {
            if (!isPending) {
                return;
            }
            isPending = false;
        }

        started = new Date();
        // Listeners hear about the busy state before go1 is queued.
        setIsBusy(true);

        if (getExecutor() != null) {
            getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    go1();
                }
            });
        } else {
            // With no executor, go1 runs on the calling thread.
            go1();
        }
    }

    @WorkerThread
    protected abstract void go1();

    protected void setIsBusy(boolean value) {
        // Repeated setting of the same value sends no duplicate busy or ready events.
        if (isBusy == value) {
            return;
        }

        isBusy = value;
        if (isBusy) {
            OnBusyListeners.onBusy(this);
            OnBusyListenersOnUI.onBusy(this);
        } else {
            OnBusyListeners.onReady(this);
            OnBusyListenersOnUI.onReady(this);
        }
    }

    protected void setIsRunning(boolean value) {
        if (isRunning == value) {
            return;
        }

        isRunning = value;
        if (isRunning) {
            started = new Date();
        } else {
            // Adds the elapsed time since the last running start, so several run intervals sum
            // together.
            duration += new Date().getTime() - started.getTime();
        }
    }

    public long getDuration() {
        return duration;
    }

    public long getDurationSinceStart() {
        return new Date().getTime() - started.getTime();
    }

    @MainThread
    protected void onReady() {
        if (isAborted) {
            // Set before the ready event so listeners already see the final isSuccess.
            isSuccess = false;
        }
        setIsBusy(false);
    }

    @WorkerThread
    protected void onReadyPending() {
        // wait until the minimum duration since start has passed
        long duration = Math.min(minimumDuration, Math.max(0, minimumDuration - getDurationSinceStart()));
        if (duration > 0) {
            try {
                Thread.sleep(duration);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        ApplicationEx.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                onReady();
            }
        });
    }
}
