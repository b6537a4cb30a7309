/*
 * Provides a FrameLayoutEx subtype that has only the three standard view constructors and adds no
 * behaviour of its own, so layouts can name it as a distinct view type.
 */
package com.pelnoro.mobileview.controls;

import android.content.Context;
import android.util.AttributeSet;

import com.pelnoro.shared.controls.FrameLayoutEx;

public class MVFiltersView extends FrameLayoutEx {
    //region Constructors

	public MVFiltersView(Context context) { super(context); }
	public MVFiltersView(Context context, AttributeSet attrs) { super(context, attrs); }
	public MVFiltersView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    //endregion
}
