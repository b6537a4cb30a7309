/*
 * Starts one MVFileRequest per MVFile and completes once every one of them has fired its listener,
 * passing its own executor on when one was set.
 */
package com.pelnoro.mobileview.server;

import com.pelnoro.mobileview.structure.MVFile;
import com.pelnoro.shared.objects.Job;
import com.pelnoro.shared.objects.OnReadyListener;

import java.util.Collection;

public class MVFilesRequest extends Job<MVFilesRequest> {

    public MVFilesRequest(Collection<MVFile> parents) {
        this.parents = parents;
    }

    protected Collection<MVFile> parents;
    /**
     * Counts started file requests whose listener has not fired yet; when it reaches zero, this
     * job completes.
     */
    protected int busyCounter;

    @Override
    public void go1() {
        // With nothing to fetch, the job completes at once, since no listener would ever fire.
        if( parents == null || parents.size() == 0  )
            onReadyPending();
        else
        {
            for( MVFile parent : parents )
            {
                busyCounter++;

                MVFileRequest request = new MVFileRequest(parent);
                if( executor != null )
                    request.setExecutor(executor);

                request.OnBusyListeners.add(new OnReadyListener<MVFileRequest>() {
                    public void onReady(MVFileRequest request) {
                        busyCounter--;
                        if( busyCounter == 0 )
                            onReadyPending();
                    }
                });

                request.go();
            }
        }
    }
}
