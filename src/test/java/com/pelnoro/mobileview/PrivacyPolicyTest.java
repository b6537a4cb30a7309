/*
 * Builds each screen under Robolectric, clicks its privacy policy label and reads the intent that
 * click started. It then checks that the intent is a view action on the policy URL with "en"
 * appended as the language.
 */
package com.pelnoro.mobileview;

import android.content.Intent;

import com.pelnoro.mobileview.activities.ActivityLogin;
import com.pelnoro.mobileview.activities.ActivityStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The privacy policy links of the login and registration screens open the policy page. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyTest {
    /**
     * The lang parameter is left open so that each assertion appends the code it expects.
     */
    private static final String PAGE = "https://app.example/privacyPolicy.php?agent=mobileview&platform=android&lang=";

    @Test
    public void privacyPolicyLinksOpenThePage() {
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        login.findViewById(R.id.lblPrivacyPolicy).performClick();
        // The login screen starts the intent itself, so the intent is recorded on that activity's
        // own shadow.
        Intent page = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(PAGE + "en", page.getDataString());

        ActivityStart start = Robolectric.buildActivity(ActivityStart.class).setup().get();
        // The label is searched for inside the pager, which hosts the start screen's pages, and
        // the first match there is clicked.
        start.findViewById(R.id.vwPager).findViewById(R.id.lblPrivacyPolicy).performClick();
        // This intent is read from the application's shadow rather than the activity's, where this
        // assertion expects it to be recorded.
        page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(PAGE + "en", page.getDataString());
    }
}
