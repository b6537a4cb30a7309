package com.pelnoro.mobileview.objects;

import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.apache.commons.lang3.StringUtils;

/**
 * Answers a quick note's own "file://" URL (see MVItemQuickNote.getUrl) with the downloaded page
 * as UTF-8 HTML.
 */
public class QNWebResourceResponse extends WebResourceResponse {

    public QNWebResourceResponse(String url) {
        super("text/html", "UTF-8", open(url));
    }

    /**
     * A missing file gives no data, which the web view shows as a failed load.
     */
    private static InputStream open(String url) {
        try {
            return new FileInputStream(new File(StringUtils.removeStart(url, "file://")));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}
