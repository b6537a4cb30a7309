/*
 * Robolectric tests of the intro screen. The intro shows four pager pages, and its login and start
 * buttons each open their screen to wait for an answer. The answer decides what happens next: a
 * cancelled one leaves the intro in place, and an OK one finishes it and starts the main screen.
 */
package com.pelnoro.mobileview;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.pelnoro.mobileview.activities.ActivityIntro;
import com.pelnoro.mobileview.activities.ActivityLogin;
import com.pelnoro.mobileview.activities.ActivityMain;
import com.pelnoro.mobileview.activities.ActivityStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** ActivityIntro: its pages, and the ways on to login and registration. */
@RunWith(RobolectricTestRunner.class)
public class IntroTest {

    @Test
    public void introPagesLeadToLoginAndToRegistration() {
        // setup() takes the activity through create, start and resume, so its views exist and can
        // be found and clicked.
        ActivityIntro intro = Robolectric.buildActivity(ActivityIntro.class).setup().get();
        ViewPager pages = intro.findViewById(R.id.vwPager);
        assertEquals(4, pages.getAdapter().getCount());

        intro.findViewById(R.id.cmdLogin).performClick();
        // Each get call takes the oldest recorded launch off the queue, so the next check sees
        // only the second button's launch.
        assertEquals(ActivityLogin.class.getName(), shadowOf(intro).getNextStartedActivityForResult().intent.getComponent().getClassName());
        intro.findViewById(R.id.cmdStart).performClick();
        assertEquals(ActivityStart.class.getName(), shadowOf(intro).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void onlyASuccessfulLoginOrRegistrationReplacesTheIntroWithTheMainScreen() {
        ActivityIntro intro = Robolectric.buildActivity(ActivityIntro.class).setup().get();
        intro.findViewById(R.id.cmdLogin).performClick();
        // The launch intent is taken off the queue so it can be handed back with a result, as if
        // the login screen had returned.
        Intent login = shadowOf(intro).getNextStartedActivity();
        shadowOf(intro).receiveResult(login, Activity.RESULT_CANCELED, null);
        assertFalse(intro.isFinishing());
        // Nothing new is queued after the cancelled login: the intro neither starts the main
        // screen nor closes.
        assertNull(shadowOf(intro).getNextStartedActivity());

        intro.findViewById(R.id.cmdStart).performClick();
        Intent start = shadowOf(intro).getNextStartedActivity();
        // An empty intent is enough as data here, because the OK code alone leads on to the main
        // screen.
        shadowOf(intro).receiveResult(start, Activity.RESULT_OK, new Intent());
        assertTrue(intro.isFinishing());
        assertEquals(ActivityMain.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }
}
