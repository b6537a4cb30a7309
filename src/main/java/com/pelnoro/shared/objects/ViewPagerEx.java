/*
 * A ViewPager whose swipe handling can be switched off by a flag or by a callback, with the
 * callback taking precedence. It also locates the page view whose tag equals the current position
 * and tints overscroll edge glows through reflection.
 */
package com.pelnoro.shared.objects;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EdgeEffect;

import java.lang.reflect.Field;
import java.util.List;

public class ViewPagerEx extends ViewPager {

	private boolean pagingEnabled = true;
	private IsPagingEnabledCallback isPagingEnabledCallback = null;

	public interface IsPagingEnabledCallback {
		boolean isPagingEnabled();
	}

	public ViewPagerEx(Context context) {
		super(context);
	}

	public ViewPagerEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public View getCurrentView() {
		// Boxed so that equals() can compare it with the tag; only an Integer tag equal to the
		// position matches, so pages must be tagged that way.
		Integer position = this.getCurrentItem(); 
	    List<View> listChild = ViewEx.getChildren(this);
	    for(View child : listChild){
	        // A child matches when its tag equals the current position.
	        if(position.equals(child.getTag()))
	        {
	            return child;
	        }
	    }
	    return null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false without calling super makes the pager ignore both direct touches and
		// interception, which disables swiping.
		return this.isPagingEnabled() ? super.onTouchEvent(event) : false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return this.isPagingEnabled() ? super.onInterceptTouchEvent(event) : false;
	}

	public void setIsPagingEnabled(boolean enabled) {
		this.pagingEnabled = enabled;
	}

	public void setIsPagingEnabled(IsPagingEnabledCallback callback) {
		this.isPagingEnabledCallback = callback;
	}

	/**
	 * Once a callback is set, the boolean flag is ignored until the callback is cleared with null.
	 */
	public boolean isPagingEnabled() {
		if (this.isPagingEnabledCallback != null) {
			return this.isPagingEnabledCallback.isPagingEnabled();
		}
		return this.pagingEnabled;
	}

	/**
	 * Reads the private mLeftEdge and mRightEdge fields, then each one's mEdgeEffect.
	 * getDeclaredField searches only the exact runtime class, so the fields must be declared
	 * there. Any reflection failure is silently ignored, leaving the colours unchanged.
	 */
	public static void setEdgeGlowColor(View view, int color) {
		try {
			String[] fields = {
					"mLeftEdge",
					"mRightEdge"
			};
			for (String fieldName : fields) {
				Field field = view.getClass().getDeclaredField(fieldName);
				field.setAccessible(true);
				Object edge = field.get(view);
				field = edge.getClass().getDeclaredField("mEdgeEffect");
				field.setAccessible(true);
				setEdgeEffectColor((EdgeEffect)field.get(edge), color);
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * From Lollipop on, the public setColor is used. Older versions instead tint the private mEdge
	 * and mGlow drawables with SRC_IN, which keeps their shape and replaces their colour.
	 */
	private static void setEdgeEffectColor(EdgeEffect edgeEffect, int color) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				edgeEffect.setColor(color);
			} else {
				Field fEdge = EdgeEffect.class.getDeclaredField("mEdge");
				Field fGlow = EdgeEffect.class.getDeclaredField("mGlow");
				fEdge.setAccessible(true);
				fGlow.setAccessible(true);
				Drawable mEdge = (Drawable) fEdge.get(edgeEffect);
				Drawable mGlow = (Drawable) fGlow.get(edgeEffect);
				mEdge.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				mGlow.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				mEdge.setCallback(null); // free up any references
				mGlow.setCallback(null); // free up any references
			}
		} catch (Exception ignored) {
		}
	}

}
