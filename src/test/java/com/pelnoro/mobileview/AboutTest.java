package com.pelnoro.mobileview;

import android.widget.TextView;

import com.pelnoro.mobileview.activities.ActivityAbout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertTrue;

/** Job 31: the about and help page, in the device's language. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    private static ActivityAbout open() {
        return Robolectric.buildActivity(ActivityAbout.class).setup().get();
    }

    @Test
    public void helpIsShownInEnglishAndBackClosesIt() {
        ActivityAbout about = open();
        String text = ((TextView) about.findViewById(R.id.lblText)).getText().toString();
        assertTrue(text, text.startsWith("Help") && text.contains("Getting started"));
        about.findViewById(R.id.imgBack).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    @Config(qualifiers = "sv-rSE")
    public void helpIsShownInSwedishOnASwedishDevice() {
        String text = ((TextView) open().findViewById(R.id.lblText)).getText().toString();
        assertTrue(text, text.startsWith("Hjälp") && text.contains("Kom igång"));
    }
}
