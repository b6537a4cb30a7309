package com.pelnoro.mobileview.objects;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Lets the web forms of actions and publishing pick a file. The chooser is started through the
 * activity given to setActivity, and that activity hands its results back through
 * onActivityResult.
 */
public class MVWebChromeClient extends WebChromeClient implements ActivityStarter {
    public static final int FILECHOOSER_RESULTCODE = 1;

    protected Activity activity;
    protected ValueCallback<Uri[]> filePathCallback;

    @Override
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Without an activity nothing can be picked, and false lets the web view cancel the request.
     */
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        if (activity == null)
            return false;

        // Only one chooser is open at a time; an earlier unanswered request is cancelled.
        if (this.filePathCallback != null)
            this.filePathCallback.onReceiveValue(null);
        this.filePathCallback = filePathCallback;

        try {
            startActivityForResult(fileChooserParams.createIntent(), FILECHOOSER_RESULTCODE);
        } catch (ActivityNotFoundException e) {
            this.filePathCallback = null;
            return false;
        }
        return true;
    }

    /**
     * Results for other request codes are ignored. The page gets the picked file, or null when the
     * chooser was cancelled or picked nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != FILECHOOSER_RESULTCODE || filePathCallback == null)
            return;

        Uri[] result = null;
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null)
            result = new Uri[]{data.getData()};

        filePathCallback.onReceiveValue(result);
        filePathCallback = null;
    }
}
