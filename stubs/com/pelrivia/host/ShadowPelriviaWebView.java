/*
 * Stand-in for the engine's native library: PelriviaWebView's native callbacks, recorded by
 * NativeCalls.
 */
package com.pelrivia.host;

import com.pelrivia.android.PelriviaWebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The nine native WebView callbacks run no native code; each only records its name and arguments
 * as one string through NativeCalls, in call order, for tests to read back.
 */
@Implements(PelriviaWebView.class)
public class ShadowPelriviaWebView {
    @Implementation
    protected void Log(String message) {
        NativeCalls.record("Log(" + message + ")");
    }

    @Implementation
    protected void OnHtmlLoaded() {
        NativeCalls.record("OnHtmlLoaded()");
    }

    @Implementation
    protected void OnClicked(String url) {
        NativeCalls.record("OnClicked(" + url + ")");
    }

    @Implementation
    protected void OnReceivedError(int code, String description) {
        NativeCalls.record("OnReceivedError(" + code + ", " + description + ")");
    }

    @Implementation
    protected void OnEvaluateJavascriptResult(long callbackId, String result) {
        NativeCalls.record("OnEvaluateJavascriptResult(" + callbackId + ", " + result + ")");
    }

    @Implementation
    protected void OnNavigationStarted(String url) {
        NativeCalls.record("OnNavigationStarted(" + url + ")");
    }

    @Implementation
    protected void OnNavigationBlocked(String url) {
        NativeCalls.record("OnNavigationBlocked(" + url + ")");
    }

    @Implementation
    protected void OnJavaScriptMessage(String message) {
        NativeCalls.record("OnJavaScriptMessage(" + message + ")");
    }

    @Implementation
    protected void OnCrashed() {
        NativeCalls.record("OnCrashed()");
    }
}
