/*
 * Shows a web item in a WebView, loads its URL and works out when the page is done. URLs that have
 * started loading are kept in a queue, and the page counts as finished once that queue is empty or
 * an error has occurred. Finishing calls onLoaded, which either reveals the page or shows an error
 * view with a reload button. After the page is revealed, a script polls the body until it has
 * content, and only then is the content-loading flag cleared. Subclasses can supply the URL,
 * handle "js-frame:" bridge calls and intercept resource requests.
 */
package com.pelnoro.mobileview.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import com.pelnoro.mobileview.R;
import com.pelnoro.mobileview.objects.ApplicationEx;
import com.pelnoro.mobileview.objects.MVItemWeb;
import com.pelnoro.mobileview.objects.OnReloadListener;
import com.pelnoro.mobileview.structure.MVCompanyTheme;
import com.pelnoro.shared.controls.ListViewEx;
import com.pelnoro.shared.objects.LongEx;
import com.pelnoro.shared.objects.ViewPagerEx;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class MVViewerWeb extends MVViewerBase {
    //region Variables
    protected String url;
    protected WebViewEx webView;
    protected FrameLayout vwError;
    protected Button cmdReload;
    /**
     * Error code from the last failed load; 0 means no error, and reload only acts when it is
     * nonzero.
     */
    protected int status = 0;
    protected boolean reloaded;
    /**
     * Set by forceFixedViewport while it waits to apply a scale; while true, isLoading reports
     * true.
     */
    protected boolean pendingReload;
    /**
     * The most recently scheduled viewport retry; any older runnable sees it has been replaced and
     * does nothing.
     */
    private Runnable runnable;
    //endregion

    //region Constructors
    public MVViewerWeb(Context context) {
        super(context);
    }

    public MVViewerWeb(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public MVViewerWeb(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    //endregion

    //region Methods
    @Override
    public void setSupportScroll(boolean b) {
        // Needs webView to exist, so it must only be called after onInflate.
        super.setScrollContainer(b);
        webView.setScrollContainer(b);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
    }

    @Override
    public void setSupportZoom(boolean b) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setSupportZoom(b);
        webSettings.setBuiltInZoomControls(b);
    }

    @Override
    public void onLoaded() {
        // On success the nearly transparent WebView is made visible and the error view hidden; on
        // failure the error view shows and the page stays transparent.
        if (status == 0) {
            if (webView != null) webView.setAlpha(1.0f);
            if (vwError != null) vwError.setVisibility(View.GONE);
            if (this.isContentLoading) onContentCheck();
        } else if (vwError != null) vwError.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean isLoading() {
        return super.isLoading() || pendingReload;
    }
    //endregion

    //region Methods: Open/Close
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onInflate(Context context) {
        super.onInflate(context);
        setContentView(R.layout.player_view_web);
        webView = findViewById(R.id.webView);
        vwError = findViewById(R.id.vwError);
        cmdReload = findViewById(R.id.cmdReload);
        // Kept almost invisible until onLoaded confirms the load succeeded.
        webView.setAlpha(0.01f);
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Consuming the long press blocks the WebView's default selection and context
                // menu.
                return true;
            }
        });
        webView.setLongClickable(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // Remote WebView debugging is turned on only for debuggable builds on API 19 and above.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) WebView.setWebContentsDebuggingEnabled(true);

        WebSettings webSettings = webView.getSettings();
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setSavePassword(true);
        webSettings.setSaveFormData(true);
        webView.setInitialScale(1);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setMinimumFontSize(1);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);
        webView.setPadding(0, 0, 0, 0);

        webView.setWebViewClient(new WebViewClient() {
            // URLs that started but have not finished; null after an error, so the next finish
            // completes at once.
            private Set<String> queue = new HashSet<String>();

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                status = errorCode;
                onReceivedHttpError();
            }

            public void onReceivedHttpError() {
                queue = null;
                onPageFinished();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // A new page start clears any earlier error, and the first outstanding URL turns
                // object loading on.
                status = 0;
                if(queue == null) queue = new HashSet<String>();
                queue.add(url);
                if(queue.size() == 1) setIsObjectLoading(true);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("js-frame:")) {
                    // Splits into at most four parts and pads to four, so parts[1] exists:
                    // "js-frame:ready" becomes ["js-frame","ready",null,null] and "ready" is
                    // passed on.
                    String[] parts = Arrays.copyOf(StringUtils.split(url, ":", 4), 4);
                    onNativeBridge(parts[1]);
                    // Returning true stops the WebView from navigating to the bridge URL.
                    return true;
                } else {
                    // reset the queue so only the most recent url is checked for completion
                    if (queue != null) {
                        queue.clear();
                        queue.add(url);
                    }

                    return false;
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // The subclass hook gets the first chance; a null answer falls back to the default
                // handling.
                WebResourceResponse response = MVViewerWeb.this.shouldInterceptRequest(view, url);
                if (response == null) response = super.shouldInterceptRequest(view, url);
                return response;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // After an error, every finish completes the load straight away.
                if(queue == null) {
                    onPageFinished();
                    return;
                }

                queue.remove(url);

                // Example: A starts, then redirects to B, so the queue becomes {B}; finishing A
                // removes nothing, and finishing B empties the queue and completes the load.
                if (queue.size() == 0) onPageFinished();
            }

            private void onPageFinished() {
                object.getWidth();
                setIsObjectLoading(false);

                onLoaded();
            }
        });

        final class MyWebChromeClient extends WebChromeClient {
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // Shows the page's confirm() text in a dialog, with OK mapped to confirm and
                // Cancel to cancel; returning true tells the WebView the dialog is handled here.
                new AlertDialog.Builder(getContext()).setTitle(R.string.app_name).setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                }).create().show();
                return true;
            }
        }
        webView.setWebChromeClient(new MyWebChromeClient());

        // Loads a URL that was set before inflation.
        if(url != null) loadUrl(url);

        if(cmdReload != null) this.cmdReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A registered listener replaces the default reload.
                if(onReloadListener != null) onReloadListener.onReload(MVViewerWeb.this);
                else reload();
            }
        });
    }

    public void reload() {
        // Does nothing unless the last load failed.
        if(status != 0) {
            status = 0;
            loadUrl(url);
        }
    }

    /**
     * Assumes objectA is an MVItemWeb; any other type throws ClassCastException.
     */
    protected String getUrl() { return ((MVItemWeb)objectA).getUrl(); }

    @Override
    protected void onReady() {
        // Loading starts before the base class runs its own ready handling.
        loadUrl();
        super.onReady();
    }

    protected void loadUrl() {
        loadUrl(getUrl());
    }

    // note: software rendering is currently never used
    private static boolean isSoftwareRenderingPossible(String url) {
        if(StringUtils.isEmpty(url)) return false;
        if(url.contains("youtube.com")) return false;
        return false;
    }

    protected void loadUrl(String url) {
        // Clearing reloaded lets forceFixedViewport act again for the new URL.
        reloaded = false;
        this.url = url;
        // Without a WebView the URL is only stored, and onInflate loads it later.
        if(webView != null) {
            // Object loading is cleared when the page finishes, and content loading when a content
            // check finds text.
            setIsContentLoading(true);
            setIsObjectLoading(true);
            // software rendering?
            if(isSoftwareRenderingPossible(url)) webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
            else webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
            // clear and reload
            webView.loadUrl(null);
            object.getWidth();
            webView.loadUrl(url);
        }
    }

    private void forceFixedViewport() {
        // Runs at most once per loaded URL, since a reload sets reloaded.
        if(reloaded) return;
        int scale = getScale();
        // A nonzero scale is applied at once; a zero scale schedules a retry after 100 ms that
        // sets the scale and reloads the page.
        if(scale != 0) {
            webView.setInitialScale(scale);
            pendingReload = false;
        } else {
            pendingReload = true;
            reloadLoading();
            runnable = new Runnable() {
                @Override
                public void run() {
                    if (runnable != this) return;
                    int scale = getScale();
                    if(scale != 0) {
                        reloaded = true;
                        pendingReload = false;
                        webView.setInitialScale(scale);
                        webView.reload();
                    }
                }
            };
            ApplicationEx.runOnUIThread(runnable, 100);
        }
    }

    @Override
    public void reloadData() {
        super.reloadData();

        MVCompanyTheme c = MVCompanyTheme.getCurrent();

        // Tints the scroll edge effects with the current theme's first color.
        ListViewEx.setEdgeEffectColor(webView, c.getColor1());
        ListViewEx.brandGlowEffect(webView.getContext(), c.getColor1());
        ViewPagerEx.setEdgeGlowColor(webView, c.getColor1());
    }
    //endregion

    public void onNativeBridge(String url){}
    /**
     * Hook for subclasses; returning null means the request is not intercepted.
     */
    protected WebResourceResponse shouldInterceptRequest(WebView view, String url) { return null; }

    //region Listeners
    private OnReloadListener onReloadListener;
    public void setOnReloadListener(OnReloadListener listener) {
        this.onReloadListener = listener;
    }
    //endregion

    //region Calculations
    private int getScale() {
        // Constant value passed to setInitialScale, which treats it as a percentage.
        return 300;
    }
    //endregion

    //region Overrides: ContentCheck
    private void onContentCheckResponse(boolean hasContent) {
        // Content was found, so content loading ends and polling stops.
        if(hasContent) {
            setIsContentLoading(false);
            return;
        }

        // check every 300ms to see if there's ever any content
        ApplicationEx.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                onContentCheck();
            }
        }, 300);
    }

    private final FrameLayout.LayoutParams COVER_SCREEN_GRAVITY_CENTER =
            new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER);

    private void onContentCheck() {
        // The script returns the trimmed body length as a string, for example "0" or "152", and
        // any value above zero counts as content; before KitKat the page is assumed to have
        // content.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            webView.evaluateJavascript("document.body.innerHTML.trim().length", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    onContentCheckResponse(LongEx.valueOf(value) > 0);
                }
            });
        else
            onContentCheckResponse(true);
    }

    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    //endregion
}
