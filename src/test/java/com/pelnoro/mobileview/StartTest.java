/*
 * Checks where the launcher entry leads. The manifest's launch intent names ActivityIntro. With no
 * user logged in, the intro stays open and starts nothing. With a current user ID set, it finishes
 * during create and starts ActivityMain.
 */
package com.pelnoro.mobileview;

import android.content.Intent;

import com.pelnoro.mobileview.activities.ActivityIntro;
import com.pelnoro.mobileview.activities.ActivityMain;
import com.pelnoro.mobileview.objects.ApplicationEx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherOpensIntroWhenLoggedOut() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.pelnoro.mobileview");
        assertEquals(ActivityIntro.class.getName(), launch.getComponent().getClassName());
        ActivityIntro intro = Robolectric.buildActivity(ActivityIntro.class, launch).setup().get();
        assertFalse(intro.isFinishing());
        assertNull(shadowOf(intro).getNextStartedActivity());
    }

    @Test
    public void launcherOpensMainWhenLoggedIn() {
        ApplicationEx.getInstance().setCurrentUserID(7);
        // Only create is run here, which is already enough for the intro to finish and start the
        // next activity.
        ActivityIntro intro = Robolectric.buildActivity(ActivityIntro.class).create().get();
        assertTrue(intro.isFinishing());
        assertEquals(ActivityMain.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }
}
