/*
 * Job that, on a worker thread, deletes the directories ApplicationEx resolves for "/tmp/" and
 * "/", then signals readiness.
 */
package com.pelnoro.mobileview.objects;

import android.support.annotation.WorkerThread;

import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.Job;

public class MVCacheClear extends Job
{
  
  @Override
  @WorkerThread
  public void go1()
  {
  
    
    try
    {
      FileEx.deleteDirectory(ApplicationEx.getInstance().getFile("/tmp/"));
      FileEx.deleteDirectory(ApplicationEx.getInstance().getFile("/"));
  
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    
    // Runs even if a deletion throws, so anything waiting on this job is still notified.
    onReadyPending();
  }
}
