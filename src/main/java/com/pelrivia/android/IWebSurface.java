/*
 * The drawing target that the engine's renderer hands to PelriviaWebView: DrawFrame draws the page
 * on the canvas it lends, and CaptureTexture reads the bitmap back.
 */
package com.pelrivia.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public interface IWebSurface {
    Canvas GetCanvas();

    boolean UnlockAndPostCanvas(Canvas canvas);

    Bitmap GetBitmap();
}
