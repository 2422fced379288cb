/*
 * The example start: plays the game engine's part (the host, not rebuilt) for each job, on
 * Robolectric's Android, and prints what the native side received. Run with
 * mvn -q test -Dtest=GameHostExample
 */
package com.pelrivia.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.dorvoza.mrs.MrsMainThreadWatchdog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pelrivia.android.AndroidNotificationPreview;

import com.pelrivia.android.PelriviaTabs;
import com.pelrivia.android.PelriviaWebView;
import com.pelrivia.android.TouchHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameHostExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PelriviaWebView web = webView(activity);
        tabs(activity);
        preview(activity, web.GetWebView());
        web.Destroy();
        touches(activity);
        watchdog();
    }

    private void preview(Activity activity, WebView webView) throws Exception {
        System.out.println("== notification preview (job 8)");
        AndroidNotificationPreview preview = new AndroidNotificationPreview(activity, 3003L, webView,
                1500, 0.8f, 8f, 0.25f, 0.1f);
        preview.SetSizeSettings(0.9f, 0.2f, 0.5f, 0.3f);
        call(preview, "StartLoadingAnimation");
        idleFor(1500);
        call(preview, "ShowWithAnimation");
        idleFor(300);
        ViewGroup popup = (ViewGroup) webView.getParent().getParent();
        System.out.println("popup " + popup.getWidth() + "x" + popup.getHeight());
        View closeButton = popup.getChildAt(2);
        swipe(popup, closeButton.getLeft() + closeButton.getWidth() / 2f,
                closeButton.getTop() + closeButton.getHeight() / 2f, 0, 1);
        swipe(popup, popup.getWidth() / 2f, popup.getHeight() / 2f, -150, 1000);
        RuntimeEnvironment.setQualifiers("+land");
        activity.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        idle();
        System.out.println("landscape popup " + popup.getWidth() + "x" + popup.getHeight());
        call(preview, "Close");
        call(preview, "Delete");
        swipe(popup, closeButton.getLeft() + closeButton.getWidth() / 2f,
                closeButton.getTop() + closeButton.getHeight() / 2f, 0, 1);
        RuntimeEnvironment.setQualifiers("+port");
    }

    /** A finger put down at (x, y) on the popup's root, moved by dy over the given time, lifted. */
    static void swipe(View popup, float x, float y, float dy, long millis) {
        long down = SystemClock.uptimeMillis();
        popup.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 5; step++) {
            popup.dispatchTouchEvent(MotionEvent.obtain(down, down + millis * step / 5,
                    MotionEvent.ACTION_MOVE, x, y + dy * step / 5, 0));
        }
        popup.dispatchTouchEvent(MotionEvent.obtain(down, down + millis, MotionEvent.ACTION_UP, x, y + dy, 0));
        idleFor(300);
    }

    private void touches(Activity activity) {
        System.out.println("== touch routing (job 9)");
        FrameLayout content = new FrameLayout(activity);
        View target = new View(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(200, 100);
        params.leftMargin = 30;
        params.topMargin = 40;
        content.addView(target, params);
        content.setOnTouchListener((view, event) -> {
            System.out.println("activity got action " + event.getActionMasked());
            return true;
        });
        activity.setContentView(content);
        TouchHelper.setTouchListener(target);
        idle();
        ShadowTouchHelper.setConsumed(true);
        touchInside(activity, target, MotionEvent.ACTION_DOWN);
        ShadowTouchHelper.setConsumed(false);
        touchInside(activity, target, MotionEvent.ACTION_DOWN);
    }

    /** Touches the activity's window 20, 30 px into the view, with the given action. */
    static boolean touchInside(Activity activity, View view, int action) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return activity.getWindow().getDecorView().dispatchTouchEvent(
                MotionEvent.obtain(0, 0, action, at[0] + 20, at[1] + 30, 0));
    }

    private void watchdog() throws Exception {
        System.out.println("== main-thread watchdog (job 10)");
        Thread unity = startUnityMain();
        MrsMainThreadWatchdog.start();
        MrsMainThreadWatchdog.start();
        stallMainThreadFor(5000, 1000);
        List<String> logged = watchdogLog();
        for (String message : logged) {
            System.out.println("MrsWatchdog: " + message);
        }
        System.out.println("Crashlytics got the same text: "
                + logged.equals(FirebaseCrashlytics.getInstance().getMessages()));
        unity.interrupt();
    }

    /** Starts an idle thread named as the engine's main thread, whose stack the watchdog notes. */
    static Thread startUnityMain() {
        Thread unity = new Thread(() -> {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException ignored) {
            }
        }, "UnityMain");
        unity.setDaemon(true);
        unity.start();
        return unity;
    }

    /** Moves Robolectric's clock on while the main looper runs nothing, then lets it run the ping. */
    static void stallMainThreadFor(long millis, long step) throws InterruptedException {
        Thread.sleep(700);
        for (long stalled = 0; stalled < millis; stalled += step) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(step));
            Thread.sleep(600);
        }
        idle();
        Thread.sleep(1100);
    }

    static List<String> watchdogLog() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MrsWatchdog")) {
            messages.add(item.msg);
        }
        return messages;
    }

    private void tabs(Activity activity) throws Exception {
        System.out.println("== Custom Tabs (job 7)");
        StandInBrowser browser = StandInBrowser.install(activity.getApplication());
        PelriviaTabs tabs = new PelriviaTabs(activity, 2002L);
        System.out.println("supported: " + tabs.IsTabsSupported());
        for (String url : new String[]{"https://example.com/first", "https://example.com/second"}) {
            tabs.Open(url);
            Intent tab = StandInBrowser.awaitTab(activity);
            System.out.println("browser shows " + tab.getData());
            browser.showTab(tab);
            idle();
            browser.closeTab();
            idle();
        }
        tabs.Open("not a url");
        tabs.Destroy();
    }

    private PelriviaWebView webView(Activity activity) throws Exception {
        System.out.println("== web view (jobs 1-6)");
        BitmapWebSurface surface = new BitmapWebSurface(320, 240);
        PelriviaWebView web = new PelriviaWebView(activity, surface, 320, 240, 1, 1001L);
        WebView view = web.GetWebView();
        ShadowWebView renderer = shadowOf(view);
        renderer.performSuccessfulPageLoadClientCallbacks();

        web.LoadUrl("https://example.com/");
        idle();
        web.LoadData("<a href='https://example.com/next'>next</a>", "https://example.com/");
        idle();
        renderer.getWebViewClient().onReceivedHttpError(view, new PageRequest("https://example.com/missing", true),
                new WebResourceResponse("text/html", "UTF-8", 404, "Not Found", null,
                        new ByteArrayInputStream(new byte[0])));

        web.Touch(10, 20);
        renderer.getWebViewClient().shouldOverrideUrlLoading(view, new PageRequest("https://example.com/next", true));

        web.EvaluateJavascript("1 + 1", 7);
        renderer.getLastEvaluatedJavascriptCallback().onReceiveValue("2");

        web.AddScriptMessageHandler("native");
        Object messenger = renderer.getJavascriptInterface("native");
        call(messenger, "postMessage", "hello from the page");

        web.SetNavigationMode(1);
        web.AddDocumentStartScript("window.started = true;");
        web.LoadUrl("https://example.com/followed");
        idle();
        System.out.println("document-start script evaluated: " + renderer.getLastEvaluatedJavascript());
        renderer.getWebViewClient().shouldOverrideUrlLoading(view, new PageRequest("tel:123", true));

        System.out.println("DrawFrame: " + web.DrawFrame() + ", frames posted: " + surface.GetPostedFrames());
        System.out.println("CaptureTexture is the surface's bitmap: " + (call(web, "CaptureTexture") == surface.GetBitmap()));

        web.Resize(400, 300);
        web.SetVisible(true);
        System.out.println("shown, in a window: " + (view.getParent() != null) + ", parent " + view.getParent());
        web.SetVisible(false);
        System.out.println("hidden, in a window: " + (view.getParent() != null) + ", visibility " + view.getVisibility());
        return web;
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls a method the way native code does over JNI, whatever its Java visibility. */
    static Object call(Object target, String name, Object... args) throws Exception {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                // Matches on name and argument count only, walking up from the runtime class and
                // taking the first hit from getDeclaredMethods, whose order is unspecified. JNI's
                // GetMethodID instead selects a method by name and full type signature, so
                // overloads of equal arity can resolve differently here.
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    return method.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
