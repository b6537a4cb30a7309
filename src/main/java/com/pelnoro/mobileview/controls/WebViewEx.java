/*
 * A WebView subclass that reports itself as not opaque and returns its horizontal scroll range as
 * its content width.
 */
package com.pelnoro.mobileview.controls;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;

public class WebViewEx extends WebView {

	public WebViewEx(Context context) {
		super(context);
	}
	public WebViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public WebViewEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public WebViewEx(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public boolean isOpaque() {
		// False tells the view system that views behind this one must still be drawn.
		return false;
	}

	@Override
	public int getContentWidth() {
		return computeHorizontalScrollRange();
	}
}
