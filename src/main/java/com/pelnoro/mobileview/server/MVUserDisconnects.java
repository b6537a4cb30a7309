/*
 * Disconnects several companies by starting one MVUserDisconnect per ID without waiting between
 * them, and finishes when the last one reports back.
 */
package com.pelnoro.mobileview.server;

import com.pelnoro.shared.objects.OnReadyListener;

import java.util.ArrayList;

import static com.pelnoro.mobileview.server.MVServerStatusConstants.OK;

public class MVUserDisconnects extends MVServerRequest<MVUserDisconnects> {
    public ArrayList<Long> companyIDs;

    /**
     * The number of disconnects that have not yet reported back.
     */
    protected int pendingCounter;

    @Override
    protected void go1() {
        // A null or empty list finishes at once, without any request.
        if (companyIDs == null || companyIDs.size() == 0) {
            onReadyPending();
            return;
        }

        // The counter is set before any request starts, so an early completion cannot bring it to
        // 0 too soon.
        pendingCounter = companyIDs.size();

        for (Long companyID : companyIDs) {
            // disconnect each company separately, finish when all are done
            MVUserDisconnect disconnect = new MVUserDisconnect();
            disconnect.OnBusyListeners.add(new OnReadyListener<MVUserDisconnect>() {
                @Override
                public void onReady(MVUserDisconnect job) {
                    if (job.status != OK) {
                        // Any non-OK result replaces this job's status, so one failing company
                        // makes the whole job report that failure.
                        status = job.status;
                    }

                    pendingCounter--;

                    if (pendingCounter == 0) {
                        onReadyPending();
                    }
                }
            });
            disconnect.companyID = companyID;
            disconnect.go();
        }
    }
}
