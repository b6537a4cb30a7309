/*
 * Walks the start screen's activation pager against the server: page 0 takes a code, page 1 an
 * email or phone number, page 2 a password and its repeat, and page 3 confirms. The
 * AccountTestBase helpers find a page by a view only it holds, press its action with next given
 * the index the pager should reach, and catch the dialog a click raises. The tests cover a new
 * email user and a new phone user, refused input, a stopped server, and an existing account that
 * is offered a password reset.
 */
package com.pelnoro.mobileview;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import com.pelnoro.mobileview.activities.ActivityStart;
import com.pelnoro.mobileview.cells.StartActivateView;
import com.pelnoro.mobileview.objects.ApplicationEx;
import com.pelnoro.mobileview.server.MVServerStatusConstants;
import com.pelnoro.mobileview.server.MVUserLogin;
import com.pelnoro.mobileview.sql.MVDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** ActivityStart: activation code, email or phone, password, done. */
public class RegistrationTest extends AccountTestBase {

    private ActivityStart start() {
        // A fresh start screen, shown on page 0.
        return Robolectric.buildActivity(ActivityStart.class).setup().get();
    }

    /** Fills in the code and goes on to the user page. */
    private StartActivateView codePage(ActivityStart activity, String code) {
        // The code page is found by its code field, a view only it holds.
        page(activity, R.id.txtCode).txtCode.setText(code);
        // Moves on to page 1, where the user is entered.
        next(page(activity, R.id.txtCode), activity, 1);
        return page(activity, R.id.txtUser);
    }

    @Test
    public void registrationWithCodeEmailAndPasswordEndsLoggedInAndSynced() {
        ActivityStart activity = start();
        // This code belongs to Northwind Media, the name the done page shows.
        StartActivateView user = codePage(activity, "1111-2222");
        user.txtUser.setText("eva@example.com");
        next(user, activity, 2);
        StartActivateView password = page(activity, R.id.txtPassword);
        password.txtPassword.setText("eva12345");
        password.txtPasswordRepeat.setText("eva12345");
        next(password, activity, 3);

        StartActivateView done = page(activity, R.id.lblTitle);
        assertEquals(activity.getString(R.string.Activate4Text1, "Northwind Media"), String.valueOf(done.lblText.getText()));
        long userID = ApplicationEx.getInstance().getCurrentUserID();
        // The new account becomes user 4 on the server.
        assertEquals(4, userID);
        assertEquals(1, MVDatabase.getInstance().getCompaniesForUserID(userID).size());
        // Registration ends with a sync, so company 1's items are already stored.
        assertFalse(MVDatabase.getInstance().getItemsForCompanyID(1).isEmpty());
        done.cmdAction.performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void codePageRefusesAMissingOrUnknownCodeAndAServerThatIsDown() {
        ActivityStart activity = start();
        StartActivateView code = page(activity, R.id.txtCode);
        // An empty code gives the missing-code message, and an unknown one gives the invalid-code
        // message.
        assertMessage(activity, R.string.EntryMissingCode, dialogAfter(code.cmdAction::performClick));

        code.txtCode.setText("9999-0000");
        assertMessage(activity, R.string.EntryInvalidCode, dialogAfter(code.cmdAction::performClick));
        // A refused code keeps the pager on page 0, with the action button visible for another
        // try.
        assertEquals(0, pager(activity).getCurrentItem());
        assertEquals(View.VISIBLE, code.cmdAction.getVisibility());

        // With the server stopped, a known code gives the no-internet message instead.
        server.stop();
        code.txtCode.setText("1111-2222");
        assertMessage(activity, R.string.AlertErrorNoInternet, dialogAfter(code.cmdAction::performClick));
        assertEquals(0, pager(activity).getCurrentItem());
    }

    @Test
    public void anEmailInvitationRefusesOtherEmailsAndBackReturnsToTheCode() {
        ActivityStart activity = start();
        StartActivateView user = codePage(activity, "3333-4444");
        // The user field's hint tells an email invitation apart from a phone one.
        assertEquals(activity.getString(R.string.Activate2Hint1), String.valueOf(user.txtUser.txtName.getHint()));

        user.txtUser.setText("bo@example.com");
        // This invitation's address differs from the one entered, so the address is refused and
        // the pager stays on page 1.
        assertMessage(activity, R.string.EntryInvalidEmail, dialogAfter(user.cmdAction::performClick));
        assertEquals(1, pager(activity).getCurrentItem());

        // Back on page 1 returns to the code page and does not close the screen.
        activity.onBackPressed();
        assertEquals(0, pager(activity).getCurrentItem());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aPhoneInvitationRegistersItsNumberOnceThePasswordsMatch() {
        ActivityStart activity = start();
        StartActivateView user = codePage(activity, "5555-6666");
        assertEquals(activity.getString(R.string.Activate2Hint2), String.valueOf(user.txtUser.txtName.getHint()));
        user.txtUser.setText("701234567");
        // A numeric entry shows the country code label, and a country is then picked for the
        // number.
        assertEquals(View.VISIBLE, user.txtUser.lblCountryCode.getVisibility());
        pickCountry(user.txtUser, "SE");
        // This number is refused; the one entered next goes on to the password page.
        assertMessage(activity, R.string.EntryInvalidPhone, dialogAfter(user.cmdAction::performClick));

        user.txtUser.setText("709876543");
        next(user, activity, 2);
        StartActivateView password = page(activity, R.id.txtPassword);
        password.txtPassword.setText("erik1234");
        password.txtPasswordRepeat.setText("erik4321");
        // Mismatched passwords raise a toast rather than a dialog, and the pager stays on page 2.
        password.cmdAction.performClick();
        assertEquals(activity.getString(R.string.EntryInvalidPasswordRepeat), ShadowToast.getTextOfLatestToast());
        assertEquals(2, pager(activity).getCurrentItem());

        password.txtPasswordRepeat.setText("erik1234");
        next(password, activity, 3);
        assertEquals(activity.getString(R.string.Activate4Text1, "Harbor Clinic"), String.valueOf(page(activity, R.id.lblTitle).lblText.getText()));
        assertEquals(1, MVDatabase.getInstance().getCompaniesForUserID(ApplicationEx.getInstance().getCurrentUserID()).size());

        // The server now knows the number.
        MVUserLogin login = new MVUserLogin();
        login.phone = "709876543";
        login.countryPhoneCode = 46;
        login.password = "erik1234";
        login.go();
        assertEquals(MVServerStatusConstants.OK, await(login).status);
        assertEquals(ApplicationEx.getInstance().getCurrentUserID(), login.userID);
    }

    @Test
    public void anExistingAccountLogsInWithItsPasswordAndIsOfferedAResetOnAWrongOne() {
        ActivityStart activity = start();
        // The same code as in the first test, but this email belongs to an existing account.
        StartActivateView user = codePage(activity, "1111-2222");
        user.txtUser.setText("anna@example.com");
        next(user, activity, 2);
        StartActivateView password = page(activity, R.id.txtPassword);
        password.txtPassword.setText("wrong123");
        password.txtPasswordRepeat.setText("wrong123");

        // A wrong password is refused with a dialog and leaves no user logged in; the dialog's
        // neutral button offers a reset.
        AlertDialog refused = dialogAfter(password.cmdAction::performClick);
        assertMessage(activity, R.string.EntryInvalidPassword, refused);
        assertEquals(0, ApplicationEx.getInstance().getCurrentUserID());
        AlertDialog confirm = dialogAfter(refused.getButton(AlertDialog.BUTTON_NEUTRAL)::performClick);
        assertMessage(activity, R.string.ResetPasswordBody, confirm);
        // Confirming sends the reset, and the success dialog is closed with its negative button.
        AlertDialog sent = dialogAfter(confirm.getButton(AlertDialog.BUTTON_POSITIVE)::performClick);
        assertMessage(activity, R.string.ForgottenPasswordSuccessEmailBody, sent);
        sent.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        password.txtPassword.setText("anna1234");
        password.txtPasswordRepeat.setText("anna1234");
        // The right password then logs the existing user in as user 1, with both of its companies
        // stored.
        next(password, activity, 3);
        assertEquals(1, ApplicationEx.getInstance().getCurrentUserID());
        assertEquals(2, MVDatabase.getInstance().getCompaniesForUserID(1).size());
    }
}
