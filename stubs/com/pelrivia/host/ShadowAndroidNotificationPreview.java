/*
 * Stand-in for the engine's native library: AndroidNotificationPreview's native callbacks,
 * recorded by NativeCalls.
 */
package com.pelrivia.host;

import com.pelrivia.android.AndroidNotificationPreview;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The four native callbacks reach no native code; each only records its arguments as text through
 * NativeCalls.
 */
@Implements(AndroidNotificationPreview.class)
public class ShadowAndroidNotificationPreview {
    @Implementation
    protected void OnShown(int x, int y, int width, int height) {
        NativeCalls.record("OnShown(" + x + ", " + y + ", " + width + ", " + height + ")");
    }

    @Implementation
    protected void OnReceivedError(String errorMessage) {
        NativeCalls.record("OnReceivedError(" + errorMessage + ")");
    }

    @Implementation
    protected void OnCloseRequested() {
        NativeCalls.record("OnCloseRequested()");
    }

    @Implementation
    protected void OnEvaluateJavascriptResult(String result) {
        NativeCalls.record("OnEvaluateJavascriptResult(" + result + ")");
    }
}
