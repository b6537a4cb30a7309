/*
 * Shows and hides the soft keyboard through the system InputMethodManager, which is fetched from
 * the application context on each call. One variant instead starts a dedicated activity.
 */
package com.pelnoro.shared.objects;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.pelnoro.mobileview.activities.ActivityHideKeyboard;

public class InputMethodManagerEx {
    public static void hide(Activity activity) {
        // Hides the keyboard only by launching ActivityHideKeyboard from the given activity.
        Intent intent = new Intent(activity, ActivityHideKeyboard.class);
        activity.startActivity(intent);
    }

    public static void hide(EditText editText) {
        InputMethodManager imm = (InputMethodManager) ApplicationEx.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Uses the edit text's window token, so it only acts while that view is attached to a
            // window.
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    public static void hide() {
        InputMethodManager imm = (InputMethodManager) ApplicationEx.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // toggleSoftInput flips the current state, so the effect depends on whether the
            // keyboard is already up.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    public static void show() {
        InputMethodManager imm = (InputMethodManager) ApplicationEx.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Also a toggle; passing HIDE_IMPLICIT_ONLY as the hide flag differs from hide(),
            // which passes 0.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

}
