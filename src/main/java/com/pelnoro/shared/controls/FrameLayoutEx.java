/*
 * Base frame layout for custom views that build their own content. Each constructor calls the
 * `onInflate` hook, where a subclass can inflate a layout into itself with `setContentView`. The
 * class also provides string lookup through the application object and a visibility toggle.
 */
package com.pelnoro.shared.controls;

import android.content.Context;
import android.support.annotation.UiThread;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.pelnoro.shared.objects.ApplicationEx;

public class FrameLayoutEx extends FrameLayout {

    /**
     * `onInflate` is called from inside the superclass constructor. When a subclass overrides it,
     * the subclass's field initializers and constructor body have not run yet.
     */
    public FrameLayoutEx(Context context) {
        super(context);
        onInflate(context);

    }

    public FrameLayoutEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        onInflate(context);
    }

    public FrameLayoutEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        onInflate(context);
    }

    @UiThread
    protected void onInflate(Context context) {

    }

    @UiThread
    protected void setContentView(int layout) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(layout, this, true);
    }

    /**
     * The string comes from the application instance, not from this view's own context.
     */
    protected String getString(int id) {
        return ApplicationEx.getInstance().getString(id);
    }

    /**
     * Both `INVISIBLE` and `GONE` turn into `VISIBLE`, while `VISIBLE` turns into `GONE` rather
     * than `INVISIBLE`.
     */
    public void toggleVisibility(){
        if (getVisibility() != VISIBLE)
            setVisibility(VISIBLE);
        else
            setVisibility(GONE);
    }
}
