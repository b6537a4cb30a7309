/*
 * Tests ActivityConnect for a user who is already logged in and adds another company with an
 * activation code. connect builds the activity, types the code on the first page and moves to the
 * user page. Each test then fills the user page and checks either the done page with a second
 * company synced into the database, or an error dialog with the pager left on the user page. The
 * page, next, pickCountry, dialogAfter, assertMessage and pager helpers come from AccountTestBase.
 */
package com.pelnoro.mobileview;

import android.app.Activity;
import android.view.View;

import com.pelnoro.mobileview.activities.ActivityConnect;
import com.pelnoro.mobileview.cells.StartActivateView;
import com.pelnoro.mobileview.objects.ApplicationEx;
import com.pelnoro.mobileview.server.MVServerStatusConstants;
import com.pelnoro.mobileview.server.MVUserLogin;
import com.pelnoro.mobileview.sql.MVDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** ActivityConnect: a logged-in user adds another company with an activation code. */
public class ConnectTest extends AccountTestBase {

    private ActivityConnect connect(String code) {
        ActivityConnect activity = Robolectric.buildActivity(ActivityConnect.class).setup().get();
        page(activity, R.id.txtCode).txtCode.setText(code);
        // The last argument is the pager index expected next; the user page is index 1, as the
        // second test's pager check confirms.
        next(page(activity, R.id.txtCode), activity, 1);
        return activity;
    }

    @Test
    public void aLoggedInUserConnectsAnotherCompanyWithACode() {
        MVUserLogin login = new MVUserLogin();
        login.phone = "2025550123";
        login.countryPhoneCode = 1;
        login.password = "carl1234";
        // Phone login with country code 1; await blocks until the request ends, and the status
        // must be OK.
        login.go();
        assertEquals(MVServerStatusConstants.OK, await(login).status);
        ApplicationEx.getInstance().login(login);
        // The session is stored and synced so the database shows user 3 with one company before
        // connecting.
        sync();
        assertEquals(1, MVDatabase.getInstance().getCompaniesForUserID(3).size());

        ActivityConnect activity = connect("1111-2222");
        StartActivateView user = page(activity, R.id.txtUser);
        user.txtUser.setText("2025550123");
        pickCountry(user.txtUser, "US");
        // No password page: connected and synced, the done page follows.
        next(user, activity, 2);
        StartActivateView done = page(activity, R.id.lblTitle);
        // The done page names the newly connected company through the Activate4Text2 string.
        assertEquals(activity.getString(R.string.Activate4Text2, "Northwind Media"), String.valueOf(done.lblText.getText()));
        assertEquals(2, MVDatabase.getInstance().getCompaniesForUserID(3).size());
        // Company 1 already has items, so connecting also ran a sync.
        assertFalse(MVDatabase.getInstance().getItemsForCompanyID(1).isEmpty());
        done.cmdAction.performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void anInvitationForSomeoneElseIsNotConnected() {
        loginAndSync("bo@example.com", "bo123456");
        ActivityConnect activity = connect("3333-4444");
        StartActivateView user = page(activity, R.id.txtUser);
        // The code accepts Dana's email, but the logged-in user is Bo.
        user.txtUser.setText("dana@example.com");
        // The code belongs to another user's email, so the server refuses and the app shows the
        // unknown-error message.
        assertMessage(activity, R.string.AlertErrorUnknown, dialogAfter(user.cmdAction::performClick));
        // The pager stays on the user page and its button stays visible, so the user can try
        // again.
        assertEquals(1, pager(activity).getCurrentItem());
        assertEquals(View.VISIBLE, user.cmdAction.getVisibility());

        sync();
        // After a sync the logged-in user, ID 2, still has only one company.
        assertEquals(1, MVDatabase.getInstance().getCompaniesForUserID(2).size());
    }
}
