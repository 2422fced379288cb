/*
 * Wraps a fixed-size Android WebView that is either drawn into an IWebSurface canvas or shown as a
 * panel window, and relays page, click, navigation, JavaScript and crash events to the native
 * methods. The constructor configures settings and installs a WebViewClient whose callbacks update
 * the loading flags. Depending on navigationMode, that client lets a navigation proceed, cancels
 * it, or reports it as a click. Callers drive the view with LoadUrl, LoadData, Touch,
 * EvaluateJavascript and DrawFrame. Destroy sets isDestroying, zeroes peer and destroys the view,
 * after which the client callbacks skip reporting; a crashed renderer also drops the view, so many
 * methods check webView for null or catch exceptions.
 */
package com.pelrivia.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class PelriviaWebView {
    private WebView webView;
    private WebViewClient webViewClient;
    /**
     * Window parameters used when SetVisible attaches the view; Resize keeps their size in step.
     */
    WindowManager.LayoutParams layoutParams;
    private Activity mainActivity;
    private IWebSurface webSurface;
    private int width;
    private int height;
    /**
     * True from page start to page finish; in default mode, navigation requests during this span
     * load without click handling.
     */
    private boolean isLoading = false;
    /**
     * Keeps OnHtmlLoaded to one call per page start, since onPageFinished can fire more than once.
     */
    private boolean isAlreadyLoaded = false;

    /**
     * Set by Touch and cleared when a navigation is turned into a click, or by
     * ResetClickProcessing.
     */
    boolean isUnderClickProcessing = false;

    private static final int NAVIGATION_DEFAULT = 0;
    private static final int NAVIGATION_FOLLOW = 1;
    private static final int NAVIGATION_BLOCK = 2;
    /**
     * Holds one of the three NAVIGATION constants; SetNavigationMode writes it and the WebView
     * callbacks read it.
     */
    private volatile int navigationMode = NAVIGATION_DEFAULT;
    private String documentStartScript = null;
    /**
     * False when the androidx feature was unavailable; onPageStarted then injects the script
     * itself in follow mode.
     */
    private boolean documentStartScriptInstalled = false;

    /**
     * Last URL loaded or clicked; a press on the view reports it through OnClicked.
     */
    private String lastUrl = "";
    private final AtomicBoolean isDestroying = new AtomicBoolean(false);
    private volatile long peer;

    /**
     * The capture mode is a bit mask: the bit worth 1 selects bitmap capture and the bit worth 2
     * surface capture, so 3 turns both on and 0 turns capture off.
     */
    private static final int NO_CAPTURING = 0;
    private static final int BITMAP_CAPTURING = 0x00000001;
    private static final int SURFACE_CAPTURING = 0x00000002;

    private boolean isCapturingBitmap = false;
    private boolean isCapturingToSurface = false;
    private boolean isCapturingEnabled = false;

    public PelriviaWebView(Activity mainActivity, IWebSurface webSurface, int width, int height, int useCaptureMode, long peer) {
        this.peer = peer;
        this.mainActivity = mainActivity;
        this.isCapturingBitmap = (useCaptureMode & BITMAP_CAPTURING) != 0;
        this.isCapturingToSurface = (useCaptureMode & SURFACE_CAPTURING) != 0;
        // DrawFrame depends only on the mode being nonzero, not on which bits are set.
        this.isCapturingEnabled = useCaptureMode != NO_CAPTURING;
        this.webSurface = webSurface;
        this.width = width;
        this.height = height;
        webView = new WebView(this.mainActivity);
        if (isCapturingBitmap || isCapturingToSurface) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // Laying the view out by hand gives it a size to draw at even while it is not attached to
        // any window.
        webView.layout(0, 0, width, height);
        WebSettings settings = webView.getSettings();
        settings.setLoadWithOverviewMode(false);
        settings.setUseWideViewPort(false);
        // Enable Javascript
        settings.setJavaScriptEnabled(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        settings.setMediaPlaybackRequiresUserGesture(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setInitialScale(100);
        // Allow with third party cookies enabled
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        webViewClient = new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                isLoading = true;
                isAlreadyLoaded = false;
                super.onPageStarted(view, url, favicon);
                if (navigationMode == NAVIGATION_FOLLOW
                        && !isDestroying.get()
                        && url != null
                        && IsWebUrl(url)) {
                    // Fallback for a script that AddDocumentStartScript could not install
                    // natively: it is evaluated at the start of each followed web navigation.
                    if (!documentStartScriptInstalled && documentStartScript != null) {
                        view.evaluateJavascript(documentStartScript, null);
                    }
                    OnNavigationStarted(url);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                isLoading = false;
                super.onPageFinished(view, url);

                // Reports only the first finish after each page start, and stores its URL for
                // later touches.
                if (!isDestroying.get() && webView != null) {
                    if (!isAlreadyLoaded) {
                        isAlreadyLoaded = true;

                        lastUrl = url;
                        OnHtmlLoaded();
                    }
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                if (!isDestroying.get() && webView != null) {
                    if (response != null) {
                        int statusCode = response.getStatusCode();
                        // For a 404, native code gets code 404 and the reason phrase followed by a
                        // line holding the request URL.
                        String errorMessage = response.getReasonPhrase() + "\nUrl: " + request.getUrl().toString();
                        OnReceivedError(statusCode, errorMessage);
                    }
                }
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // Returning true tells WebView the app handled the lost renderer, so the app
                // process is not killed. The dead view cannot be reused, so it is taken out of
                // its panel window, destroyed and cleared before OnCrashed.
                if (isDestroying.get()) {
                    return true;
                }

                if (webView != null) {
                    WebView oldWebView = webView;
                    webView = null;
                    RemovePanelWindow(oldWebView);
                    oldWebView.destroy();
                }

                OnCrashed();
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels the load and false lets WebView load it. Follow and block
                // modes decide first; in default mode, redirects during a load pass through, and
                // the first navigation after Touch is cancelled and reported as a click.
                if (navigationMode == NAVIGATION_FOLLOW) {
                    return HandleFollowedNavigation(request);
                }

                if (navigationMode == NAVIGATION_BLOCK) {
                    return HandleBlockedNavigation(request);
                }

                if (isLoading) {
                    return false;
                }

                if (!isDestroying.get() && webView != null) {
                    // In default mode, a navigation with no pending Touch loads normally.
                    if (isUnderClickProcessing) {
                        isUnderClickProcessing = false;
                        lastUrl = request.getUrl().toString();
                        OnClicked(request.getUrl().toString());
                        return true;
                    }
                }
                return false;
            }
        };
        webView.setWebViewClient(webViewClient);
        // Returning true consumes every touch delivered through dispatch, so none reaches the page
        // this way; outside follow mode a press reports lastUrl as a click. Touch calls
        // onTouchEvent directly and so bypasses this listener.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN && navigationMode != NAVIGATION_FOLLOW) {
                    OnClicked(lastUrl);
                }
                return true;
            }
        });

        // Set output params
        layoutParams = new WindowManager.LayoutParams(width, height,
                WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        // The panel is pinned to the top-left corner at offset 0,0; FLAG_NOT_TOUCHABLE lets real
        // touches pass to the windows beneath.
        layoutParams.gravity = Gravity.START | Gravity.TOP;
        layoutParams.x = 0;
        layoutParams.y = 0;
    }

    public void SetWebContentsDebuggingEnabled(boolean enabled) {
        if (webView != null) {
            // The static setting applies to every WebView in the process. The logging chrome
            // client is installed whether debugging is being enabled or disabled.
            WebView.setWebContentsDebuggingEnabled(enabled);
            webView.setWebChromeClient(new LoggingWebChromeClient());
        }
    }

    public boolean DrawFrame() {
        if (!isCapturingEnabled) {
            return false;
        }

        if (!isDestroying.get() && webView != null && webSurface != null) {
            // A null canvas skips the frame and returns false.
            Canvas canvas = webSurface.GetCanvas();
            if (canvas == null) {
                Log.w("Pelrivia", "Canvas is null!");
                return false;
            }

            webView.draw(canvas);
            // The result is the surface's own success flag for posting the canvas.
            return webSurface.UnlockAndPostCanvas(canvas);
        } else {
            Log.e("Pelrivia", "Java DrawFrame. Skipped because isDestroying.get() || webView == null || webSurface == null");
            return false;
        }
    }

    private Bitmap CaptureTexture() {
        // Draws a frame first so the bitmap shows the current page; after Destroy clears the
        // surface it returns null.
        DrawFrame();
        return webSurface == null ? null : webSurface.GetBitmap();
    }

    public void LoadData(String data, String url) {
        try {
            isAlreadyLoaded = true;
            // The base URL resolves relative links in the data and serves as the page origin; the
            // content is always treated as UTF-8 HTML.
            webView.loadDataWithBaseURL(url, data, "text/html; charset=utf-8", "UTF-8", null);
        } catch (Exception ex) {
            Log(ex.toString());
        }
    }

    public void LoadUrl(String url) {
        try {
            webView.loadUrl(url);
        } catch (Exception ex) {
            Log(ex.toString());
        }
    }

    public void EvaluateJavascript(String script, long callbackId) {
        if (webView == null) {
            return;
        }

        // Id 0 means no result is wanted; any other id is passed back with the script's result
        // string so native code can match the reply.
        if (callbackId == 0) {
            webView.evaluateJavascript(script, null);
            return;
        }

        webView.evaluateJavascript(script, result -> OnEvaluateJavascriptResult(callbackId, result));
    }

    public void Touch(int x, int y) {
        try {
            // Set before the tap so that a navigation the tap causes is caught in
            // shouldOverrideUrlLoading as a click.
            isUnderClickProcessing = true;

            // Both events share a down time and an event time 100 ms later; passing them straight
            // to onTouchEvent delivers a tap at (x, y) in view coordinates.
            long downTime = SystemClock.uptimeMillis();
            long eventTime = SystemClock.uptimeMillis() + 100;

            if (webView != null) {
                webView.onTouchEvent(MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, x, y, 0));
                webView.onTouchEvent(MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_UP, x, y, 0));
            }
        } catch (Exception ex) {
            Log(ex.toString());
        }
    }

    public void SetVisible(boolean visible) {
        try {
            webView.setVisibility(visible ? View.VISIBLE : View.GONE);
            ViewParent parent = webView.getParent();
            // A view with no parent is attached as a panel window using layoutParams. Hiding
            // removes it only when it is a window's root, whose parent is not a View; inside a
            // layout the view just becomes GONE.
            if (visible && parent == null) {
                WindowManager windowManager = (WindowManager) mainActivity.getSystemService(Context.WINDOW_SERVICE);
                windowManager.addView(webView, layoutParams);
            } else if (!visible && parent != null && !(parent instanceof View)) {
                WindowManager windowManager = (WindowManager) mainActivity.getSystemService(Context.WINDOW_SERVICE);
                windowManager.removeView(webView);
            }
        } catch (Exception ex) {
            Log(ex.toString());
        }
    }

    public void Resize(int width, int height) {
        Log.d("Pelrivia", "Call Resize");
        this.width = width;
        this.height = height;
        Log.d("Pelrivia", "Change webview layout");
        // The stored size takes effect when SetVisible next adds the window; the view itself is
        // laid out again at once.
        layoutParams.width = width;
        layoutParams.height = height;
        if (webView != null) {
            webView.layout(0, 0, width, height);
        }
    }

    public void SetNavigationMode(int mode) {
        // Takes 0 for default click handling, 1 to follow links or 2 to block them; any other
        // value matches no branch and behaves like 0.
        navigationMode = mode;
    }

    public void AddDocumentStartScript(String script) {
        if (webView == null || script == null || script.isEmpty()) {
            return;
        }

        // Stored in either case; onPageStarted uses it only when the install below failed.
        documentStartScript = script;
        documentStartScriptInstalled = InstallDocumentStartScript(script);
        if (!documentStartScriptInstalled) {
            Log("androidx.webkit document start scripts unavailable, injecting on page start");
        }
    }

    private boolean InstallDocumentStartScript(String script) {
        // Reflection lets this run without androidx.webkit on the classpath: a missing class, a
        // missing member or an unsupported feature all yield false. The "*" rule applies the
        // script to every origin.
        try {
            Class<?> webViewFeatureClass = Class.forName("androidx.webkit.WebViewFeature");
            String documentStartScriptFeature = (String) webViewFeatureClass
                    .getField("DOCUMENT_START_SCRIPT")
                    .get(null);
            Method isFeatureSupported = webViewFeatureClass
                    .getMethod("isFeatureSupported", String.class);
            Object isSupported = isFeatureSupported.invoke(null, documentStartScriptFeature);
            // Anything but Boolean.TRUE, including null, counts as unsupported.
            if (!Boolean.TRUE.equals(isSupported)) {
                return false;
            }

            Class<?> webViewCompatClass = Class.forName("androidx.webkit.WebViewCompat");
            Method addDocumentStartJavaScript = webViewCompatClass.getMethod(
                    "addDocumentStartJavaScript",
                    WebView.class,
                    String.class,
                    Set.class);
            addDocumentStartJavaScript.invoke(null, webView, script, Collections.singleton("*"));
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    private static boolean IsWebUrl(String url) {
        String value = url.toLowerCase(Locale.ROOT);
        return value.startsWith("http://") || value.startsWith("https://");
    }

    /**
     * Schemes for content that WebView produces itself rather than fetching; both navigation modes
     * let these load.
     */
    private static boolean IsInternalUrl(String url) {
        String value = url.toLowerCase(Locale.ROOT);
        return value.startsWith("about:")
                || value.startsWith("data:")
                || value.startsWith("blob:")
                || value.startsWith("javascript:");
    }

    private boolean HandleFollowedNavigation(WebResourceRequest request) {
        if (isDestroying.get()) {
            return false;
        }
        if (webView == null) {
            return false;
        }
        if (request == null || request.getUrl() == null) {
            return false;
        }
        // Subframe navigations always load, so only top-level page changes are filtered.
        if (!request.isForMainFrame()) {
            return false;
        }

        String url = request.getUrl().toString();
        // For example, an https link loads in place, while a tel: link is cancelled and passed to
        // OnNavigationBlocked.
        if (IsWebUrl(url) || IsInternalUrl(url)) {
            return false;
        }

        OnNavigationBlocked(url);
        return true;
    }

    private boolean HandleBlockedNavigation(WebResourceRequest request) {
        if (isDestroying.get()) {
            return false;
        }
        if (webView == null) {
            return false;
        }
        if (request == null || request.getUrl() == null) {
            return false;
        }
        if (!request.isForMainFrame()) {
            return false;
        }

        String url = request.getUrl().toString();
        // Unlike follow mode, main-frame http and https navigations are cancelled here too; only
        // internal schemes and subframes load.
        if (IsInternalUrl(url)) {
            return false;
        }

        Log("Navigation blocked: " + url);
        return true;
    }

    public void ResetClickProcessing() {
        isUnderClickProcessing = false;
    }

    public boolean IsUnderClickProcessing() {
        return isUnderClickProcessing;
    }

    public WebView GetWebView() {
        return webView;
    }

    public void AddScriptMessageHandler(String name) {
        // Exposes an object with postMessage to the page's JavaScript under the given name; pages
        // loaded after this call can use it.
        if (webView != null && name != null && !name.isEmpty()) {
            webView.addJavascriptInterface(new JavaScriptMessengerInterface(), name);
        }
    }

    /**
     * JavaScript calls postMessage on a WebView background thread, so each message moves to the UI
     * thread before the destroyed check and the native call.
     */
    private class JavaScriptMessengerInterface {
        @JavascriptInterface
        public void postMessage(String message) {
            mainActivity.runOnUiThread(() -> {
                if (!isDestroying.get() && webView != null) {
                    OnJavaScriptMessage(message);
                }
            });
        }
    }

    /**
     * A view that SetVisible attached as a panel window, whose parent is not a View, leaves that
     * window before it is destroyed.
     */
    private void RemovePanelWindow(WebView view) {
        if (view.getParent() != null && !(view.getParent() instanceof View)) {
            ((WindowManager) mainActivity.getSystemService(Context.WINDOW_SERVICE)).removeView(view);
        }
    }

    public void Destroy() {
        try {
            // Set first so WebView callbacks fired during teardown see the flag and skip
            // reporting.
            isDestroying.set(true);
            peer = 0;
            webSurface = null;
            if (webView != null) {
                RemovePanelWindow(webView);
                webView.destroy();
                webView = null;
            }
        } catch (Throwable ex) {
            // The reference is dropped even if destroy throws, so later calls find null instead of
            // a half-destroyed view.
            webView = null;
            Log.e("PelriviaWebView", "Error during Destroy: " + ex);
        }
    }

    /**
     * Implemented in native code; every event this class reports leaves through these methods.
     */
    public native void Log(String message);

    public native void OnHtmlLoaded();

    public native void OnClicked(String url);

    public native void OnReceivedError(int code, String description);

    public native void OnEvaluateJavascriptResult(long callbackId, String result);

    public native void OnNavigationStarted(String url);

    public native void OnNavigationBlocked(String url);

    public native void OnJavaScriptMessage(String message);

    public native void OnCrashed();

    public class LoggingWebChromeClient extends WebChromeClient {
        private static final String TAG = "OMID";

        /**
         * Writes page console output to the log under the OMID tag; a Throwable from logging or
         * from the superclass is swallowed.
         */
        @Override
        public void onConsoleMessage(String message, int lineNumber, String sourceID) {
            try {
                Log.d(TAG, "invoked: onConsoleMessage() - " + sourceID + ":" + lineNumber + " - " + message);
                super.onConsoleMessage(message, lineNumber, sourceID);
            } catch (Throwable ignored) {
            }
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Returning true marks the message as handled, so WebView does not log it again.
            Log.d(TAG, "invoked: onConsoleMessage() - " + consoleMessage.message());
            return true;
        }
    }
}
