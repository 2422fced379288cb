/*
 * Opens URLs in a Custom Tabs browser and reports browser events and errors to native code through
 * the native methods. The constructor looks up a Custom Tabs provider package. If it finds one, it
 * creates a PelriviaTabsSessionProvider and asks it for a session ahead of time. Open launches at
 * once when a session is ready; otherwise it parks the URL in pendingUrl, and the provider's
 * Listener callbacks later launch it or report the failure. Destroy sets peer to zero, which
 * silences navigation events and bind-failure reports.
 */
package com.pelrivia.android;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.URLUtil;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsSession;

public class PelriviaTabs implements PelriviaTabsSessionProvider.Listener {
    private final Activity currentActivity;
    /**
     * Set to zero by Destroy; ReportError and the tab callback check it and stay silent once it is
     * zero.
     */
    private volatile long peer;
    private PelriviaTabsSessionProvider sessionProvider;
    /**
     * Holds only the latest URL waiting for a session, so a second Open before the session arrives
     * replaces the first.
     */
    private String pendingUrl;
    /**
     * Remembered at launch so the finished-loading event can name the URL the tab was opened with.
     */
    private String currentUrl;
    private boolean isSupported;

    public PelriviaTabs(Activity activity, long peer) {
        this.currentActivity = activity;
        this.peer = peer;

        String customTabsPackageName = CustomTabsClient.getPackageName(
                currentActivity.getApplicationContext(), null);
        // Null means no installed package offers the Custom Tabs service. The object then stays
        // unsupported and sessionProvider stays null, so every later Open returns silently once
        // the URL passes validation.
        if (customTabsPackageName == null) {
            OnReceivedError("CustomTabsService is not supported");
            isSupported = false;
            return;
        }

        isSupported = true;
        sessionProvider = new PelriviaTabsSessionProvider(
                currentActivity,
                customTabsPackageName,
                CreateTabsCallback(),
                this);
        sessionProvider.RequestSession();
    }

    /**
     * Open url in Custom Tab
     */
    public void Open(String url) {
        // An invalid URL goes straight to OnReceivedError, before support or peer is checked.
        if (!URLUtil.isValidUrl(url)) {
            OnReceivedError("PelriviaTabs. Url is not valid");
            return;
        }

        if (sessionProvider == null) {
            return;
        }

        // A session prepared by the constructor's early request is reused here, so the tab opens
        // without waiting for a bind.
        CustomTabsSession readySession = sessionProvider.GetSession();
        if (readySession != null) {
            Launch(url, readySession);
            return;
        }

        pendingUrl = url;
        sessionProvider.RequestSession();
    }

    public boolean IsTabsSupported() {
        return isSupported;
    }

    /**
     * Afterwards Open only validates URLs, and neither the tab nor the provider reaches native
     * code through ReportError or navigation events.
     */
    public void Destroy() {
        peer = 0;
        pendingUrl = null;
        if (sessionProvider != null) {
            sessionProvider.Destroy();
            sessionProvider = null;
        }
    }

    @Override
    public void OnSessionReady(CustomTabsSession session) {
        // The pending URL is consumed once; a session that arrives with nothing pending stays in
        // the provider for the next Open.
        String url = pendingUrl;
        if (url == null) {
            return;
        }
        pendingUrl = null;
        Launch(url, session);
    }

    @Override
    public void OnBindingLost() {
        // Rebinding happens only while an Open is still waiting; otherwise the next Open triggers
        // it through RequestSession.
        if (pendingUrl != null && sessionProvider != null) {
            sessionProvider.RequestSession();
        }
    }

    @Override
    public void OnBindFailed() {
        // A failed bind with nothing pending is not an error for any caller, so nothing is
        // reported.
        if (pendingUrl == null) {
            return;
        }

        pendingUrl = null;
        ReportError("PelriviaTabs. Failed to bind CustomTabsService, url was not opened");
    }

    private void Launch(String url, CustomTabsSession session) {
        try {
            currentUrl = url;
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder(session).build();
            customTabsIntent.launchUrl(currentActivity, Uri.parse(url));
        } catch (Exception e) {
            ReportError("Failed to open PelriviaTabs. " + e.toString());
        }
    }

    private void ReportError(String errorMessage) {
        if (peer != 0) {
            OnReceivedError(errorMessage);
        }
    }

    private CustomTabsCallback CreateTabsCallback() {
        // Receives events for the session created with this callback; after Destroy they are
        // dropped.
        return new CustomTabsCallback() {
            @Override
            public void onNavigationEvent(int navigationEvent, Bundle extras) {
                if (peer == 0) {
                    return;
                }

                if (navigationEvent == NAVIGATION_FINISHED) {
                    OnBrowserFinishedLoading(currentUrl);
                } else if (navigationEvent == TAB_SHOWN) {
                    OnBrowserOpened();
                } else if (navigationEvent == TAB_HIDDEN) {
                    OnBrowserClosed();
                }
            }
        };
    }

    // Native methods are needed to notify about the result of the operation

    public native void OnBrowserOpened();

    public native void OnBrowserFinishedLoading(String url);

    public native void OnBrowserClosed();

    public native void OnReceivedError(String error);
}
