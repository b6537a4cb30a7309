/*
 * View-tree helpers that list or search the direct children of a ViewGroup by class, walk up
 * parents to the nearest ancestor of a class, and hand out view ids from a shared atomic counter.
 */
package com.pelnoro.shared.objects;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ViewEx {

	// region Children

	static public <T> List<T> getChildrenOfClass(ViewGroup parent, Class<T> clazz) {
		List<T> result = new ArrayList<>();
		int count = parent.getChildCount();
		for (int i = 0; i < count; i++) {
			try {
				if (clazz.isInstance(parent.getChildAt(i))) {
					result.add((T) parent.getChildAt(i));
				}
			} catch (Exception e) {

			}
		}
		return result;
	}

	public static List<View> getChildren(ViewGroup parent) {
		List<View> result = new ArrayList<>();
		int count = parent.getChildCount();
		for(int i = 0; i < count; i++) {
			result.add(parent.getChildAt(i));
		}
		return result;
	}

	/**
	 * Casts to ViewGroup, so a parent that is not a ViewGroup throws ClassCastException.
	 */
	public static View findViewByClass(ViewParent parent, Class clazz) {
		return findViewByClass((ViewGroup)parent, clazz);
	}

	public static View findViewByClass(ViewGroup parent, Class clazz) {
		for (View view : ViewEx.getChildren(parent)) {
			if (clazz.isInstance(view)) {
				return view;
			}
		}
		return null;
	}

	// endregion

	// region Manage id

	private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

	/**
	 * A compare-and-set retry loop returns the current counter value and advances it. Ids run from
	 * 1 to 0x00FFFFFF and then wrap back to 1, so concurrent callers never receive the same value
	 * in one cycle.
	 */
	public static int generateViewId() {
		for (;;) {
			final int result = sNextGeneratedId.get();
			int newValue = result + 1;
			if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
			if (sNextGeneratedId.compareAndSet(result, newValue)) {
				return result;
			}
		}
	}

	// endregion

	// region Parent

	public static <T> T getParentOfClass(ViewParent parent, Class clazz) {
		// Recursion stops with null at a parent whose own getParent() is null, so the topmost
		// parent is never matched.
		if (parent == null) {
			return null;
		}
		if (parent.getParent() == null) {
			return null;
		}
		try {
			if (clazz.isInstance(parent)) {
				return  (T)parent;
			}
		} catch (Exception e) {

		}
		return getParentOfClass(parent.getParent(), clazz);
	}

	public static <T> T getParentOfClass(View child, Class clazz) {
		return getParentOfClass(child.getParent(), clazz);
	}
	
	// endregion
}
