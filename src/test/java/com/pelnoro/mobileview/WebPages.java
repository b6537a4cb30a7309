package com.pelnoro.mobileview;

import android.webkit.WebView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import static org.robolectric.Shadows.shadowOf;

/**
 * What a page in one of the app's web views does, done by the test since Robolectric runs no
 * JavaScript: the page's form post to the server, and its js-frame: calls into the app.
 */
final class WebPages {
    private WebPages() {
    }

    /** The page navigating to js-frame:event:0:"arg" (arg as JSON text), as NativeBridge.call does. */
    static boolean call(WebView view, String event, String arg) throws Exception {
        String json = "\"" + arg.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        String url = "js-frame:" + event + ":0:" + URLEncoder.encode(json, "UTF-8").replace("+", "%20");
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    /** The page's form post (its post() function); returns the reply's text. */
    static String post(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
