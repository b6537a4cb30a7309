/*
 * Base AppCompat activity that removes transition animations on every start, finish and pause. It
 * registers itself with ToastEx in onCreate and onResume until onPause releases it. reloadTitle
 * reads the current MVCompanyTheme and MVCompany to set the recents-screen label, icon and color,
 * as well as the status bar color. getColorA and getQuantityString resolve resources through the
 * ApplicationEx singleton rather than through this activity.
 */
package com.pelnoro.shared.objects;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.pelnoro.mobileview.structure.MVCompany;
import com.pelnoro.mobileview.structure.MVCompanyTheme;
import com.pelnoro.mobileview.R;

public class
ActivityEx
extends AppCompatActivity {
	@Override
	public void
	startActivity(Intent intent) {
		super.startActivity(intent);
		this.overridePendingTransition(0, 0);
	}

	@Override
	public void
	startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
		this.overridePendingTransition(0, 0);
	}

	@Override
	public void
	finish() {
		super.finish();
		this.overridePendingTransition(0, 0);
	}

	@Override
	protected void
	onResume() {
		super.onResume();
		ToastEx.setContext(this);
	}

	@Override
	protected void
	onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ToastEx.setContext(this);
	}

	@Override
	protected void
	onPause() {
		super.onPause();
		this.overridePendingTransition(0, 0);
		ToastEx.releaseContext(this);
	}

	protected void
	hideKeyboard() {
		// getCurrentFocus is null when no view has focus; the focused view's window token is what
		// hideSoftInputFromWindow needs to dismiss the keyboard.
		if (this.getCurrentFocus() != null) {
			android.view.inputmethod.InputMethodManager inputManager = (android.view.inputmethod.InputMethodManager)
					this.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
		}
	}

	protected MVCompanyTheme
	getCompanyTheme() {
		return MVCompanyTheme.getCurrent();
	}

	public int
	getColorA(int resourceColor) {
		// Resolved against the application's Resources with the single-argument getColor, not
		// against this activity's.
		return ApplicationEx.getInstance().getResources().getColor(resourceColor);
	}

	public String
	getQuantityString(int resourceString, int count) {
		return ApplicationEx.getInstance().getResources().getQuantityString(resourceString, count);
	}

	public void
	reloadTitle() {
		MVCompanyTheme theme = MVCompanyTheme.getCurrent();

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			// Falls back to the app_name string when no company is current.
			String name = MVCompany.getCurrent() != null ? MVCompany.getCurrent().name : this.getString(R.string.app_name);

			android.graphics.Bitmap icon = android.graphics.BitmapFactory.decodeResource(this.getResources(), com.pelnoro.mobileview.R.drawable.app_icon);
			// Sets the label, icon and color shown for this task in the recents screen; the icon
			// bitmap is decoded again on every call.
			android.app.ActivityManager.TaskDescription taskDesc = new android.app.ActivityManager.TaskDescription(name, icon, theme.getColor1());
			this.getActivity().setTaskDescription(taskDesc);
		}

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			this.getActivity().getWindow().setStatusBarColor(theme.getColor1());
		}
	}

	public ActivityEx
	getActivity() {
		return this;
	}
}
