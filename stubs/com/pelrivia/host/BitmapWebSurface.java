/*
 * Stand-in for the IWebSurface that the engine's renderer hands to PelriviaWebView: an ARGB bitmap
 * of the view's size that the page is drawn on.
 */
package com.pelrivia.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.pelrivia.android.IWebSurface;

public class BitmapWebSurface implements IWebSurface {
    private final Bitmap bitmap;
    private final Canvas canvas;
    private int postedFrames;

    public BitmapWebSurface(int width, int height) {
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
    }

    @Override
    public Canvas GetCanvas() {
        return canvas;
    }

    @Override
    public boolean UnlockAndPostCanvas(Canvas posted) {
        if (posted != canvas) {
            return false;
        }
        postedFrames++;
        return true;
    }

    @Override
    public Bitmap GetBitmap() {
        return bitmap;
    }

    public int GetPostedFrames() {
        return postedFrames;
    }
}
