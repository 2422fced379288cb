/*
 * Stand-in for the renderer's WebResourceRequest: the request that Robolectric's WebView, playing
 * the renderer, hands to the WebViewClient.
 */
package com.pelrivia.host;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.Collections;
import java.util.Map;

/**
 * Every request is a GET without headers, never a redirect and always gesture-initiated, whereas
 * real WebView requests report what actually happened.
 */
public class PageRequest implements WebResourceRequest {
    private final Uri url;
    private final boolean forMainFrame;

    public PageRequest(String url, boolean forMainFrame) {
        this.url = Uri.parse(url);
        this.forMainFrame = forMainFrame;
    }

    @Override
    public Uri getUrl() {
        return url;
    }

    @Override
    public boolean isForMainFrame() {
        return forMainFrame;
    }

    @Override
    public boolean isRedirect() {
        return false;
    }

    @Override
    public boolean hasGesture() {
        return true;
    }

    @Override
    public String getMethod() {
        return "GET";
    }

    @Override
    public Map<String, String> getRequestHeaders() {
        return Collections.emptyMap();
    }
}
