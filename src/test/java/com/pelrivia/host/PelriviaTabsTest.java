/*
 * Checks PelriviaTabs against StandInBrowser, installed on the application as a Custom Tabs
 * provider, by asserting the activities started and the events reported over NativeCalls. Tests
 * that expect a tab call awaitTab, because nothing is launched by Open itself while the service is
 * still binding. The last tests cover a failed bind, a dead binding and Destroy.
 */
package com.pelrivia.host;

import static com.pelrivia.host.GameHostExample.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsServiceConnection;

import com.pelrivia.android.PelriviaTabs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PelriviaTabsTest {
    private Activity activity;

    @Before
    public void setUp() {
        NativeCalls.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void opensAUrlInTheBrowserAndReportsItsEvents() throws Exception {
        StandInBrowser browser = StandInBrowser.install(activity.getApplication());
        PelriviaTabs tabs = new PelriviaTabs(activity, 7L);
        tabs.Open("https://example.com/");
        Intent tab = StandInBrowser.awaitTab(activity);
        browser.showTab(tab);
        browser.closeTab();
        // Idling lets the browser's show and close callbacks reach the native side, in the
        // asserted order: opened, finished loading with the URL, closed.
        idle();

        assertTrue(tabs.IsTabsSupported());
        assertEquals("https://example.com/", tab.getData().toString());
        assertEquals(Arrays.asList("OnBrowserOpened()", "OnBrowserFinishedLoading(https://example.com/)",
                "OnBrowserClosed()"), NativeCalls.all());
    }

    @Test
    public void withNoProviderReportsUnsupportedAndOpensNothing() {
        PelriviaTabs tabs = new PelriviaTabs(activity, 7L);
        // With no provider installed the support check fails, no activity starts, and the only
        // report is the error.
        tabs.Open("https://example.com/");
        idle();

        assertFalse(tabs.IsTabsSupported());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(Collections.singletonList("OnReceivedError(CustomTabsService is not supported)"),
                NativeCalls.all());
    }

    @Test
    public void rejectsAnInvalidUrl() {
        StandInBrowser.install(activity.getApplication());
        // No idling follows, so the URL check has to report within Open.
        new PelriviaTabs(activity, 7L).Open("example dot com");

        assertEquals(Collections.singletonList("OnReceivedError(PelriviaTabs. Url is not valid)"), NativeCalls.all());
    }

    @Test
    public void parksTheLatestUrlUntilTheSessionIsReadyThenOpensAtOnce() throws Exception {
        StandInBrowser.install(activity.getApplication());
        PelriviaTabs tabs = new PelriviaTabs(activity, 7L);
        tabs.Open("https://example.com/first");
        tabs.Open("https://example.com/second");
        // Nothing starts while the session is still binding, and the second Open replaces the
        // parked URL rather than queueing behind it.
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertEquals("https://example.com/second", StandInBrowser.awaitTab(activity).getData().toString());
        // The ternary lets assertNull pass only when a second awaitTab finds no tab, which shows
        // the first URL was dropped.
        assertNull(StandInBrowser.awaitTab(activity) == null ? null : "a second tab");

        tabs.Open("https://example.com/third");
        // Once the session is ready, Open starts the activity at once, with no looper idling in
        // between.
        assertNotNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void reportsAFailedBindOnlyWhileAUrlWaits() {
        StandInBrowser.install(activity.getApplication());
        shadowOf(activity.getApplication()).declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        PelriviaTabs tabs = new PelriviaTabs(activity, 7L);
        // A failed bind at construction reports nothing while no URL waits; the error arrives with
        // the first Open.
        assertTrue(NativeCalls.all().isEmpty());

        tabs.Open("https://example.com/");
        assertEquals(Collections.singletonList(
                "OnReceivedError(PelriviaTabs. Failed to bind CustomTabsService, url was not opened)"), NativeCalls.all());
    }

    @Test
    public void rebindsWhenTheBindingDiesWithAUrlWaiting() throws Exception {
        StandInBrowser.install(activity.getApplication());
        PelriviaTabs tabs = new PelriviaTabs(activity, 7L);
        tabs.Open("https://example.com/");
        // The first bound connection, cast to CustomTabsServiceConnection, gets onBindingDied
        // while the URL is still parked. The URL is expected to open anyway, with nothing
        // reported, so the binding must be made again.
        List<ServiceConnection> bound = shadowOf(activity.getApplication()).getBoundServiceConnections();
        ((CustomTabsServiceConnection) bound.get(0)).onBindingDied(new ComponentName(StandInBrowser.PACKAGE_NAME, "x"));

        assertEquals("https://example.com/", StandInBrowser.awaitTab(activity).getData().toString());
        assertTrue(NativeCalls.all().isEmpty());
    }

    @Test
    public void reportsNothingAfterDestroy() throws Exception {
        StandInBrowser browser = StandInBrowser.install(activity.getApplication());
        PelriviaTabs tabs = new PelriviaTabs(activity, 7L);
        tabs.Open("https://example.com/");
        Intent tab = StandInBrowser.awaitTab(activity);
        // Destroy comes after the tab opened, so the later Open and the browser's show and close
        // events must all stay silent.
        tabs.Destroy();
        tabs.Open("https://example.com/again");
        browser.showTab(tab);
        browser.closeTab();
        idle();

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(NativeCalls.all().isEmpty());
    }
}
