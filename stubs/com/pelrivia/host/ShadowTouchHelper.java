/*
 * Stand-in for the engine's native library: TouchHelper's static onTouchEvent, recorded by
 * NativeCalls. Whether native code consumes the touch is set by the caller with setConsumed.
 */
package com.pelrivia.host;

import com.pelrivia.android.TouchHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(TouchHelper.class)
public class ShadowTouchHelper {
    private static volatile boolean consumed;

    public static void setConsumed(boolean value) {
        consumed = value;
    }

    @Implementation
    protected static boolean onTouchEvent(float x, float y, int action, int width, int height) {
        NativeCalls.record("onTouchEvent(" + x + ", " + y + ", " + action + ", " + width + ", " + height
                + ") -> " + consumed);
        return consumed;
    }
}
