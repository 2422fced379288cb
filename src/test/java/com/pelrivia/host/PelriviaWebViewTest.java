/*
 * Exercises PelriviaWebView on Robolectric's WebView by calling the WebViewClient it installs
 * directly and reading NativeCalls. The tests cover page loads, clicks inferred from a Touch
 * followed by a navigation, navigation modes 1 and 2, and script evaluation and messaging. They
 * also cover drawing into a BitmapWebSurface, the panel window, a crashed renderer and Destroy.
 */
package com.pelrivia.host;

import static com.pelrivia.host.GameHostExample.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelrivia.android.PelriviaWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PelriviaWebViewTest {
    private Activity activity;
    private BitmapWebSurface surface;
    private PelriviaWebView web;
    private WebView view;
    private WebViewClient client;

    @Before
    public void setUp() {
        NativeCalls.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        surface = new BitmapWebSurface(64, 48);
        // The fifth argument is 1 here; with 0, as in the drawing test, DrawFrame returns false.
        web = new PelriviaWebView(activity, surface, 64, 48, 1, 42L);
        view = web.GetWebView();
        client = shadowOf(view).getWebViewClient();
    }

    private static PageRequest request(String url) {
        // Every request passes true except one in the follow-mode test, where a false request with
        // a market URL still loads.
        return new PageRequest(url, true);
    }

    @Test
    public void loadsPagesAndReportsHttpErrors() {
        // performSuccessfulPageLoadClientCallbacks makes the shadow fire page-started and
        // page-finished for each load, so each load yields one OnHtmlLoaded once the main looper
        // is idled.
        shadowOf(view).performSuccessfulPageLoadClientCallbacks();
        web.LoadUrl("https://example.com/");
        shadowOf(Looper.getMainLooper()).idle();
        web.LoadData("<p>hi</p>", "https://example.com/base");
        shadowOf(Looper.getMainLooper()).idle();
        client.onReceivedHttpError(view, request("https://example.com/x"), new WebResourceResponse(
                "text/html", "UTF-8", 404, "Not Found", null, new ByteArrayInputStream(new byte[0])));

        assertEquals("<p>hi</p>", shadowOf(view).getLastLoadDataWithBaseURL().data);
        assertEquals(Arrays.asList("OnHtmlLoaded()", "OnHtmlLoaded()",
                "OnReceivedError(404, Not Found\nUrl: https://example.com/x)"), NativeCalls.all());
    }

    @Test
    public void reportsLoadedOncePerPageStart() {
        client.onPageStarted(view, "https://example.com/", null);
        client.onPageFinished(view, "https://example.com/");
        // A second finish for the same start adds nothing; a fresh onPageStarted is needed before
        // OnHtmlLoaded is reported again.
        client.onPageFinished(view, "https://example.com/");
        assertEquals(Collections.singletonList("OnHtmlLoaded()"), NativeCalls.all());

        client.onPageStarted(view, "https://example.com/2", null);
        client.onPageFinished(view, "https://example.com/2");
        assertEquals(2, NativeCalls.all().size());
    }

    @Test
    public void touchTurnsTheNextNavigationIntoAClick() {
        web.Touch(5, 5);
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://example.com/ad")));
        // Returning true cancels the navigation, and the click flag is already cleared by the time
        // it returns.
        assertFalse(web.IsUnderClickProcessing());
        assertEquals(Collections.singletonList("OnClicked(https://example.com/ad)"), NativeCalls.all());

        long now = SystemClock.uptimeMillis();
        // A real DOWN on the WebView after the click is expected to report the same URL again, as
        // the second entry.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals("OnClicked(https://example.com/ad)", NativeCalls.all().get(1));
    }

    @Test
    public void navigationIsAClickOnlyAfterTouchAndNotWhileLoading() {
        assertFalse(client.shouldOverrideUrlLoading(view, request("https://example.com/a")));

        web.Touch(5, 5);
        web.ResetClickProcessing();
        // ResetClickProcessing drops a pending Touch, and so does a page start that follows Touch,
        // so neither navigation counts as a click and nothing is reported.
        assertFalse(client.shouldOverrideUrlLoading(view, request("https://example.com/b")));

        web.Touch(5, 5);
        client.onPageStarted(view, "https://example.com/redirect", null);
        assertFalse(client.shouldOverrideUrlLoading(view, request("https://example.com/c")));
        assertTrue(NativeCalls.all().isEmpty());
    }

    @Test
    public void followModeLoadsWebAndInternalUrlsAndBlocksOthers() {
        web.SetNavigationMode(1);
        assertFalse(client.shouldOverrideUrlLoading(view, request("https://example.com/")));
        assertFalse(client.shouldOverrideUrlLoading(view, request("about:blank")));
        // In mode 1 a market URL is blocked only when the request's flag is true, while https and
        // about: URLs load.
        assertFalse(client.shouldOverrideUrlLoading(view, new PageRequest("market://frame", false)));
        assertTrue(client.shouldOverrideUrlLoading(view, request("market://details?id=1")));
        client.onPageStarted(view, "https://example.com/", null);
        // Only the https start is reported; the data: start adds nothing.
        client.onPageStarted(view, "data:text/html,x", null);

        assertEquals(Arrays.asList("OnNavigationBlocked(market://details?id=1)",
                "OnNavigationStarted(https://example.com/)"), NativeCalls.all());
    }

    @Test
    public void blockModeCancelsWebUrlsAndLetsInternalOnesLoad() {
        web.SetNavigationMode(2);
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://example.com/")));
        assertFalse(client.shouldOverrideUrlLoading(view, request("javascript:void(0)")));
        // Mode 2 cancels https but lets javascript: load, and its single entry is a Log rather
        // than the OnNavigationBlocked that mode 1 reports.
        client.onPageStarted(view, "https://example.com/", null);

        assertEquals(Collections.singletonList("Log(Navigation blocked: https://example.com/)"), NativeCalls.all());
    }

    @Test
    public void scriptsReturnResultsMessagesAndRunAtDocumentStart() throws Exception {
        web.EvaluateJavascript("1 + 1", 9);
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("2");
        web.AddScriptMessageHandler("bridge");
        call(shadowOf(view).getJavascriptInterface("bridge"), "postMessage", "ping");
        // The page's postMessage is reported only after the main looper runs, so the message is
        // posted to it rather than reported on the calling thread.
        shadowOf(Looper.getMainLooper()).idle();
        web.AddDocumentStartScript("window.x = 1;");
        web.SetNavigationMode(1);
        // Without the androidx.webkit feature the script is evaluated on page start, which is why
        // it is the last evaluated script here.
        client.onPageStarted(view, "https://example.com/", null);

        assertEquals("window.x = 1;", shadowOf(view).getLastEvaluatedJavascript());
        assertEquals(Arrays.asList("OnEvaluateJavascriptResult(9, 2)", "OnJavaScriptMessage(ping)",
                "Log(androidx.webkit document start scripts unavailable, injecting on page start)",
                "OnNavigationStarted(https://example.com/)"), NativeCalls.all());
    }

    @Test
    public void callbackIdZeroAsksForNoResult() {
        web.EvaluateJavascript("track()", 0);
        assertEquals("track()", shadowOf(view).getLastEvaluatedJavascript());
        // Id 0 still evaluates the script but passes no callback, so no result can be reported.
        assertNull(shadowOf(view).getLastEvaluatedJavascriptCallback());
    }

    @Test
    public void drawsThePageIntoTheSurfaceAndHandsBackItsBitmap() throws Exception {
        assertTrue(web.DrawFrame());
        assertSame(surface.GetBitmap(), call(web, "CaptureTexture"));
        // CaptureTexture returns the surface's own bitmap, and two frames have been posted across
        // the DrawFrame and CaptureTexture calls.
        assertEquals(2, surface.GetPostedFrames());

        PelriviaWebView uncaptured = new PelriviaWebView(activity, surface, 64, 48, 0, 43L);
        assertFalse(uncaptured.DrawFrame());
    }

    @Test
    public void showsHidesAndResizesItsPanelWindow() {
        web.Resize(80, 60);
        web.SetVisible(true);
        assertNotNull(view.getParent());
        // The size set by Resize before showing becomes the attached WebView's layout params: 80
        // by 60.
        assertEquals(80, view.getLayoutParams().width);
        assertEquals(60, view.getLayoutParams().height);

        web.SetVisible(false);
        assertNull(view.getParent());
        web.SetVisible(true);
        // Hiding detaches the WebView from its window, and showing again reattaches it.
        assertNotNull(view.getParent());
    }

    @Test
    public void rendererCrashDropsTheViewAndReportsOnce() {
        RenderProcessGoneDetail detail = new RenderProcessGoneDetail() {
            @Override
            public boolean didCrash() {
                return true;
            }

            @Override
            public int rendererPriorityAtExit() {
                return 0;
            }
        };
        web.SetVisible(true);
        // Returning true from onRenderProcessGone tells the framework the app handled the crash.
        // The view is then dropped and DrawFrame fails, and LoadUrl on the dead view must not
        // throw.
        assertTrue(client.onRenderProcessGone(view, detail));
        assertNull(web.GetWebView());
        assertNull(view.getParent());
        assertFalse(web.DrawFrame());
        web.LoadUrl("https://example.com/");
        assertEquals("OnCrashed()", NativeCalls.all().get(0));
    }

    @Test
    public void staysSilentAfterDestroy() {
        web.Touch(5, 5);
        web.SetVisible(true);
        web.Destroy();
        assertNull(view.getParent());
        client.onPageStarted(view, "https://example.com/", null);
        client.onPageFinished(view, "https://example.com/");
        client.shouldOverrideUrlLoading(view, request("https://example.com/ad"));
        // A null detail is passed as well, and after Destroy no callback, the crash path included,
        // may report anything.
        client.onRenderProcessGone(view, null);

        assertTrue(shadowOf(view).wasDestroyCalled());
        assertTrue(NativeCalls.all().isEmpty());
    }
}
