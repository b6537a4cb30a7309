/*
 * A web viewer for items whose helper is an MVItemQuickNote. It loads the helper's URL, or a
 * bundled empty page when the base is not available. It stays in the loading state until the page
 * sends "ippappRendered" through the native bridge. Requests for exactly that URL are answered
 * with a QNWebResourceResponse, and the web view background is transparent.
 */
package com.pelnoro.mobileview.controls;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.pelnoro.mobileview.objects.MVItemQuickNote;
import com.pelnoro.mobileview.objects.QNWebResourceResponse;

// shows iPPApp content, loading ends when the page reports it is rendered
public class MVViewerQuickNote extends MVViewerWeb {

    public MVViewerQuickNote(Context context) {
        super(context);
    }


    public MVViewerQuickNote(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MVViewerQuickNote(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Starts true and is set again by every loadUrl. Only the bridge message clears it.
     */
    private boolean isQuickNoteLoading = true;

    @Override
    protected String getUrl() {
        if (objectA.isBaseAvailable() == false) {
            return "file:///android_asset/empty.html";
        } else {
            MVItemQuickNote quickNote = (MVItemQuickNote) objectA;
            return quickNote.getUrl();
        }
    }

    @Override
    public void onNativeBridge(String message) {
        // The match ignores case. reloadLoading then recomputes isLoading and schedules the end of
        // busy.
        if ("ippappRendered".equalsIgnoreCase(message)) {
            isQuickNoteLoading = false;
            reloadLoading();
        }
    }


    @Override
    public boolean isLoading() {
        return super.isLoading() || isQuickNoteLoading;
    }

    @Override
    protected void loadUrl(String url) {
        // Set before the load starts, so each page load waits for its own rendered message.
        isQuickNoteLoading = true;
        super.loadUrl(url);
    }

    @Override
    public void onInflate(Context context) {
        super.onInflate(context);

        // Transparent, so the view behind shows through the page.
        webView.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // Only a request for exactly the item's URL is intercepted. All other requests go to the
        // parent web viewer's handling.
        if (url.equals(getUrl()) ) {
            return new QNWebResourceResponse(url);
        }
        return super.shouldInterceptRequest(view, url);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        Log.d("dd", "onSizeChanged!");
        super.onSizeChanged(w, h, oldw, oldh);
    }
}
