/*
 * Logs the current user out on the server and wipes the local session. execute() runs the request
 * from an activity; when it completes, that activity is closed and the intro screen is opened. go1
 * skips the server call when no user is logged in. onReady clears notifications, cached sync
 * files, the stored IDs and the database before listeners are notified.
 */
package com.pelnoro.mobileview.server;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.pelnoro.mobileview.activities.ActivityIntro;
import com.pelnoro.mobileview.objects.ApplicationEx;
import com.pelnoro.mobileview.sql.MVDatabase;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.OnReadyListener;

import java.util.HashMap;

public class MVUserLogout extends MVServerRequest<MVUserLogout> {

    @Override
    protected void onRequest(HashMap<String, Object> params) {
        super.onRequest(params);

        params.put("module", "userLogout");
    }

    public static void execute(final Activity context) {
        MVUserLogout logout = new MVUserLogout();
        logout.OnBusyListenersOnUI.add(new OnReadyListener<MVUserLogout>() {
            @Override
            public void onReady(MVUserLogout job) {
                context.finish();

                Intent intent = new Intent(context, ActivityIntro.class);
                // With this flag, if the intro activity is already in the task, the activities
                // above it are removed.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            }
        });
        logout.go();
    }

    @Override
    protected void go1() {
        // With no logged-in user the job finishes without a server call.
        if (ApplicationEx.getInstance().getCurrentUserID() == 0) {
            onReadyPending();
            return;
        }

        super.go1();
    }

    @Override
    protected void onReady() {
        // clear the HTTP context
        httpContext = null;

        // clear all notifications
        NotificationManager nm = (NotificationManager) ApplicationEx.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancelAll();
        }

        // Clear all temporarily stored sync files
        try {
            // Errors are swallowed, so a missing or undeletable cache folder does not stop the
            // logout.
            FileEx.deleteDirectory(ApplicationEx.getInstance().getFile("/cache/sync"));
        } catch (Exception e) {
            // ignore exception
        }

        // clear default app settings
        ApplicationEx.getInstance().setCurrentCompanyID(0L);
        // Setting the user ID to 0 is what synchronize() and go1 elsewhere read as "no logged-in
        // user".
        ApplicationEx.getInstance().setCurrentUserID(0L);

        // clear all user data
        MVDatabase.getInstance().clear();

        // The cleanup runs before super.onReady, so listeners such as the one in execute() already
        // see a logged-out state.
        super.onReady();
    }

}
