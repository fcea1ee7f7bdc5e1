/*
 * Blurs a 40x20 bitmap, black on its left half and white on its right, with radius 6 and sampling
 * 1, into an ImageView. The view's bitmap must keep the width of 40, and the two pixels beside the
 * edge must be grey, with the left one darker. The outer columns must stay pure black and white,
 * and the source must be left unchanged.
 */
package com.bravazo.sharedlibrary.blurry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A hard black/white edge comes out soft; pixels far from it keep their color. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BlurryTest {

    @Test
    public void softensTheEdgeIntoTheView() {
        Context context = RuntimeEnvironment.getApplication();
        // Row-major pixels: column i % 40 below 20 is black, so columns 0-19 are black and 20-39
        // white.
        int[] pixels = new int[40 * 20];
        for (int i = 0; i < pixels.length; ++i)
            pixels[i] = (i % 40) < 20 ? Color.BLACK : Color.WHITE;
        Bitmap source = Bitmap.createBitmap(pixels, 40, 20, Bitmap.Config.ARGB_8888);
        ImageView view = new ImageView(context);

        Blurry.with(context).radius(6).sampling(1).from(source).into(null, view);

        Bitmap blurred = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(40, blurred.getWidth());
        // Columns 19 and 20 flank the edge; with radius 6 each mixes black and white, so its red
        // channel lands strictly between 0 and 255.
        int left = Color.red(blurred.getPixel(19, 10));
        int right = Color.red(blurred.getPixel(20, 10));
        assertTrue(left > 0 && left < 255);
        assertTrue(right > 0 && right < 255);
        assertTrue(left < right);
        // Columns 0 and 39 lie 19 or more pixels from the edge, far beyond radius 6, so they keep
        // their exact color.
        assertEquals(Color.BLACK, blurred.getPixel(0, 10));
        assertEquals(Color.WHITE, blurred.getPixel(39, 10));
        // The blur writes to another bitmap: the source pixel beside the edge is still black.
        assertEquals(Color.BLACK, source.getPixel(19, 10));
    }
}
