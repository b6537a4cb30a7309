/*
 * A frame-layout control that wraps a WebView and a busy overlay and lets page JavaScript call
 * native code. The page calls native code by navigating to "js-frame:" URLs. The WebViewClient
 * intercepts those URLs, decodes their payload and dispatches on the command name to the
 * lifecycle, state and dialog methods, which forward to the registered listener. loadUrl raises
 * the busy count twice: onPage removes the first raise, and a repeated check for a non-empty page
 * body removes the second. Dialog answers are sent back to the page by calling
 * NativeBridge.resultForDialog.
 */
package com.pelnoro.mobileview.controls;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.pelnoro.mobileview.R;
import com.pelnoro.mobileview.objects.ApplicationEx;
import com.pelnoro.mobileview.objects.MVWebChromeClient;
import com.pelnoro.shared.controls.FrameLayoutEx;
import com.pelnoro.shared.objects.LongEx;

import java.net.URLDecoder;
import java.util.Arrays;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class MVWebView extends FrameLayoutEx {

    protected WebView webView;
    protected FrameLayout vwBusy;
    protected MVWebChromeClient webChromeClient;

    /**
     * Each setBusy call increments this, so a delayed hide can tell whether another busy change
     * happened after it was scheduled.
     */
    protected int busycounter;
    /**
     * Net number of busy raises minus drops; the overlay stays visible only while this is above
     * zero.
     */
    protected int busy;
    /**
     * isPendingLoad lasts from loadUrl until the first onPage, and isPendingContent lasts until
     * the content check finds a non-empty body; each one owns one of the two busy raises.
     */
    protected boolean isPendingLoad, isPendingContent;
    private ValueCallback<Uri> mUploadMessage;
    private final static int FILECHOOSER_RESULTCODE = 1;


    public interface OnMVWebViewListener {
        void onInit(MVWebView  control);
        void onRender(MVWebView  control);
        void onDone(MVWebView  control);
        void onPage(MVWebView  control, String url);
        void onState(MVWebView  control, String value);
        void onLeave(MVWebView  control);
    }

    /* usage at layout:*/
    /*
        <com.pelnoro.mobileview.controls.MVWebView
            android:id="@+id/vwPrivacy"
            android:layout_width="fill_parent"
            android:layout_height="0dp"
            android:layout_weight="1"
        />
    */
    public MVWebView(Context context) {
        super(context);
    }
    public MVWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public MVWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    /**
     * When null, every bridge callback is silently dropped.
     */
    protected OnMVWebViewListener onMVWebViewListener;
    public void setOnMVWebViewListener(OnMVWebViewListener o) {
        onMVWebViewListener = o;
    }


    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onInflate(Context context) {
        // The layout must supply the ids control and vwBusy, which the following lookups rely on.
        setContentView(R.layout.webview);

        webView = (WebView) findViewById(R.id.control);
        vwBusy = (FrameLayout) findViewById(R.id.vwBusy);

        // Returning true consumes the long press, so the WebView's own long-press handling never
        // runs.
        webView.setOnLongClickListener(new View.OnLongClickListener() {

            public boolean onLongClick(View v) {

                return true;

            }

        });

        webView.setLongClickable(false);

        webView.setHorizontalScrollBarEnabled(false);

        WebSettings s = webView.getSettings();
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setSupportZoom(true);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);

        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setSavePassword(true);
        s.setSaveFormData(true);
        s.setAllowFileAccess(true); //for file://
        s.setAllowFileAccessFromFileURLs(false);
        s.setAllowUniversalAccessFromFileURLs(false);

        s.setAppCacheEnabled(true);
        // 1024 * 1024 * 50 = 52,428,800 bytes.
        s.setAppCacheMaxSize(1024 * 1024 * 50);
        s.setAppCachePath(ApplicationEx.getInstance().getFolder("/web/").getAbsolutePath());
        // A cached copy is used whenever one exists, even if it is stale, and the network is used
        // only otherwise.
        s.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);
        webView.setPadding(0, 0, 0 ,0);

        webView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if (url.startsWith("js-frame:")) {
                    // The URL is split on colons into at most four tokens, so the payload may
                    // itself contain colons, and missing tokens are padded with null. For example,
                    // "js-frame:onState:1:%22ready%22" gives command onState and payload
                    // %22ready%22, which URL-decodes to "ready" in quotes and ends up as ready.
                    // The third token is not read.
                    String[] components = Arrays.copyOf(StringUtils.split(url, ":", 4), 4);
                    components[3] = StringEscapeUtils.unescapeEcmaScript(StringUtils.removeEnd(StringUtils.removeStart(
                            URLDecoder.decode(StringUtils.defaultString(components[3])), "\""), "\""));
                    if ("onPage".equals(components[1]))
                        MVWebView.this.onPage(components[3]);
                    else if ("onLeave".equals(components[1]))
                        MVWebView.this.onLeave();
                    else if ("onDone".equals(components[1]))
                        MVWebView.this.onDone();
                    else if ("onRender".equals(components[1]))
                        MVWebView.this.onRender();
                    else if ("onState".equals(components[1]))
                        MVWebView.this.onState(components[3]);
                    else if ("onAlertDialog".equals(components[1]))
                        MVWebView.this.onAlertDialog(components[3]);
                    else if ("onConfirmDialog".equals(components[1]))
                        MVWebView.this.onConfirmDialog(components[3]);
                    // Returning true cancels the navigation, and an unrecognised js-frame command
                    // is swallowed in the same way.
                    return true;
                }

                // Returning false lets the WebView load every other URL itself.
                return false;

            }
        });

        webChromeClient = new MVWebChromeClient();
        webView.setWebChromeClient(webChromeClient);

    }

    /**
     * webChromeClient is created in onInflate, so this needs onInflate to have run first.
     */
    public void setActivity(Activity activity) {
        webChromeClient.setActivity(activity);
    }

    public void loadUrl(String url) {

        // Only the first loadUrl of a pending cycle adds the two raises, so repeated loads before
        // onPage do not stack up busy counts. onInit still fires on every call.
        if (!isPendingLoad) {
            isPendingLoad = true;
            isPendingContent = true;
            setBusy(true);
            setBusy(true);
        }
        webView.loadUrl(url);

        onInit();

    }

    public void onInit() {
        if (onMVWebViewListener != null)
            onMVWebViewListener.onInit(this);
    }


    //native calls from Javascript
    public void onLeave() {
        if (onMVWebViewListener != null)
            onMVWebViewListener.onLeave(this);
    }

    //native calls from Javascript
    public void onDone() {
        if (onMVWebViewListener != null)
            onMVWebViewListener.onDone(this);
    }

    //native calls from Javascript
    public void onRender() {
        if (onMVWebViewListener != null)
            onMVWebViewListener.onRender(this);
    }

    //native calls from Javascript
    public void onState(String state) {
        if (onMVWebViewListener != null)
            onMVWebViewListener.onState(this, state);
    }

    //native calls from Javascript
    public void onPage(String url) {

        // Only the first onPage after loadUrl releases the load raise and starts the content
        // check, and later pages only notify the listener.
        if (isPendingLoad) {

            isPendingLoad = false;
            setBusy(false);

            if (isPendingContent)
                onContentCheck();

        }

        if (onMVWebViewListener != null)
            onMVWebViewListener.onPage(this, url);

    }

    /**
     * A non-empty body releases the content raise once. An empty body schedules another check with
     * a delay of 300 through ApplicationEx.runOnUIThread, with no retry limit.
     */
    private void onContentCheckResponse(boolean content) {
        if (content) {
            if (isPendingContent) {
                isPendingContent = false;
                setBusy(false);
            }
        } else {
            ApplicationEx.runOnUIThread(new Runnable() {
                public void run() {
                    onContentCheck();
                }
            }, 300);
        }
    }

    private void onContentCheck() {
        // evaluateJavascript needs KitKat. Older versions skip the check and treat the page as
        // having content, so the busy overlay drops straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            webView.evaluateJavascript("document.body.innerHTML.trim().length", new ValueCallback<String>() {
                public void onReceiveValue(String s) {
                    onContentCheckResponse(LongEx.valueOf(s) > 0);
                }
            });
        else
            onContentCheckResponse(true);
    }

    public void onConfirmDialog(String value) {
        // The payload looks like [7,"Delete?"]. The brackets are stripped and the rest is split on
        // the first comma, so the message may contain commas. This gives dialogId 7 (0 if the
        // token is not a number), and the message is Java-unescaped and unquoted to Delete?. Yes
        // reports (7, 1) to the page and Cancel reports (7, 0).
        String[] components = Arrays.copyOf(StringUtils.split(StringUtils.removeEnd(StringUtils.removeStart(value, "["), "]"), ",", 2), 2);
        final int dialogId = NumberUtils.toInt(components[0]);
        String message = StringUtils.removeEnd(StringUtils.removeStart(StringEscapeUtils.unescapeJava(components[1]), "\""), "\"");

        new AlertDialog.Builder(getContext()).
                setTitle(R.string.app_name).
                setMessage(message).
                setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        webView.loadUrl(String.format("javascript:NativeBridge.resultForDialog(%d, %d)", dialogId, 1));
                    }
                }).
                setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        webView.loadUrl(String.format("javascript:NativeBridge.resultForDialog(%d, %d)", dialogId, 0));
                    }
                }).
                create().
                show();

    }

    public void onAlertDialog(String value) {
        // Parsed the same way as onConfirmDialog. The single OK button always reports 1 for the
        // dialog id.
        String[] components = Arrays.copyOf(StringUtils.split(StringUtils.removeEnd(StringUtils.removeStart(value, "["), "]"), ",", 2), 2);
        final int dialogId = NumberUtils.toInt(components[0]);
        String message = StringUtils.removeEnd(StringUtils.removeStart(StringEscapeUtils.unescapeJava(components[1]), "\""), "\"");

        new AlertDialog.Builder(getContext()).
                setTitle(R.string.app_name).
                setMessage(message).
                setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        webView.loadUrl(String.format("javascript:NativeBridge.resultForDialog(%d, %d)", dialogId, 1));
                    }
                }).
                create().
                show();

    }

    public void executeJavaScript(String js) {

        // The script runs in the current page as a javascript: URL, so its result is not returned
        // to the caller.
        webView.loadUrl("javascript:" + js);

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Null check covers calls made before onInflate has created the chrome client.
        if (webChromeClient != null)
            webChromeClient.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Example: loadUrl raises twice (busy 2, shown), and onPage drops once (busy 1, still shown).
     * The content check then drops to 0 and schedules a hide after 100. If another loadUrl raises
     * before that hide runs, busycounter has moved on and the stale hide is skipped. Showing is
     * immediate; only hiding is delayed.
     */
    public void setBusy(final boolean busy) {
        busycounter++;

        this.busy += busy ? 1 : -1;

        final int counter = busycounter;
        final int visibility = this.busy > 0 ? View.VISIBLE : View.GONE;

        if (visibility == View.VISIBLE) {
            vwBusy.setVisibility(visibility);
        } else {
            // hide only if no further busy change happened in the meantime
            ApplicationEx.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    if (counter == busycounter)
                        vwBusy.setVisibility(visibility);
                }
            }, 100);
        }
    }


}
