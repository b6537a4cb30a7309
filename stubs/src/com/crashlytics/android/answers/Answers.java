/*
 * Stand-in for Crashlytics' Answers (analytics service, not served here): reports nothing.
 */
package com.crashlytics.android.answers;

import io.fabric.sdk.android.Kit;

public class Answers extends Kit {
}
