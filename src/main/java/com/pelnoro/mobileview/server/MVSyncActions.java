/*
 * Works through the offline action queue one action at a time. synchronize() starts at most one
 * run, and only for a logged-in user. go1 runs an MVSyncAction, and that action's completion
 * listener calls go1 again until no action is pending or a network failure stops the loop. onReady
 * then keeps the network service running only when a network failure left actions queued.
 */
package com.pelnoro.mobileview.server;

import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;

import com.pelnoro.mobileview.objects.ApplicationEx;
import com.pelnoro.mobileview.services.NetworkService;
import com.pelnoro.mobileview.sql.MVDatabase;
import com.pelnoro.shared.objects.Job;
import com.pelnoro.shared.objects.OnReadyListener;

import static com.pelnoro.mobileview.server.MVServerStatusConstants.NETWORK;
import static com.pelnoro.mobileview.server.MVServerStatusConstants.OK;

public class MVSyncActions extends Job<MVSyncActions> {

    /**
     * The running job, or null. It is checked and set inside the synchronized synchronize(), and
     * cleared on the UI thread once the job is ready.
     */
    protected static MVSyncActions synchronizer;

    protected MVServerStatusConstants status;

    public static synchronized void synchronize() {
        if (synchronizer != null) {
            return;
        }

        // With no logged-in user (ID 0), no job is created.
        if (ApplicationEx.getInstance().getCurrentUserID() == 0) {
            return;
        }

        synchronizer = new MVSyncActions();
        synchronizer.OnBusyListenersOnUI.add(new OnReadyListener<MVSyncActions>() {

            @UiThread
            @Override
            public void onReady(MVSyncActions job) {
                // Clearing the reference here lets the next synchronize() call start a fresh run.
                MVSyncActions.synchronizer = null;

            }
        });
        synchronizer.go();
    }

    @Override
    public void go() {
        super.go();
    }

    @Override
    public void onReady() {
        super.onReady();

        // The network service is started only when the run stopped on NETWORK with work still
        // queued; in every other case it is stopped.
        if (status == NETWORK && MVDatabase.getInstance().getAnyPendingOfflineAction() != null) {
            NetworkService.start();
        } else {
            NetworkService.stop();
        }
    }

    @Override
    public void go1() {
        // Reset on each pass, so only a NETWORK status copied from the current action survives
        // until onReady.
        status = OK;

        if (ApplicationEx.getInstance().getCurrentUserID() == 0) {
            onReadyPending();
            return;
        }

        // An empty queue is the normal way the loop ends.
        if (MVDatabase.getInstance().getAnyPendingOfflineAction() == null) {
            onReadyPending();
            return;
        }

        // otherwise do the synchronisation
        final MVSyncAction syncAction = new MVSyncAction();
        syncAction.OnBusyListeners.add(new OnReadyListener<MVSyncAction>() {
            @WorkerThread
            @Override
            public void onReady(MVSyncAction job) {
                // if any network problems found now, we should stop
                // now and wake up 5 minutes later again
                if (syncAction.status == NETWORK) {
                    // Copying NETWORK into this job lets onReady decide to keep the network
                    // service running.
                    status = syncAction.status;
                    onReadyPending();
                    return;
                }

                // otherwise continue if any more actions are available
                go1();
            }
        });
        syncAction.go();
    }

}
