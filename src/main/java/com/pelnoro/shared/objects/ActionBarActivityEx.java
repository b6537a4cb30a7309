/*
 * Base AppCompat activity that suppresses transition animations and keeps ToastEx pointed at the
 * active screen. Starting an activity always disables the animation, while finish and onPause do
 * so only when the running class is exactly ActivityMain. onCreate and onResume hand this activity
 * to ToastEx and onPause releases it. It also offers helpers for status bar color, clearing the
 * fragment back stack and switching the action bar between shown and hidden.
 */
package com.pelnoro.shared.objects;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.pelnoro.mobileview.activities.ActivityMain;

public abstract
class ActionBarActivityEx extends AppCompatActivity {
    @Override
    public void
    startActivity(Intent intent) {
        super.startActivity(intent);
        // overridePendingTransition(0, 0) must come right after the start call to replace that
        // transition's animation with none.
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
        // Comparing getClass() with equals matches ActivityMain itself, not its subclasses.
        if (this.getClass().equals(ActivityMain.class)) {
            this.overridePendingTransition(0, 0);
        }
    }

    @Override
    protected void
    onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ToastEx.setContext(this);
    }

    @Override
    protected void
    onResume() {
        super.onResume();
        ToastEx.setContext(this);
    }

    @Override
    protected void
    onPause() {
        super.onPause();
        if (this.getClass().equals(ActivityMain.class)) {
            this.overridePendingTransition(0, 0);
        }
        ToastEx.releaseContext(this);
    }


    /*
        Style
     */

    public void
    setStatusBarColor(int color) {
        // Window.setStatusBarColor exists only from API 21, so older devices keep their status bar
        // color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.getWindow().setStatusBarColor(color);
        }
    }


    /*
        Back stack
     */

    public void
    clearBackStack() {
        android.support.v4.app.FragmentManager manager = this.getSupportFragmentManager();
        // The bound is reread on each pass, but popBackStack only enqueues the pop, so the count
        // stays put during the loop and one pop is queued per entry present at the start.
        for (int backStackFragmentIndex = 0; backStackFragmentIndex < manager.getBackStackEntryCount(); backStackFragmentIndex += 1) {
            manager.popBackStack();
        }
    }

    protected FragmentTransaction
    beginFragmentTransaction() {
        FragmentManager manager = this.getSupportFragmentManager();
        return manager.beginTransaction();
    }


    /*
        OptionsMenu & ActionBar
     */

    protected int mActionBarStyle = 1;

    /**
     * Style 4 hides the action bar; mActionBarStyle starts at 1, so the bar shows by default.
     */
    protected static final int ACTIONBAR_STYLE_HIDDEN = 4;

    public void
    setActionBarStyle(int actionBarStyle) {
        if (actionBarStyle != this.mActionBarStyle) {
            this.mActionBarStyle = actionBarStyle;
        }

        // For any style other than hidden, the bar is shown if needed, its elevation is set to 0
        // and the options menu is rebuilt.
        if (this.mActionBarStyle != ACTIONBAR_STYLE_HIDDEN) {
            ActionBar actionBar = this.getSupportActionBar();

            if (actionBar.isShowing() == false) {
                actionBar.show();
            }
            actionBar.setElevation(0);

            this.invalidateOptionsMenu();
        } else {
            ActionBar actionBar = this.getSupportActionBar();
            actionBar.hide();
        }
    }

    public Activity
    getActivity() {
        return this;
    }
}
