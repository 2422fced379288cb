/*
 * Checks how TouchHelper routes window touches. A target view's touches go to native code through
 * ShadowTouchHelper, which answers with the value given to setConsumed, and only unconsumed
 * touches continue to the activity's content listener.
 */
package com.pelrivia.host;

import static com.pelrivia.host.GameHostExample.idle;
import static com.pelrivia.host.GameHostExample.touchInside;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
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
        // The content listener records every action that gets past native code, and consumes it
        // because ArrayList.add returns true.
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

    @Test
    public void consumedTouchesStopAtNativeCodeAndOthersReachTheActivity() {
        TouchHelper.setTouchListener(first);
        idle();
        ShadowTouchHelper.setConsumed(true);
        // touchInside lands 20, 30 px into first, which sits at 30, 40 and measures 200 by 100.
        // Each recorded call carries those local coordinates, action 0 and that size.
        assertTrue(touchInside(activity, first, MotionEvent.ACTION_DOWN));
        // A consumed DOWN makes dispatch return true and never reaches the content listener.
        assertEquals(Collections.emptyList(), reachedActivity);

        ShadowTouchHelper.setConsumed(false);
        touchInside(activity, first, MotionEvent.ACTION_DOWN);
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
        // Only one native call is recorded, with second's 50 by 60 size and coordinates local to
        // second, so the later setTouchListener retargets routing and adds no second listener.
        touchInside(activity, second, MotionEvent.ACTION_DOWN);

        assertEquals(Collections.singletonList("onTouchEvent(20.0, 30.0, 0, 50, 60) -> false"), NativeCalls.all());
    }
}
