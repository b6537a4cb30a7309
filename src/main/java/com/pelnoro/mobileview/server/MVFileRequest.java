/*
 * Downloads one MVFile over HTTP GET into the file that the MVFile names. Setting responseFile
 * before the base go1 runs makes the base class stream the body into that file instead of parsing
 * JSON. Files already on disk finish without any network call. Unless an executor was set on the
 * request, thumbnails and other files get separate lazily created single-thread executors.
 */
package com.pelnoro.mobileview.server;

import com.pelnoro.mobileview.objects.ApplicationEx;
import com.pelnoro.mobileview.structure.MVFile;
import com.pelnoro.shared.objects.LowPriorityThreadFactory;
import com.pelnoro.shared.objects.StringEx;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class MVFileRequest extends MVServerRequest<MVFileRequest> {

    public MVFile parent;

    public MVFileRequest(MVFile parent) {
        this.parent = parent;
    }

    public static Executor defaultFileServerExecutor;
    public static Executor thumbFileServerExecutor;

    /**
     * An explicitly set executor wins. Otherwise thumbnails use their own queue so they never wait
     * behind other files, and the first task on each queue lowers its thread to the lowest
     * priority.
     */
    public Executor getExecutor() {
        if (executor != null) {
            return executor;
        }

        if( parent.kind == MVFile.MVFileKindConstants.THUMBNAIL)
        {
            if (thumbFileServerExecutor == null) {
                thumbFileServerExecutor = Executors.newSingleThreadExecutor(new LowPriorityThreadFactory());

                thumbFileServerExecutor.execute(
                        new Runnable() {
                            public void run() {
                                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
                            }
                        }
                );
            }

            return thumbFileServerExecutor;

        } else {
            if (defaultFileServerExecutor == null) {
                defaultFileServerExecutor = Executors.newSingleThreadExecutor(new LowPriorityThreadFactory());

                defaultFileServerExecutor.execute(
                        new Runnable() {
                            public void run() {
                                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
                            }
                        }
                );
            }

            return defaultFileServerExecutor;
        }

    }

    @Override
    protected HttpUriRequest getRequest() throws UnsupportedEncodingException {
        // Unlike the base POST, no form fields are sent; parameters travel only in the URL.
        return new HttpGet(getUrl());
    }

    @Override
    protected String getUrl() {
        // An empty url gives null, which the base go1 turns into status UNKNOWN. When
        // appendUniqueHash is set, the app's uniqueHash is added as a "uniqueHash" query
        // parameter.
        return StringUtils.isEmpty(parent.url) ? null : parent.appendUniqueHash ? StringEx.getUrlWithParam(parent.url, "uniqueHash", ApplicationEx.getInstance().getUniqueHash()) : parent.url;
    }

    @Override
    public void go1() {
        // A null file, or one that already exists, ends the request through onReadyPending with
        // status still OK.
        responseFile = parent.getFile();
        if( responseFile != null && !responseFile.exists() )
        {
            // These two company font files are skipped and never downloaded
            if(responseFile.getAbsolutePath().equals("/storage/emulated/0/Android/data/com.pelnoro.mobileview/cache/v1/companyFont_24"))
            {
                onReadyPending();
            }
            else if (responseFile.getAbsolutePath().equals("/storage/emulated/0/Android/data/com.pelnoro.mobileview/cache/v1/companyFont_23"))
            {
                onReadyPending();
            }
            else
            {
                super.go1();
            }
        } else {
            onReadyPending();
        }
    }
}
