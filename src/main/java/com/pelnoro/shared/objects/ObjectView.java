/*
 * Base for a view bound to one object of type T: setObject stores it in the protected field and at
 * once calls the subclass's reloadData, which redraws from that field; getObject hands back the
 * same reference.
 */
package com.pelnoro.shared.objects;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.util.AttributeSet;

import com.pelnoro.shared.controls.FrameLayoutEx;

public abstract class ObjectView<T> extends FrameLayoutEx implements IObjectView<T> {
    protected T object;

    public ObjectView(@NonNull Context context) {
        super(context);
    }

    public ObjectView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ObjectView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    @UiThread
    public void setObject(T object) {
        this.object = object;

        reloadData();
    }

    @Override
    public T getObject() {
        return object;
    }

    /**
     * Implementations read the object field, which is null until setObject runs or after
     * setObject(null).
     */
    @UiThread
    protected abstract void reloadData();

    /**
     * Sends reloadData through ApplicationEx.runOnUIThread instead of calling it in place, so the
     * refresh runs from the posted task.
     */
    protected void reloadDataPending() {
        ApplicationEx.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                reloadData();
            }
        });
    }

}
