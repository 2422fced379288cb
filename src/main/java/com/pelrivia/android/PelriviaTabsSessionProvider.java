/*
 * Owns the binding to one browser's Custom Tabs service and the single session made from it, and
 * passes sessions and binding failures to its Listener. RequestSession binds when no connection
 * exists, or creates a session once a client is connected. Session creation runs on a daemon
 * thread, and its result is posted back to the main looper before any field changes. Connection
 * and session callbacks pass through guards that drop results from replaced connections, stale
 * clients or a destroyed provider. Destroy is final: later requests are ignored.
 */
package com.pelrivia.android;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

class PelriviaTabsSessionProvider {
    private static final String TAG = "PelriviaTabs";

    interface Listener {
        void OnSessionReady(CustomTabsSession session);

        // Called when the service binding dies after it was established.
        void OnBindingLost();

        void OnBindFailed();
    }

    private final Activity currentActivity;
    private final String browserPackageName;
    private final CustomTabsCallback tabsCallback;
    private final Listener listener;
    /**
     * Carries session results from the worker thread back to the main thread.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    private CustomTabsServiceConnection tabsServiceConnection;
    private CustomTabsClient tabsClient;
    private CustomTabsSession tabsSession;
    /**
     * True while a worker thread is creating a session, so repeated requests do not start a second
     * thread.
     */
    private boolean isSessionRequested;
    private boolean isDestroyed;

    PelriviaTabsSessionProvider(
            Activity currentActivity,
            String browserPackageName,
            CustomTabsCallback tabsCallback,
            Listener listener) {
        this.currentActivity = currentActivity;
        this.browserPackageName = browserPackageName;
        this.tabsCallback = tabsCallback;
        this.listener = listener;
    }

    CustomTabsSession GetSession() {
        return tabsSession;
    }

    void RequestSession() {
        // An existing session ends the request at once and the listener is not called again for
        // it.
        if (isDestroyed || tabsSession != null) {
            return;
        }

        // Without a connection nothing is bound yet; the session is then created from
        // onCustomTabsServiceConnected.
        if (tabsServiceConnection == null) {
            Bind();
            return;
        }

        CreateSession();
    }

    void Destroy() {
        isDestroyed = true;
        Unbind();
    }

    private void Bind() {
        CustomTabsServiceConnection serviceConnection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                // The identity check ignores callbacks from a connection that Unbind has already
                // cleared or that a later Bind has replaced.
                if (isDestroyed || tabsServiceConnection != this) {
                    return;
                }

                tabsClient = client;
                // A new client invalidates any session made by an earlier one.
                tabsSession = null;
                isSessionRequested = false;
                CreateSession();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                if (tabsServiceConnection != this) {
                    return;
                }

                tabsClient = null;
                tabsSession = null;
                isSessionRequested = false;
            }

            @Override
            public void onBindingDied(ComponentName name) {
                if (tabsServiceConnection != this) {
                    return;
                }

                // Unbind clears the connection first, so a RequestSession from the listener takes
                // the Bind path with a fresh connection.
                Unbind();
                listener.OnBindingLost();
            }
        };

        // Stored before binding so the identity checks in the callbacks match this connection.
        tabsServiceConnection = serviceConnection;

        boolean isBound = false;
        try {
            isBound = CustomTabsClient.bindCustomTabsService(
                    currentActivity,
                    browserPackageName,
                    serviceConnection);
        } catch (Exception e) {
            Log.e(TAG, "Error during bind: " + e.getMessage());
        }

        // A false result and an exception both count as failure: the state is cleared and the
        // listener is told.
        if (!isBound) {
            Unbind();
            listener.OnBindFailed();
        }
    }

    private void Unbind() {
        if (tabsServiceConnection != null) {
            try {
                currentActivity.unbindService(tabsServiceConnection);
            } catch (Exception e) {
                Log.e(TAG, "Error during unbind: " + e.getMessage());
            }
        }

        tabsServiceConnection = null;
        tabsClient = null;
        tabsSession = null;
        isSessionRequested = false;
    }

    private void CreateSession() {
        // Captured locally so the worker thread and the later check in OnSessionCreated use the
        // same client instance.
        CustomTabsClient client = tabsClient;
        if (client == null || tabsSession != null || isSessionRequested) {
            return;
        }

        isSessionRequested = true;
        Thread thread = new Thread(() -> {
            CustomTabsSession session = NewSession(client);
            // Posted even when the session is null, so isSessionRequested is reset on the main
            // thread and a later request can retry.
            uiHandler.post(() -> OnSessionCreated(client, session));
            // Warmup runs on the worker after the post, so it does not delay delivery of the
            // session.
            Warmup(client);
        }, "PelriviaTabs");
        thread.setDaemon(true);
        thread.start();
    }

    private CustomTabsSession NewSession(CustomTabsClient client) {
        CustomTabsSession session = null;
        try {
            session = client.newSession(tabsCallback);
        } catch (Exception e) {
            Log.e(TAG, "Custom Tabs session was not created: " + e.getMessage());
        }
        return session;
    }

    private void Warmup(CustomTabsClient client) {
        try {
            client.warmup(0);
        } catch (Exception e) {
            Log.e(TAG, "Custom Tabs warmup failed: " + e.getMessage());
        }
    }

    private void OnSessionCreated(CustomTabsClient client, CustomTabsSession session) {
        // A reply for a client that a disconnect, unbind or reconnect has since replaced is
        // dropped, leaving the newer state untouched.
        if (isDestroyed || tabsClient != client) {
            return;
        }

        isSessionRequested = false;
        tabsSession = session;
        // A failed creation leaves tabsSession null and is reported as a failed bind, so a
        // waiting Open is not left without an outcome.
        if (session != null) {
            listener.OnSessionReady(session);
        } else {
            listener.OnBindFailed();
        }
    }
}
