/*
 * Base linear layout offering two helpers to subclasses. One inflates a layout resource directly
 * into this view. The other looks up strings through the application object instead of the view's
 * context.
 */
package com.pelnoro.shared.controls;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.pelnoro.shared.objects.ApplicationEx;

public class LinearLayoutEx extends LinearLayout {

    public LinearLayoutEx(Context context) {
        super(context);
    }

    public LinearLayoutEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinearLayoutEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * This four-argument constructor is only available from API 21 on.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LinearLayoutEx(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    protected String getString(int id) {
        return ApplicationEx.getInstance().getString(id);
    }

    /**
     * The layout is attached to this view, so its root elements become children of this layout.
     */
    protected void setContentView(int layout) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(layout, this, true);
    }

}
