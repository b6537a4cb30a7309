package com.pelnoro.mobileview;

import android.os.Looper;

import com.pelnoro.mobileview.objects.ApplicationEx;
import com.pelnoro.mobileview.objects.CountryCodes;
import com.pelnoro.mobileview.server.MVDownloader;
import com.pelnoro.mobileview.server.MVServerRequest;
import com.pelnoro.mobileview.server.MVServerStatusConstants;
import com.pelnoro.mobileview.server.MVSyncActions;
import com.pelnoro.mobileview.server.MVUserLogin;
import com.pelnoro.mobileview.server.MVUserSync;
import com.pelnoro.mobileview.sql.MVDatabase;
import com.pelnoro.shared.objects.SharedPreferencesEx;
import com.pelnoro.shared.objects.ToastEx;
import com.pelnoro.stubs.server.MVServerStub;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test gets a fresh replacement server on this machine, with the app's SERVER setting pointed
 * at it, and a fresh app: the app's process-wide singletons are cleared, as a new process would
 * have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
    protected MVServerStub server;
    private HttpServer otherServer;

    @Before
    public void startServer() throws Exception {
        reset(MVDatabase.class, "_instance", null);
        reset(CountryCodes.class, "instance", null);
        reset(MVSyncActions.class, "synchronizer", null);
        reset(MVDownloader.class, "prefetcher", null);
        reset(ToastEx.class, "instance", null);
        reset(ToastEx.class, "context", null);
        reset(MVUserSync.class, "isPendingHashRefresh", true);
        server = MVServerStub.start(0);
        SharedPreferencesEx.putString("SERVER", server.getUrl());
    }

    @After
    public void stopServer() {
        server.stop();
        if (otherServer != null)
            otherServer.stop(0);
    }

    /**
     * A server on this machine for a reply the replacement server never gives: it answers every
     * request with the body, declaring its length plus the missing bytes (which cut it short).
     * Returns its URL.
     */
    protected String otherServer(String body, int missingBytes) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        otherServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        otherServer.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, bytes.length + missingBytes);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.flush();
            if (missingBytes > 0)
                throw new IOException("cut short"); // the server drops the connection
            out.close();
        });
        otherServer.start();
        return "http://127.0.0.1:" + otherServer.getAddress().getPort();
    }

    /**
     * The request, answered by a server on this machine with data it can't read, ends as
     * JSON_PARSE, and database work on another thread goes ahead: no transaction was left open.
     */
    protected void assertUnreadableReplyLeavesDatabaseFree(MVServerRequest<?> request, String data) throws Exception {
        SharedPreferencesEx.putString("SERVER", otherServer("{\"status\":0,\"timestamp\":1,\"endTimestamp\":1,\"data\":" + data + "}", 0));
        request.go();
        assertEquals(MVServerStatusConstants.JSON_PARSE, await(request).status);
        FutureTask<Object> read = new FutureTask<>(() -> MVDatabase.getInstance().getCompaniesForUserID(1));
        new Thread(read).start();
        read.get(5, TimeUnit.SECONDS);
    }

    private static void reset(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper until the condition holds, while the app's worker threads go on. */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("timed out");
    }

    /** Waits until a request's onReady has run on the main thread. */
    public static <T extends MVServerRequest<?>> T await(final T request) {
        waitFor(() -> !request.isBusy && !request.isPending);
        return request;
    }

    /** Logs in as the app does after ActivityLogin, then syncs. */
    protected void loginAndSync(String email, String password) {
        MVUserLogin login = new MVUserLogin();
        login.email = email;
        login.password = password;
        login.go();
        assertEquals(MVServerStatusConstants.OK, await(login).status);
        ApplicationEx.getInstance().login(login);
        sync();
    }

    protected MVUserSync sync() {
        MVUserSync sync = new MVUserSync();
        sync.go();
        assertEquals(MVServerStatusConstants.OK, await(sync).status);
        return sync;
    }
}
