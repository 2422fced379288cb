package com.pelrivia.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.pelrivia.android.TouchHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TouchHelperTest {
    private Activity activity;
    private View first;
    private View second;
    private final List<Integer> reachedActivity = new ArrayList<>();

    @Before
    public void setUp() {
        NativeCalls.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout content = new FrameLayout(activity);
        first = place(content, 30, 40, 200, 100);
        second = place(content, 10, 150, 50, 60);
        content.setOnTouchListener((view, event) -> reachedActivity.add(event.getActionMasked()));
        activity.setContentView(content);
    }

    private View place(FrameLayout content, int left, int top, int width, int height) {
        View view = new View(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.leftMargin = left;
        params.topMargin = top;
        content.addView(view, params);
        return view;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Touches the window 20, 30 px into the view, with the given action. */
    private boolean touch(View view, int action) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return activity.getWindow().getDecorView().dispatchTouchEvent(
                MotionEvent.obtain(0, 0, action, at[0] + 20, at[1] + 30, 0));
    }

    @Test
    public void consumedTouchesStopAtNativeCodeAndOthersReachTheActivity() {
        TouchHelper.setTouchListener(first);
        idle();
        ShadowTouchHelper.setConsumed(true);
        assertTrue(touch(first, MotionEvent.ACTION_DOWN));
        assertEquals(Collections.emptyList(), reachedActivity);

        ShadowTouchHelper.setConsumed(false);
        touch(first, MotionEvent.ACTION_DOWN);
        assertEquals(Collections.singletonList(MotionEvent.ACTION_DOWN), reachedActivity);
        assertEquals(Arrays.asList("onTouchEvent(20.0, 30.0, 0, 200, 100) -> true",
                "onTouchEvent(20.0, 30.0, 0, 200, 100) -> false"), NativeCalls.all());
    }

    @Test
    public void aSecondListenerOnlyRetargetsTheInstalledOne() {
        TouchHelper.setTouchListener(first);
        idle();
        TouchHelper.setTouchListener(second);
        idle();
        ShadowTouchHelper.setConsumed(false);
        touch(second, MotionEvent.ACTION_DOWN);

        assertEquals(Collections.singletonList("onTouchEvent(20.0, 30.0, 0, 50, 60) -> false"), NativeCalls.all());
    }
}
