/*
 * Shows one toast at a time through the shared static currentToast, using the context last given
 * to setContext. getInstance lazily creates a single ToastEx whose constructor registers activity
 * lifecycle callbacks on ApplicationEx. These callbacks cancel the toast when its own activity
 * pauses, stops or is destroyed, or when a different activity resumes. Nothing is shown until
 * setContext has supplied a context.
 */
package com.pelnoro.shared.objects;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

@SuppressLint("StaticFieldLeak")
public class ToastEx {

	private static Context context;

	/**
	 * Clears the context only if it is the same object that was set, so releasing from an old
	 * owner does not drop a newer context.
	 */
	public static void releaseContext(Context context) {
		if (ToastEx.context == context) {
			ToastEx.context = null;
		}
	}

	public static void setContext(Context context) {
		ToastEx.context = context;
	}

	private static final Object lock = new Object();
	private static ToastEx instance;
	private static ToastItem currentToast;

	public static ToastEx getInstance() {
		synchronized (lock) {
			if (instance == null) {
				instance = new ToastEx();
			}
		}
		return instance;
	}

	public ToastEx() {
		ApplicationEx.getInstance().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
				// A toast created for another activity is cancelled once a different activity
				// comes to the front.
				if (currentToast != null && currentToast.context != activity) {
					cancel();
				}
			}

			@Override
			public void onActivityPaused(Activity activity) {
				onActivityStopped(activity);
			}

			@Override
			public void onActivityStopped(Activity activity) {
				if (currentToast != null && currentToast.context == activity) {
					cancel();
				}
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
				onActivityStopped(activity);
			}
		});
	}

	public static void showText(final String value, final int duration) {
		// Called for its side effect: it makes sure the lifecycle callbacks are registered before
		// the first toast.
		ToastEx.getInstance();
		if (currentToast != null) {
			// The same text within 1.5 s of its creation is not shown again. Any other toast is
			// cancelled even if no new one can be shown below.
			if (currentToast.isVisible() && ObjectEx.equals(currentToast.text, value)) {
				return;
			}
			currentToast.cancel();
		}
		Context context = ToastEx.context;
		if (context == null) {
			return;
		}
		currentToast = new ToastItem(context, value, duration);
		currentToast.show();
	}

	public static void showText(final int resId, final int duration) {
		String text = ApplicationEx.getInstance().getString(resId);
		showText(text, duration);
	}

	public static void showText(final String value) {
		showText(value, Toast.LENGTH_SHORT);
	}

	public static void showText(final int resId) {
		showText(resId, Toast.LENGTH_SHORT);
	}

	public static void cancel() {
		if (currentToast != null) {
			currentToast.cancel();
			currentToast = null;
		}
	}
}
