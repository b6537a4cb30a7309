/*
 * Wraps an Android Toast together with its text, context, duration and creation time. isVisible
 * does not query the toast; it estimates visibility from how much time has passed since the item
 * was created.
 */
package com.pelnoro.shared.objects;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.Toast;

import java.util.Date;

public class ToastItem {

	public Toast object;
	public Context context;
	public String text;
	public Date created;
	public int duration;

	@SuppressLint("ShowToast")
	public ToastItem(Context context, String text, int duration) {
		this.text = text;
		this.context = context;
		this.duration = duration;
		this.created = new Date();
		this.object = Toast.makeText(context, text, duration);
	}

	/**
	 * Treats the toast as visible for 1500 ms after construction, whatever its duration. Math.abs
	 * keeps the window finite if the clock moves backwards.
	 */
	public boolean isVisible() {
		long currentTime = new Date().getTime();
		long timeElapsed = Math.abs(currentTime - created.getTime());
		return timeElapsed < 1500;
	}

	public void show() {
		object.show();
	}

	public void cancel() {
		object.cancel();
	}

}
