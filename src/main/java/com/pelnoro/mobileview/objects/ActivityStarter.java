package com.pelnoro.mobileview.objects;

import android.app.Activity;
import android.content.Intent;

/**
 * Lets an object be bound to an Activity, start activities for a result and receive those results.
 */
public interface ActivityStarter {
    void onActivityResult(int requestCode, int resultCode, Intent data);
    void startActivityForResult(Intent intent, int requestCode);
    void setActivity(Activity activity);
}
