/*
 * Drives AndroidNotificationPreview as the engine would, through reflective calls, and checks two
 * things: what it reports over NativeCalls, and which touches reach the panel holding the WebView.
 * A panel is shown by starting the loading animation, waiting, then running the show animation.
 * Swipes go to the popup root, the WebView's grandparent, whose child at index 2 serves as the
 * close button.
 */
package com.pelrivia.host;

import static com.pelrivia.host.GameHostExample.call;
import static com.pelrivia.host.GameHostExample.idleFor;
import static com.pelrivia.host.GameHostExample.swipe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.pelrivia.android.AndroidNotificationPreview;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidNotificationPreviewTest {
    private Activity activity;
    private WebView webView;
    private AndroidNotificationPreview preview;
    /** What reaches the panel holding the WebView; Robolectric's WebView itself measures 0x0. */
    private final List<Integer> panelActions = new ArrayList<>();

    @Before
    public void setUp() {
        NativeCalls.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        webView = new WebView(activity);
        // The line after this one takes webView's parent, so the constructor must already nest
        // webView in a container. That listener returns ArrayList.add's result, which is always
        // true, so it consumes and records every event reaching the panel.
        preview = new AndroidNotificationPreview(activity, 5L, webView, 1500, 0.8f, 8f, 0.25f, 0.1f);
        ((View) webView.getParent()).setOnTouchListener((view, event) -> panelActions.add(event.getActionMasked()));
        preview.SetSizeSettings(0.9f, 0.2f, 0.5f, 0.3f);
    }

    private ViewGroup showPanel() throws Exception {
        // The 1500 ms wait equals the 1500 passed to the constructor in setUp, and the show
        // animation then gets 300 ms before the popup is read.
        call(preview, "StartLoadingAnimation");
        idleFor(1500);
        call(preview, "ShowWithAnimation");
        idleFor(300);
        return popup();
    }

    private ViewGroup popup() {
        return (ViewGroup) webView.getParent().getParent();
    }

    private static void tapCenter(ViewGroup popup, View view) {
        // getLeft and getTop are relative to the view's parent, so this aims right only at direct
        // children of the popup; a zero dy over 1 ms turns the swipe into a tap.
        swipe(popup, view.getLeft() + view.getWidth() / 2f, view.getTop() + view.getHeight() / 2f, 0, 1);
    }

    @Test
    public void showsThePanelAndAsksToCloseOnTapOrDragUntilDeleted() throws Exception {
        ViewGroup popup = showPanel();
        View closeButton = popup.getChildAt(2);
        tapCenter(popup, closeButton);
        // A slow but long drag, 150 px up over a full second, is expected to be the second close
        // request.
        swipe(popup, 144, 50, -150, 1000);
        call(preview, "Close");
        call(preview, "Delete");
        tapCenter(popup, closeButton);

        assertEquals(Arrays.asList("OnShown(16, 0, 288, 94)", "OnCloseRequested()", "OnCloseRequested()"),
                NativeCalls.all());
    }

    @Test
    public void layoutUsesTheFractionsOfTheCurrentOrientation() throws Exception {
        ViewGroup popup = showPanel();
        assertEquals(288, popup.getWidth());
        // In both orientations the popup is 30 px taller than the fourth OnShown value: 94 + 30 =
        // 124 here, 96 + 30 = 126 in landscape.
        assertEquals(94 + 30, popup.getHeight());

        RuntimeEnvironment.setQualifiers("+land");
        activity.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        idleFor(300);
        assertEquals(235, popup.getWidth());
        assertEquals(96 + 30, popup.getHeight());

        NativeCalls.clear();
        // No looper idling follows, so OnShown has to be reported within the call. In landscape
        // its first value becomes 117 plus the navigation bar height, against 16 in portrait.
        call(preview, "StartLoadingAnimation");
        int navigationBar = preview.GetNavigationBarHeight(activity);
        assertTrue(navigationBar > 0);
        assertEquals(Collections.singletonList("OnShown(" + (117 + navigationBar) + ", 0, 235, 96)"),
                NativeCalls.all());
    }

    @Test
    public void tapReachesThePanelWhileShortDragsCloseOnlyWhenFlung() throws Exception {
        ViewGroup popup = showPanel();
        NativeCalls.clear();
        tapCenter(popup, (View) webView.getParent());
        assertEquals(Arrays.asList(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP), panelActions);

        swipe(popup, 144, 50, -20, 1000);
        assertEquals(0f, popup.getTranslationY(), 0f);
        assertEquals(Collections.emptyList(), NativeCalls.all());

        // The same 20 px in 10 ms is 2000 px/s against 20 px/s before, so it counts as a fling and
        // requests close. The panel still holds only the tap's DOWN and UP: neither drag, nor the
        // five MOVE events inside the tap, reached it.
        swipe(popup, 144, 50, -20, 10);
        assertEquals(Collections.singletonList("OnCloseRequested()"), NativeCalls.all());
        assertEquals(2, panelActions.size());
    }

    @Test
    public void touchesPassStraightThroughWhileTheLoadingBarPlays() throws Exception {
        call(preview, "StartLoadingAnimation");
        idleFor(100);
        ViewGroup popup = popup();
        popup.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 144, 5, 0));
        assertEquals(Collections.singletonList(MotionEvent.ACTION_DOWN), panelActions);

        swipe(popup, 144, 5, -150, 1000);
        assertEquals(0f, popup.getTranslationY(), 0f);
        assertEquals(Collections.singletonList("OnShown(16, 0, 288, 94)"), NativeCalls.all());
    }
}
