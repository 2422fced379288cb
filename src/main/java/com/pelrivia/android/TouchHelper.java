/*
 * Routes the activity's touches to native code before the app sees them, by wrapping the window's
 * Window.Callback in a dynamic proxy. Each dispatchTouchEvent is first offered to native
 * onTouchEvent with coordinates relative to a target view and that view's size. If native code
 * reports the touch as consumed, it stops there; otherwise it goes to the original callback, as do
 * all other callback methods. Calling setTouchListener again only retargets the installed proxy.
 */
package com.pelrivia.android;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class TouchHelper {

    private static final String TAG = "PelriviaDebugTool";

    public static void setTouchListener(View view) {
        // Deferred to the view's message queue, so the install runs on the UI thread after the
        // current call returns.
        view.post(() -> installWindowCallback(view));
    }

    public static native boolean onTouchEvent(float x, float y, int action, int width, int height);

    private static void installWindowCallback(View targetView) {
        Activity activity = findActivity(targetView.getContext());
        if (activity == null) {
            Log.w(TAG, "TouchHelper: activity not found, ImGui touch input disabled");
            return;
        }

        Window window = activity.getWindow();
        Window.Callback original = window.getCallback();
        if (original == null) {
            Log.w(TAG, "TouchHelper: window callback is null, ImGui touch input disabled");
            return;
        }

        // Reuse an already installed proxy instead of wrapping it again
        if (Proxy.isProxyClass(original.getClass())) {
            InvocationHandler existingHandler = Proxy.getInvocationHandler(original);
            if (existingHandler instanceof WindowCallbackHandler) {
                ((WindowCallbackHandler) existingHandler).targetView = targetView;
                return;
            }
        }

        WindowCallbackHandler handler = new WindowCallbackHandler(original, targetView);
        // Only the Window.Callback interface is proxied, so each callback method reaches invoke.
        Window.Callback proxied = (Window.Callback) Proxy.newProxyInstance(
                Window.Callback.class.getClassLoader(),
                new Class<?>[]{Window.Callback.class},
                handler);
        window.setCallback(proxied);
    }

    private static Activity findActivity(Context context) {
        // Walks the wrapper chain until it hits an Activity; it returns null if the chain ends at
        // a context that is not a wrapper.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    private static final class WindowCallbackHandler implements InvocationHandler {
        private final Window.Callback originalCallback;
        private final int[] viewLocation = new int[2];
        volatile View targetView;

        WindowCallbackHandler(Window.Callback originalCallback, View targetView) {
            this.originalCallback = originalCallback;
            this.targetView = targetView;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Only the single-argument MotionEvent form is intercepted.
            if ("dispatchTouchEvent".equals(method.getName())
                    && args != null
                    && args.length == 1
                    && args[0] instanceof MotionEvent) {
                MotionEvent event = (MotionEvent) args[0];
                if (handleTouch(event)) {
                    // Returning true tells the window the event was handled, and the original
                    // callback never sees it.
                    return true;
                }
            }
            try {
                return method.invoke(originalCallback, args);
            } catch (InvocationTargetException e) {
                // Rethrows the callback's own exception rather than the reflection wrapper.
                throw e.getCause();
            }
        }

        private boolean handleTouch(MotionEvent event) {
            // Read once, so a retarget during the call cannot mix two views.
            View view = targetView;
            if (view == null) {
                return false;
            }
            view.getLocationInWindow(viewLocation);
            // Window-level event coordinates minus the view's window position give coordinates
            // local to the view.
            float localX = event.getX() - viewLocation[0];
            float localY = event.getY() - viewLocation[1];
            int actionMasked = event.getActionMasked();
            boolean consumed = onTouchEvent(localX, localY, actionMasked,
                    view.getWidth(), view.getHeight());
            // Logged only on DOWN, to keep move events from flooding the log.
            if (actionMasked == MotionEvent.ACTION_DOWN) {
                Log.d(TAG, "TouchHelper: down at (" + localX + ", " + localY
                        + ") view " + view.getWidth() + "x" + view.getHeight()
                        + " capturedByImGui=" + consumed);
            }
            return consumed;
        }
    }
}
