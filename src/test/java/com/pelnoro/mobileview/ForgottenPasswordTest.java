/*
 * Runs ActivityForgottenPassword under Robolectric against the server from AccountTestBase. Each
 * test calls open() to build a fresh activity and grab its user field and reset button, types a
 * user, taps reset, and checks the resulting dialog with dialogAfter and assertMessage. Between
 * them the tests cover an email, a phone number with its country, a repeated request, an unknown
 * user, a stopped server, an empty field and malformed input.
 */
package com.pelnoro.mobileview;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import com.pelnoro.mobileview.activities.ActivityForgottenPassword;
import com.pelnoro.mobileview.activities.ActivityLogin;
import com.pelnoro.mobileview.controls.UserNameEditText;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** ActivityForgottenPassword and MVUserForgottenPasswordAction: a new password by email or by text message. */
public class ForgottenPasswordTest extends AccountTestBase {
    /**
     * These three are set by open(); calling it again replaces all of them with the new activity's
     * views.
     */
    private ActivityForgottenPassword activity;
    private UserNameEditText user;
    private Button reset;

    private void open() {
        activity = Robolectric.buildActivity(ActivityForgottenPassword.class).setup().get();
        user = activity.findViewById(R.id.txtUser);
        reset = activity.findViewById(R.id.cmdReset);
    }

    @Test
    public void forgottenPasswordFromTheLoginScreenIsSentByEmail() {
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        login.findViewById(R.id.lblForgottenPassword).performClick();
        // The link on the login screen only records the started intent, so the test builds the
        // activity itself afterwards.
        assertEquals(ActivityForgottenPassword.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        open();
        user.setText("anna@example.com");
        AlertDialog sent = dialogAfter(reset::performClick);
        assertEquals(activity.getString(R.string.ForgottenPasswordSuccessTitle), String.valueOf(shadowOf(sent).getTitle()));
        assertMessage(activity, R.string.ForgottenPasswordSuccessEmailBody, sent);
        assertFalse(activity.isFinishing());
        // Only dismissing the success dialog finishes the activity, and it does so with RESULT_OK.
        sent.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void aPhoneNumberGetsItByTextMessageAndASecondAskSoonAfterIsRefused() {
        open();
        user.setText("2025550123");
        // With a country picked, the digits are taken as a phone number, and the new password goes
        // out by text message.
        pickCountry(user, "US");
        assertMessage(activity, R.string.ForgottenPasswordSuccessSmsBody, dialogAfter(reset::performClick));

        // A fresh screen asks again for the same number soon after; the server refuses, and the
        // screen stays open with its button visible.
        open();
        user.setText("2025550123");
        pickCountry(user, "US");
        assertMessage(activity, R.string.ForgottenPasswordErrorAlreadyExists, dialogAfter(reset::performClick));
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, reset.getVisibility());
    }

    @Test
    public void anUnknownUserOrAServerThatIsDownKeepsTheScreenOpen() {
        open();
        user.setText("nobody@example.com");
        assertMessage(activity, R.string.ForgottenPasswordErrorUnknown, dialogAfter(reset::performClick));
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, reset.getVisibility());

        // With the server stopped, the request fails and the dialog's title is the no-internet
        // error.
        server.stop();
        user.setText("anna@example.com");
        AlertDialog down = dialogAfter(reset::performClick);
        assertEquals(activity.getString(R.string.AlertErrorNoInternet), String.valueOf(shadowOf(down).getTitle()));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void anEmptyFieldKeepsTheButtonOffAndAMalformedNumberIsRefused() {
        open();
        assertFalse(reset.isEnabled());
        // Any text turns the button on, but "anna" is neither an email nor a valid number, so it
        // is refused as an invalid phone.
        user.setText("anna");
        assertTrue(reset.isEnabled());
        assertMessage(activity, R.string.EntryFormatInvalidPhone, dialogAfter(reset::performClick));
        assertEquals(View.VISIBLE, reset.getVisibility());
    }
}
