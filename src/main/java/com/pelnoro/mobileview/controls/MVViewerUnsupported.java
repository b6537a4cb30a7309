/*
 * Fallback viewer that getClassForItem returns for a null item, a null type or a type it does not
 * map. It only inflates the unsupported layout, and its loading ends through the base onReady.
 */
package com.pelnoro.mobileview.controls;

import android.content.Context;
import android.util.AttributeSet;

import com.pelnoro.mobileview.R;
import com.pelnoro.mobileview.objects.MVItemImage;

public class MVViewerUnsupported extends MVViewerBase {



    public MVViewerUnsupported(Context context) {
        super(context);
    }


    public MVViewerUnsupported(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MVViewerUnsupported(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onInflate(Context context) {
        super.onInflate(context);

        setContentView(R.layout.player_view_unsupported);
    }

    private MVItemImage getObjectA() {
        return (MVItemImage)objectA;
    }

}
