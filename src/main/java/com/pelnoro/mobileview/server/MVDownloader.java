/*
 * Collects the files the current user still needs and downloads them in the background.
 * getRequestFiles gathers candidates from the database according to the flags. go1 hands them to
 * one MVFilesRequest that runs on a shared lowest-priority thread; when that request reports on
 * the UI thread, this job completes through onReady. prefetch is a static shortcut that starts one
 * fonts-and-thumbnails pass.
 */
package com.pelnoro.mobileview.server;

import android.support.annotation.UiThread;

import com.google.common.collect.Collections2;
import com.pelnoro.mobileview.objects.ApplicationEx;
import com.pelnoro.mobileview.objects.MVItemBase;
import com.pelnoro.mobileview.sql.MVDatabase;
import com.pelnoro.mobileview.structure.MVFile;
import com.pelnoro.mobileview.structure.MVItem;
import com.pelnoro.shared.objects.Job;
import com.pelnoro.shared.objects.LowPriorityThreadFactory;
import com.pelnoro.shared.objects.OnReadyListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class MVDownloader extends Job<MVDownloader> {

    public enum Flags {
        FONTS,
        OBJECTS,
        THUMBNAILS,
        ADDITIONAL_FILES
    }
    /**
     * Defaults to every kind, but both constructors replace it.
     */
    protected EnumSet<Flags> flags = EnumSet.allOf(Flags.class);

    public MVDownloader(EnumSet<Flags> flags) {
        this.flags = flags;
    }

    /**
     * Set once and never cleared in this class, so prefetch starts at most one pass per process.
     */
    private static MVDownloader prefetcher;

    public static void prefetch()
    {
        if( prefetcher == null )
        {
            prefetcher = new MVDownloader(EnumSet.of(Flags.FONTS, Flags.THUMBNAILS));
            // The pass is posted to the UI thread with a delay argument of 5000 instead of
            // starting inline.
            ApplicationEx.runOnUIThread(new Runnable() {
                public void run() {
                    prefetcher.go();
                }
            }, 5000);
        }
    }

    protected static Executor defaultDownloadExecutor;

    @Override
    protected Executor getExecutor() {
        // One single-thread executor is shared by every downloader. Its first task drops the
        // thread to the lowest priority, and because the single thread runs tasks in order, that
        // happens before any download.
        if( defaultDownloadExecutor == null )
        {
            defaultDownloadExecutor = Executors.newSingleThreadExecutor(new LowPriorityThreadFactory());
            defaultDownloadExecutor.execute(
                    new Runnable() {
                        public void run() {
                            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
                        }
                    }
            );
        }

        return defaultDownloadExecutor;
    }

    public MVDownloader() {
        this(EnumSet.allOf(Flags.class));
    }

    // Methods

    private List<MVFile> getRequestFiles() {

        List<MVItem> items = null;
        // The linked set drops duplicates but keeps insertion order, so thumbnails come first,
        // then fonts, object files and additional files.
        Set<MVFile> files = new LinkedHashSet<>();

        // Items are read once and reused for both thumbnails and object files.
        if( flags.contains(Flags.OBJECTS) || flags.contains(Flags.THUMBNAILS) ) {
            items = MVDatabase.getInstance().getItemsForUserID(ApplicationEx.getInstance().getCurrentUserID());
        }

        if( flags.contains(Flags.THUMBNAILS) && items != null )
        {
            for(MVItem item : items)
            {
                files.add(item.getThumbnail());
            }
        }

        if( flags.contains(Flags.FONTS) )
        {
            files.addAll(MVDatabase.getInstance().getAdditionalFonts());
        }

        if( flags.contains(Flags.OBJECTS) && items != null )
        {
            for(MVItem item : items)
            {
                MVItemBase itemObj = MVItemBase.getObjectForItem(item);
                if( itemObj != null )
                {
                    Collection<MVFile> objectFiles = itemObj.getRequestFiles();
                    if( objectFiles != null )
                        files.addAll(objectFiles);
                }
            }
        }

        if( flags.contains(Flags.ADDITIONAL_FILES) )
        {
            files.addAll(MVDatabase.getInstance().getAdditionalFiles());
        }

        // A null thumbnail or other null entry would have been added as an element; it is dropped
        // here.
        files.remove(null);

        // Only files accepted by MVFile.filterByPending are kept, and copying the filtered view
        // into a list fixes the selection at this moment.
        return new ArrayList<>(Collections2.filter(files, MVFile.filterByPending));

    }

    @Override
    public void go1() {

        MVFilesRequest request = new MVFilesRequest(getRequestFiles());
        // MVFilesRequest passes this executor on to each MVFileRequest, so every file is fetched
        // on the downloader's thread instead of the per-kind file executors.
        request.setExecutor(getExecutor());

        request.OnBusyListenersOnUI.add(new OnReadyListener<MVFilesRequest>() {
            @UiThread
            public void onReady(MVFilesRequest request) {
                MVDownloader.this.onReady();
            }
        });

        request.go();
    }
}
