package com.pelnoro.mobileview;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnoro.mobileview.activities.ActivityIntro;
import com.pelnoro.mobileview.activities.ActivityLogin;
import com.pelnoro.mobileview.controls.UserNameEditText;

import com.pelnoro.shared.objects.SharedPreferencesEx;
import com.pelnoro.stubs.server.MVServerStub;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, with Robolectric as its host: starts the replacement server on this machine,
 * points the app's SERVER setting at it, launches the launcher activity and prints what it shows.
 * Run: mvn -B test -Dtest=RunApp (not part of the test run, its name does not end in Test).
 * With -Dlogin=... -Dpassword=... it then logs in on the intro's login screen, as a person would.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(RunApp.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        MVServerStub server = MVServerStub.start(0);
        try {
            SharedPreferencesEx.putString("SERVER", server.getUrl());
            Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
            settle();
            Activity shown = follow(activity);
            String user = System.getProperty("login"), password = System.getProperty("password");
            if (user != null && shown instanceof ActivityIntro) {
                // What a person does: Log in, type the user and password, tap Log in.
                shown.findViewById(R.id.cmdLogin).performClick();
                Intent forLogin = shadowOf(shown).getNextStartedActivityForResult().intent;
                final Activity login = Robolectric.buildActivity(ActivityLogin.class, forLogin).setup().get();
                ((UserNameEditText) login.findViewById(R.id.txtUser)).setText(user);
                ((EditText) login.findViewById(R.id.txtPassword)).setText(password);
                login.findViewById(R.id.cmdLogin).performClick();
                ServerTestBase.waitFor(login::isFinishing);
                shadowOf(shown).receiveResult(forLogin, shadowOf(login).getResultCode(), null);
                shown = follow(shown);
            }
            System.out.println("Server:   " + server.getUrl());
            System.out.println("Launched: " + activity.getClass().getName());
            System.out.println("Shows:    " + shown.getClass().getName() + "  \"" + shown.getTitle() + "\"");
            print(shown.getWindow().getDecorView(), "  ");
        } finally {
            server.stop();
        }
    }

    /** The activity that the given one started, set up, or the given one if it started none. */
    private static Activity follow(Activity activity) throws Exception {
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next == null || next.getComponent() == null) {
            return activity;
        }
        Activity started = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        settle();
        return started;
    }

    /** Gives the app's worker threads a second, running what they post to the main thread. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String text = view instanceof TextView ? "  \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
