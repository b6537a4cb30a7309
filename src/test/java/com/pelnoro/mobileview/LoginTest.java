/*
 * Tests of the email login and the sync that follows it. A login sets the current user and stores
 * that user's companies and their items. A second user logging in gets a current company of their
 * own. A last check shows how an action's "groups" value is parsed.
 */
package com.pelnoro.mobileview;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;

import com.pelnoro.mobileview.activities.ActivityLogin;
import com.pelnoro.mobileview.controls.UserNameEditText;
import com.pelnoro.mobileview.objects.ApplicationEx;
import com.pelnoro.mobileview.sql.MVDatabase;
import com.pelnoro.mobileview.structure.MVAction;
import com.pelnoro.shared.objects.JSONObjectEx;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Login here goes against the test server that the base class provides, so user and company
 * numbers come from its data.
 */
public class LoginTest extends ServerTestBase {
    @Test
    public void loginWithEmailSyncsTheCompanies() {
        final ActivityLogin activity = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        ((UserNameEditText) activity.findViewById(R.id.txtUser)).setText("anna@example.com");
        ((EditText) activity.findViewById(R.id.txtPassword)).setText("anna1234");
        Button login = activity.findViewById(R.id.cmdLogin);
        // Both fields are filled, so the button is already enabled before the click.
        assertTrue(login.isEnabled());
        login.performClick();
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(1, ApplicationEx.getInstance().getCurrentUserID());
        // The sync stores two companies for user 1, and company 1 gets items.
        assertEquals(2, MVDatabase.getInstance().getCompaniesForUserID(1).size());
        assertFalse(MVDatabase.getInstance().getItemsForCompanyID(1).isEmpty());
    }

    /** Another user logs in on the device: the company the last user picked is not theirs. */
    @Test
    public void anotherUserGetsTheirOwnCompanyNotTheOneTheLastUserPicked() {
        loginAndSync("anna@example.com", "anna1234");
        // The first user's pick of company 2 stays set while the second user logs in.
        ApplicationEx.getInstance().setCurrentCompanyID(2);
        loginAndSync("bo@example.com", "bo123456");
        assertEquals(1, ApplicationEx.getInstance().getCurrentCompanyID());
    }

    /** The sync reads an action that is sent with an empty list of groups as one with no groups. */
    @Test
    public void anActionWithoutGroupsSyncsWithNone() throws Exception {
        // Here "groups" is an empty string, not a JSON array.
        JSONObject json = new JSONObject("{\"id\": 12, \"name\": \"Fire drill\", \"groups\": \"\"}");
        // The action is built through the JSONObjectEx wrapper, as the sync builds it.
        assertTrue(new MVAction(new JSONObjectEx(json)).groupIDs.isEmpty());
    }
}
