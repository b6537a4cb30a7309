/*
 * Stand-in for Crashlytics (crash reporting service, not served here): reports nothing.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    public static void setUserIdentifier(String identifier) {
    }
}
