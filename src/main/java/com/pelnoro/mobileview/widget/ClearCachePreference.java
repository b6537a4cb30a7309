/*
 * Settings row whose inflated view holds a clear-cache button. Tapping it asks the settings
 * activity's current instance to clear the cache.
 */
package com.pelnoro.mobileview.widget;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pelnoro.mobileview.R;
import com.pelnoro.mobileview.activities.ActivitySettings;

public class ClearCachePreference extends Preference {

    public ClearCachePreference(Context context) {
        super(context);
    }

    public ClearCachePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClearCachePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);

        setOnClickListener(view);

        // The row's layout must contain a `Button` with the id `clear_cache_button`. The click
        // handler is attached again each time the row view is created.
        Button clearCacheButton = (Button) view.findViewById(R.id.clear_cache_button);

        clearCacheButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // If no settings activity instance exists when the button is tapped, the tap does
                // nothing.
                if (ActivitySettings.getInstance() != null)
                    ActivitySettings.getInstance().doClearCache();
            }
        });

        return view;
    }

    private void setOnClickListener(View view) {

    }
}
