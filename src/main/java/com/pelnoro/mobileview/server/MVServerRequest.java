/*
 * Base for every server call: it builds an HTTP request, sends it through a shared connection pool
 * and cookie store, reads the body, and turns the JSON reply into a status plus subclass data. go1
 * drives the flow: check the URL, optionally sync pending offline actions first, build the request
 * with getRequest (a POST whose form fields come from onRequest), execute it, and let
 * processEntity read the body into responseText or responseFile. It then calls onResponse, which
 * stores status and timestamps and passes "data" to onData. Subclasses override onRequest, onData,
 * getUrl or getRequest, and each exit from go1 calls onReadyPending with status describing the
 * outcome.
 */
package com.pelnoro.mobileview.server;

import android.os.Build;
import android.support.annotation.WorkerThread;

import com.pelnoro.mobileview.R;
import com.pelnoro.mobileview.objects.ApplicationEx;
import com.pelnoro.mobileview.sql.MVDatabase;
import com.pelnoro.shared.objects.DebugEx;
import com.pelnoro.shared.objects.JSONObjectEx;
import com.pelnoro.shared.objects.Job;
import com.pelnoro.shared.objects.LowPriorityThreadFactory;
import com.pelnoro.shared.objects.OnReadyListener;
import com.pelnoro.shared.objects.StringEx;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONException;
import org.json.JSONObject;

public class MVServerRequest<T> extends Job<T> {

    public Date responseDate;

    /**
     * Starts as OK; go1 and processEntity overwrite it on failure, and onResponse sets it from the
     * reply.
     */
    public MVServerStatusConstants status = MVServerStatusConstants.OK;
    public long timestamp;
    public long endTimestamp;
    public boolean manual;
    /**
     * Opt-in flag read by isPendingOfflineActions; while it is false, the database is never
     * queried.
     */
    public boolean isPendingOfflineActions;

    protected int responseStatusCode;
    protected HttpResponse response;
    protected byte[] responseData = null;
    protected String responseText;
    public Date startDate;
    /**
     * File subclasses set this before go1; when it is non-null, the body is written to this file
     * instead of being parsed as JSON.
     */
    protected File responseFile;
    protected File responseTempFile;

    /**
     * One low-priority thread is shared by every request without its own executor, so those
     * requests run one at a time.
     */
    protected static Executor defaultServerExecutor = Executors.newSingleThreadExecutor(new LowPriorityThreadFactory());

    protected Executor getExecutor() {
        if (executor != null) {
            return executor;
        }

        return defaultServerExecutor;
    }

    /**
     * Rebuilt on each getRequestData call, so a re-entered go1 starts from empty fields.
     */
    protected HashMap<String, Object> params;

    private static List<NameValuePair> getNameValuePairsFromHashMap(HashMap<String, Object> params) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();

        // Pair order follows HashMap iteration, not insertion. A null value becomes an empty
        // string and any other value is turned into text by String.valueOf, so the int 49 is sent
        // as "49".
        for (String key : params.keySet()) {
            Object _value = params.get(key);
            if( _value == null )
                _value = "";

            String value = String.valueOf(_value);

            nameValuePairs.add(new BasicNameValuePair(key, value));
        }

        return nameValuePairs;
    }

    protected UrlEncodedFormEntity getRequestData()
            throws UnsupportedEncodingException {

        params = new HashMap<>();
        // MVActivationCode's override calls super first, so the common app fields are in place
        // before its own keys are added.
        onRequest(params);

        List<NameValuePair> nameValuePairs = getNameValuePairsFromHashMap(params);

        // Both the form encoding and the Content-Encoding header are set to UTF-8.
        UrlEncodedFormEntity result = new UrlEncodedFormEntity(nameValuePairs,
                HTTP.UTF_8);
        result.setContentEncoding(HTTP.UTF_8);
        return result;
    }
    protected void onRequest(HashMap<String, Object> params) {
        params.put("appOS", "android");
        params.put("appOSVersion", Build.VERSION.RELEASE);
        params.put("appVersion", ApplicationEx.getInstance().getVersion());
        // A user ID of 0 means none and is not sent; UDID and uniqueHash are likewise left out
        // when empty.
        if (ApplicationEx.getInstance().getCurrentUserID() != 0) {
            params.put("UID", ApplicationEx.getInstance().getCurrentUserID());
        }
        if (!StringUtils.isEmpty(ApplicationEx.getInstance().getUDID())) {
            params.put("UDID", ApplicationEx.getInstance().getUDID());
        }
        if (!StringUtils.isEmpty(ApplicationEx.getInstance().getUniqueHash())) {
            params.put("uniqueHash", ApplicationEx.getInstance().getUniqueHash());
        }
    }

    public static HttpContext httpContext;
    /**
     * Synchronized lazy creation gives every request one context with one cookie store, so cookies
     * set by one reply go out with later requests.
     */
    protected synchronized static HttpContext getHttpContext() {
        if( httpContext == null ) {
            CookieStore cookieStore = new BasicCookieStore();
            httpContext = new BasicHttpContext();
            httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
        }
        return httpContext;
    }

    public static BasicHttpParams getHttpParams() {
        BasicHttpParams params = new BasicHttpParams();
        // At most 4 connections per route and 10 in total; the ConnManagerParams timeout is how
        // long a request waits for a free pooled connection.
        ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRoute() {
            @Override
            public int getMaxForRoute(org.apache.http.conn.routing.HttpRoute route) {
                return 4;
            }
        });

        // Connect and read timeouts are both 45 seconds (45 * 1000 ms).
        HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_CONNECTION);
        HttpConnectionParams.setSoTimeout(params, TIMEOUT_SOCKET);
        ConnManagerParams.setMaxTotalConnections(params, 10);
        ConnManagerParams.setTimeout(params, TIMEOUT_SOCKET);
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        // Expect: 100-continue is off, so a POST body is sent without waiting for an interim
        // reply.
        HttpProtocolParams.setUseExpectContinue(params, false);

        // set follow redirect
        params.setParameter(ClientPNames.HANDLE_REDIRECTS, true);
        // Up to 5 redirects are followed, relative Location values included.
        params.setParameter(ClientPNames.REJECT_RELATIVE_REDIRECT, false);
        params.setParameter(ClientPNames.MAX_REDIRECTS, 5);

        return params;
    }

    private final static int TIMEOUT_CONNECTION = 45 * 1000;
    private final static int TIMEOUT_SOCKET = 45 * 1000;
    private static ThreadSafeClientConnManager httpConnManager;

    /**
     * One pool, created once under the class lock, serves every HttpClient; it maps http to port
     * 80 and https to port 443.
     */
    public static synchronized ThreadSafeClientConnManager getConnManager() {
        if (httpConnManager == null) {
            SchemeRegistry registeredSchemes = new SchemeRegistry();

            registeredSchemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registeredSchemes.register(new Scheme("https",
                    org.apache.http.conn.ssl.SSLSocketFactory.getSocketFactory(), 443));

            httpConnManager = new ThreadSafeClientConnManager(getHttpParams(), registeredSchemes);
        }

        return httpConnManager;
    }

    public HttpClient getHttpClient() {
        // Each call builds a new client, but all of them draw connections from the one shared pool
        // and its limits.
        return new DefaultHttpClient(getConnManager(), getHttpParams());
    }

    protected String getUrl() {
        // Joins the server host and the endpoint resource with one slash; a leading slash on the
        // endpoint is stripped, so "host" and "/api" give "host/api".
        return String.format("%s/%s", ApplicationEx.getInstance().getServerHost(),
                StringUtils.removeStart(ApplicationEx.getInstance().getString(R.string.server_endpoint), "/"));
    }

    protected HttpUriRequest getRequest() throws IOException {

        HttpPost httpPost = new HttpPost(getUrl());
        UrlEncodedFormEntity requestData = getRequestData();
        if( requestData != null )
            httpPost.setEntity(requestData);

        return httpPost;
    }

    protected boolean isPendingOfflineActions() {
        if (!isPendingOfflineActions) {
            return false;
        }

        // Query the database only when isPendingOfflineActions is enabled
        return MVDatabase.getInstance().getAnyPendingOfflineAction() != null;
    }

    protected void go1() {

        // An empty or null URL, as MVFileRequest returns for a file without a url, finishes with
        // UNKNOWN before any network work.
        if( StringUtils.isEmpty(getUrl() ))
        {
            status = MVServerStatusConstants.UNKNOWN;
            onReadyPending();
            return;
        }

        // Offline actions are synced first. When MVSyncActions finishes, the rest runs on this
        // request's executor: a NETWORK failure is copied into status and ends the request, and
        // any other outcome re-enters go1, which checks for pending actions again.
        if (isPendingOfflineActions()) {
            final MVSyncActions syncRequest = new MVSyncActions();
            syncRequest.OnBusyListeners.add(new OnReadyListener<MVSyncActions>() {
                @Override
                @WorkerThread
                public void onReady(MVSyncActions busy) {
                    getExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            if (syncRequest.status == MVServerStatusConstants.NETWORK) {
                                status = syncRequest.status;
                                onReadyPending();
                            } else {
                                go1();
                            }
                        }
                    });
                }
            });
            syncRequest.go();
            return;
        }

        // Marks when the HTTP attempt itself begins, after any sync.
        startDate = new Date();

        HttpUriRequest request;

        try {
            // Any exception while building the request ends it with UNKNOWN before the server is
            // contacted.
            request = getRequest();
        } catch (Exception e) {
            e.printStackTrace();

            status = MVServerStatusConstants.UNKNOWN;
            onReadyPending();
            return;
        }

        HttpClient httpclient = getHttpClient();

        try {
            // IO errors and IllegalArgumentException thrown here end with NETWORK; read failures
            // inside processEntity are caught there and do not reach this catch.
            response = httpclient.execute(request, getHttpContext());
            processEntity(response.getEntity());
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            status = MVServerStatusConstants.NETWORK;
            onReadyPending();
            return;
        }

        try {
            // File downloads skip JSON and report an error status as NETWORK. For other requests
            // error statuses and failed reads leave responseText null, and the resulting exception
            // is reported as JSON_PARSE, as is a number that does not parse.
            if( responseFile == null )
                onResponse(new JSONObjectEx(new JSONObject(responseText)));
            else if( getStatusCode() >= 400 )
                status = MVServerStatusConstants.NETWORK;

        } catch (JSONException | NullPointerException | NumberFormatException e) {
            e.printStackTrace();
            status = MVServerStatusConstants.JSON_PARSE;
            onReadyPending();
            return;
        }

        // Successful JSON parses and every completed file download end here; a file download keeps
        // any NETWORK status set by the length check.
        onReadyPending();
    }

    private void processEntity(HttpEntity entity) {
        // Cleared first so that a body not read as text, whether dropped, failed or written to a
        // file, leaves responseText null.
        responseText = null;

        // Error responses are drained and dropped without being read, so a 404 leaves responseText
        // null and writes no file.
        if ((response.getStatusLine().getStatusCode() >= 400) && entity != null) {
            try {
                entity.consumeContent();
            } catch (IOException e) {
                e.printStackTrace();
            }
            entity = null;

        }

        if( entity != null) {

            InputStream is = null;

            try {

                if (responseFile != null) {
                    // The body first goes to a temp file with prefix "pmv" in the default temp
                    // directory, so a partial or rejected download never appears at responseFile.
                    responseTempFile = File.createTempFile("pmv", null);
                }

                Header contentEncoding = response
                        .getFirstHeader("Content-Encoding");

                is = entity.getContent();

                // The body is decompressed when the Content-Encoding header contains "gzip" in any
                // letter case.
                if (contentEncoding != null
                        && contentEncoding.getValue().toLowerCase().contains("gzip")) {
                    is = new GZIPInputStream(is);
                }

                int readLength;
                int bufferSize = 1024 * 32;
                byte[] buffer = new byte[bufferSize];

                if (responseTempFile != null) {
                    FileOutputStream fos = new FileOutputStream(responseTempFile);
                    BufferedOutputStream bos = new BufferedOutputStream(fos);

                    try {
                        while ((readLength = is.read(buffer, 0, bufferSize)) != -1) {
                            bos.write(buffer, 0, readLength);
                        }

                        bos.flush();
                    } finally {
                        bos.close();
                        fos.close();
                    }

                    // Only a 200 reply is length-checked. With a header length of 1000 and 998
                    // bytes written, the temp file is deleted and status becomes NETWORK; a length
                    // of 0 or no header skips the check.
                    if (getStatusCode() == HttpStatus.SC_OK) {
                        long contentLength = getContentLength();

                        if (contentLength > 0
                                && responseTempFile.length() != contentLength) {
                            // Invalid download
                            responseTempFile.delete();
                            status = MVServerStatusConstants.NETWORK;
                        }
                    }

                    // A deleted or empty temp file has length 0 and is not moved, so responseFile
                    // stays missing.
                    if (responseTempFile.length() > 0) {
                        // renameTo can fail, for example when the target folder is missing or on
                        // another filesystem; the fallback creates the folder and copies the file.
                        if (!responseTempFile.renameTo(responseFile)) {
                            responseFile.getParentFile().mkdirs();
                            FileUtils.copyFile(responseTempFile, responseFile);
                        }
                    }

                    // After a successful rename the temp path no longer exists and delete just
                    // returns false; after a copy, it removes the leftover temp file.
                    responseTempFile.delete();

                } else {
                    ByteArrayBuffer buffer0 = new ByteArrayBuffer(
                            bufferSize);

                    while ((readLength = is.read(buffer, 0, bufferSize)) > -1) {
                        buffer0.append(buffer, 0, readLength);
                    }

                    // Bodies not bound for a file are kept as raw bytes in responseData and
                    // decoded as UTF-8 into responseText for JSON parsing.
                    responseData = buffer0.toByteArray();

                    responseText = new String(responseData, "UTF-8");
                }

            } catch (Exception e) {
                // Any read failure removes the temp file, clears the response fields and sets
                // status to NETWORK; a JSON request then reports JSON_PARSE.
                try {
                    if (responseTempFile != null)
                        responseTempFile.delete();
                } catch (Exception se) {
                }

                e.printStackTrace();

                responseStatusCode = 0;
                responseText = null;
                responseData = null;
                status = MVServerStatusConstants.NETWORK;

            }
        } else if (entity != null) {
            try {
                InputStream resp = entity.getContent();
                while (resp.read() != -1) {
                    // consume until the end of the stream
                }
                resp.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Consuming the entity closes its stream so the connection can return to the shared pool.
        if (entity != null) {
            try {
                entity.consumeContent();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    protected void onResponse(JSONObjectEx response) throws JSONException {
        responseDate = new Date();
        if( response == null ) {
            status = MVServerStatusConstants.NETWORK;
            onReadyPending();
            return;
        }

        DebugEx.start();

        // MVServerStatusConstants.get maps the reply's integer "status"; subclasses such as
        // MVActivationCode check it in onData before reading anything.
        status = MVServerStatusConstants.get(response.getInt("status"));

        timestamp = response.getLong("timestamp");
        endTimestamp = response.getLong("endTimestamp");

        // onData receives the reply's "data" object after status and both timestamps are stored;
        // the empty base onData means plain requests need no override.
        onData(response.getJSONObject("data"));

        DebugEx.end("Parsed server response");
    }

    protected void onData(JSONObjectEx data) throws JSONException {

    }

    public long getContentLength() {
        // X-Content-Length takes precedence over Content-Length, and 0 means unknown and disables
        // the size check. A non-numeric header throws NumberFormatException, which inside
        // processEntity ends as NETWORK.
        if( response.getFirstHeader("X-Content-Length") != null )
            return Long.parseLong(response.getFirstHeader("X-Content-Length").getValue());
        else if( response.getFirstHeader("Content-Length") != null )
            return Long.parseLong(response.getFirstHeader("Content-Length").getValue());
        else
            return 0;
    }

    private int getStatusCode() {
        // 0 stands for no response or no status line; it never equals 200 and never counts as 400
        // or above.
        if( response == null )
            return 0;

        StatusLine statusLine = response.getStatusLine();
        if( statusLine == null )
            return 0;

        return statusLine.getStatusCode();
    }

    /**
     * Hashes the JSON with "timestamp" and "endTimestamp" removed, so two payloads that differ
     * only in those fields give the same MD5; if copying the JSON fails, str keeps its initial
     * value.
     */
    public String getNormalizedMD5( JSONObjectEx data ) {
        String str = "";
        try
        {
            JSONObject obj = new JSONObject(data.toString());
            obj.remove("timestamp");
            obj.remove("endTimestamp");

            str = obj.toString();
        }
        catch (Exception e)
        {
        }

        return StringEx.getMD5(str);
    }
}
