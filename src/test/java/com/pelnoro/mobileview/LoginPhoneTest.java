/*
 * Tests of the login screen driven through its user and password fields. The user field shows its
 * country-code label only for input that looks like a phone number. A wrong password, a malformed
 * name or an unreachable server each bring up a dialog and leave the screen open with the button
 * still visible. The button is enabled only while both fields hold text.
 */
package com.pelnoro.mobileview;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.pelnoro.mobileview.activities.ActivityLogin;
import com.pelnoro.mobileview.controls.UserNameEditText;
import com.pelnoro.mobileview.objects.ApplicationEx;
import com.pelnoro.shared.objects.StringEx;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** ActivityLogin beyond the email login of LoginTest: phone numbers, refusals and the button state. */
public class LoginPhoneTest extends AccountTestBase {
    /**
     * The activity and its three views are set by open(), which every test except the last calls
     * first, so each test works on a fresh screen.
     */
    private ActivityLogin activity;
    private UserNameEditText user;
    private EditText password;
    private Button login;

    private void open() {
        activity = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        user = activity.findViewById(R.id.txtUser);
        password = activity.findViewById(R.id.txtPassword);
        login = activity.findViewById(R.id.cmdLogin);
    }

    @Test
    public void loginWithPhoneNumberAndCountryCode() {
        open();
        user.setText("anna@example.com");
        // Text with an @ is an email address, so the country-code label stays hidden.
        assertEquals(View.GONE, user.lblCountryCode.getVisibility());
        user.setText("701234567");
        // Digits alone are a phone number, so the label appears and a country must be picked
        // before login.
        assertEquals(View.VISIBLE, user.lblCountryCode.getVisibility());
        pickCountry(user, "SE");
        password.setText("anna1234");
        login.performClick();
        // The screen finishes only after the login reply, so the test polls rather than asserting
        // at once.
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The phone number and country lead to user 1, the same account the email login reaches.
        assertEquals(1, ApplicationEx.getInstance().getCurrentUserID());
    }

    @Test
    public void aWrongPasswordIsRefusedWithADialog() {
        open();
        user.setText("anna@example.com");
        password.setText("anna4321");
        assertMessage(activity, R.string.LoginInvalidPassword, dialogAfter(login::performClick));
        assertEquals(View.VISIBLE, login.getVisibility());
        assertFalse(activity.isFinishing());
        // Zero means no user is logged in, as after a logout.
        assertEquals(0, ApplicationEx.getInstance().getCurrentUserID());
    }

    @Test
    public void anEmptyFieldKeepsTheButtonOff() {
        open();
        // Both fields start empty, so the button starts disabled.
        assertFalse(login.isEnabled());
        user.setText("anna@example.com");
        assertFalse(login.isEnabled());
        password.setText("anna1234");
        assertTrue(login.isEnabled());
        // Clearing either field disables the button again.
        user.setText("");
        assertFalse(login.isEnabled());
    }

    @Test
    public void malformedUserNamesAreRefusedAndAQuoteStandsForTheAt() {
        open();
        password.setText("bo123456");
        // "bo@" contains an @ and is judged as an email, which fails; "bo" has none and is judged
        // as a phone number, which fails too.
        user.setText("bo@");
        assertMessage(activity, R.string.EntryFormatInvalidEmail, dialogAfter(login::performClick));
        user.setText("bo");
        assertMessage(activity, R.string.EntryFormatInvalidPhone, dialogAfter(login::performClick));
        assertEquals(View.VISIBLE, login.getVisibility());

        // The quote is taken as an @, so this logs in as user 2, whose password was entered above.
        user.setText("bo\"example.com");
        login.performClick();
        waitFor(activity::isFinishing);
        assertEquals(2, ApplicationEx.getInstance().getCurrentUserID());
    }

    @Test
    public void aServerThatIsDownGivesTheNoInternetDialog() {
        open();
        // With the server stopped, the login request cannot connect, which shows as the
        // no-internet message rather than a login refusal.
        server.stop();
        user.setText("anna@example.com");
        password.setText("anna1234");
        assertMessage(activity, R.string.AlertErrorNoInternet, dialogAfter(login::performClick));
        assertEquals(View.VISIBLE, login.getVisibility());
        assertFalse(activity.isFinishing());
    }

    /** The dialling codes get their prefix through StringEx.addPrefix, also one shorter than the prefix. */
    @Test
    public void aCodeShorterThanThePrefixStillGetsIt() {
        // Worked example: the code "1" with the prefix "00" becomes "001".
        assertEquals("001", StringEx.addPrefix("1", "00"));
    }
}
