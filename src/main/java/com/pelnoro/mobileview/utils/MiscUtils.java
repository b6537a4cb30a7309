package com.pelnoro.mobileview.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelnoro.mobileview.objects.ApplicationEx;

public class MiscUtils {

    /**
     * Sizes a list to the full height of all its rows, for a list that sits inside a scroll view
     * and so must not scroll by itself. Call it again after the adapter changes.
     */
    public static void updateListViewHeight(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null)
            return;

        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, listView);
            row.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            height += row.getMeasuredHeight();
        }
        // Dividers sit only between rows.
        if (adapter.getCount() > 1)
            height += listView.getDividerHeight() * (adapter.getCount() - 1);

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = height;
        listView.setLayoutParams(params);
    }

    /**
     * Height of the system status bar in pixels, or 0 when the platform does not name one.
     */
    public static int getStatusBarHeight() {
        Resources resources = ApplicationEx.getInstance().getResources();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (id == 0)
            return 0;

        return resources.getDimensionPixelSize(id);
    }

    /**
     * The version code as text, so a stored value can be compared with the running build. Null
     * when the package info cannot be read.
     */
    public static String getAppVersion(Context context) {
        try {
            return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}
