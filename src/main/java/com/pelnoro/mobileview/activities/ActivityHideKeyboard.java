/*
 * Finishes itself as soon as it is created, so launching it shows nothing.
 */
package com.pelnoro.mobileview.activities;

import android.app.Activity;
import android.os.Bundle;

public class ActivityHideKeyboard extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        finish();
    }
}
