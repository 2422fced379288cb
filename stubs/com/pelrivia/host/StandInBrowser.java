/*
 * Stand-in for a Custom Tabs browser (another app, a host; not rebuilt), built on the real
 * CustomTabsService. install lists it in Robolectric's package manager for http VIEW intents and
 * for the Custom Tabs service action, and makes binding to it hand back its binder. showTab plays
 * the browser receiving the intent that was started: it tells that session the tab is shown and
 * loaded; closeTab tells it the tab is hidden.
 */
package com.pelrivia.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class StandInBrowser extends CustomTabsService {
    public static final String PACKAGE_NAME = "org.example.standinbrowser";

    private final List<CustomTabsSessionToken> sessions = new ArrayList<>();
    private CustomTabsSessionToken shownSession;

    public static StandInBrowser install(Application application) {
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = PACKAGE_NAME;
        viewer.activityInfo.name = PACKAGE_NAME + ".TabActivity";
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://")), viewer);

        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = PACKAGE_NAME;
        service.serviceInfo.name = StandInBrowser.class.getName();
        Intent connect = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage(PACKAGE_NAME);
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(connect, service);

        StandInBrowser browser = Robolectric.buildService(StandInBrowser.class).create().get();
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(connect,
                new ComponentName(PACKAGE_NAME, StandInBrowser.class.getName()), browser.onBind(connect));
        return browser;
    }

    /**
     * Runs the main looper until the activity starts a tab (the session is made on a worker
     * thread), and returns its intent, or null after five seconds.
     */
    public static Intent awaitTab(Activity activity) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            Thread.sleep(10);
        }
        return null;
    }

    public void showTab(Intent intent) {
        CustomTabsSessionToken token = CustomTabsSessionToken.getSessionTokenFromIntent(intent);
        shownSession = null;
        for (CustomTabsSessionToken session : sessions) {
            if (session.equals(token)) {
                shownSession = session;
            }
        }
        sendEvent(CustomTabsCallback.TAB_SHOWN);
        sendEvent(CustomTabsCallback.NAVIGATION_STARTED);
        sendEvent(CustomTabsCallback.NAVIGATION_FINISHED);
    }

    public void closeTab() {
        sendEvent(CustomTabsCallback.TAB_HIDDEN);
        shownSession = null;
    }

    private void sendEvent(int navigationEvent) {
        if (shownSession != null && shownSession.getCallback() != null) {
            shownSession.getCallback().onNavigationEvent(navigationEvent, null);
        }
    }

    @Override
    protected boolean warmup(long flags) {
        return true;
    }

    @Override
    protected boolean newSession(CustomTabsSessionToken sessionToken) {
        sessions.add(sessionToken);
        return true;
    }

    @Override
    protected boolean mayLaunchUrl(CustomTabsSessionToken sessionToken, Uri url, Bundle extras,
                                   List<Bundle> otherLikelyBundles) {
        return false;
    }

    @Override
    protected Bundle extraCommand(String commandName, Bundle args) {
        return null;
    }

    @Override
    protected boolean updateVisuals(CustomTabsSessionToken sessionToken, Bundle bundle) {
        return false;
    }

    @Override
    protected boolean requestPostMessageChannel(CustomTabsSessionToken sessionToken, Uri postMessageOrigin) {
        return false;
    }

    @Override
    protected int postMessage(CustomTabsSessionToken sessionToken, String message, Bundle extras) {
        return CustomTabsService.RESULT_FAILURE_DISALLOWED;
    }

    @Override
    protected boolean validateRelationship(CustomTabsSessionToken sessionToken, int relation, Uri origin,
                                           Bundle extras) {
        return false;
    }

    @Override
    protected boolean receiveFile(CustomTabsSessionToken sessionToken, Uri uri, int purpose, Bundle extras) {
        return false;
    }
}
