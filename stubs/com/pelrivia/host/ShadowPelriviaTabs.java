/*
 * Stand-in for the engine's native library: PelriviaTabs' native callbacks, recorded by
 * NativeCalls.
 */
package com.pelrivia.host;

import com.pelrivia.android.PelriviaTabs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each native browser callback only records its name and any URL or error through NativeCalls.
 */
@Implements(PelriviaTabs.class)
public class ShadowPelriviaTabs {
    @Implementation
    protected void OnBrowserOpened() {
        NativeCalls.record("OnBrowserOpened()");
    }

    @Implementation
    protected void OnBrowserFinishedLoading(String url) {
        NativeCalls.record("OnBrowserFinishedLoading(" + url + ")");
    }

    @Implementation
    protected void OnBrowserClosed() {
        NativeCalls.record("OnBrowserClosed()");
    }

    @Implementation
    protected void OnReceivedError(String error) {
        NativeCalls.record("OnReceivedError(" + error + ")");
    }
}
