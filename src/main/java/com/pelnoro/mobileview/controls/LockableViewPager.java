package com.pelnoro.mobileview.controls;

import android.content.Context;
import android.util.AttributeSet;

import com.pelnoro.shared.objects.ViewPagerEx;

/**
 * A pager whose pages can be changed only from code while swiping is locked.
 */
public class LockableViewPager extends ViewPagerEx {

	public LockableViewPager(Context context) {
		super(context);
	}

	public LockableViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSwipeLocked(boolean locked) {
		setIsPagingEnabled(!locked);
	}
}
