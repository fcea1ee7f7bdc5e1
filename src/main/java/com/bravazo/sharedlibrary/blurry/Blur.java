package com.bravazo.sharedlibrary.blurry;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

/**
 * The blur itself, shared by Blurry and BitmapUtils.blur. The source is first shrunk by the
 * sampling factor, then blurred with three passes of a box blur in each direction (close to a
 * gaussian), then the optional color is painted over it. The result stays at the shrunk size; an
 * ImageView scales it back up, which adds to the softness.
 */
public final class Blur {

    private static final int PASSES = 3;

    private Blur() {
    }

    /**
     * radius is in pixels of the shrunk bitmap. For example a 400x300 bitmap with sampling 4 is
     * blurred at 100x75. A sampling below 1 counts as 1. The source bitmap is not changed.
     */
    public static Bitmap of(Bitmap source, int radius, int sampling, Integer color) {
        int factor = Math.max(1, sampling);
        int width = Math.max(1, source.getWidth() / factor);
        int height = Math.max(1, source.getHeight() / factor);
        Bitmap scaled = factor == 1 ? source : Bitmap.createScaledBitmap(source, width, height, true);

        int[] pixels = new int[width * height];
        scaled.getPixels(pixels, 0, width, 0, 0, width, height);
        if (scaled != source)
            scaled.recycle();

        // Three box passes of radius r give roughly a gaussian of the requested radius.
        int r = Math.max(1, radius / 2);
        int[] temp = new int[pixels.length];
        for (int pass = 0; pass < PASSES; ++pass) {
            boxBlur(pixels, temp, width, height, r, true);
            boxBlur(temp, pixels, width, height, r, false);
        }

        Bitmap result = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        if (color != null) {
            // createBitmap from pixels is immutable, so the tinted result is a mutable copy.
            Bitmap tinted = result.copy(Bitmap.Config.ARGB_8888, true);
            result.recycle();
            new Canvas(tinted).drawColor(color);
            return tinted;
        }
        return result;
    }

    /**
     * One box pass along rows (horizontal) or columns, with a running sum per channel. Pixels
     * past the edge repeat the edge pixel, so a flat image stays flat.
     */
    private static void boxBlur(int[] in, int[] out, int width, int height, int r, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        int window = r + r + 1;
        for (int line = 0; line < lines; ++line) {
            int a = 0, red = 0, green = 0, blue = 0;
            for (int i = -r; i <= r; ++i) {
                int p = in[index(line, clamp(i, length), width, horizontal)];
                a += p >>> 24;
                red += (p >> 16) & 0xff;
                green += (p >> 8) & 0xff;
                blue += p & 0xff;
            }
            for (int i = 0; i < length; ++i) {
                out[index(line, i, width, horizontal)] = Color.argb(a / window, red / window, green / window, blue / window);
                int leaving = in[index(line, clamp(i - r, length), width, horizontal)];
                int entering = in[index(line, clamp(i + r + 1, length), width, horizontal)];
                a += (entering >>> 24) - (leaving >>> 24);
                red += ((entering >> 16) & 0xff) - ((leaving >> 16) & 0xff);
                green += ((entering >> 8) & 0xff) - ((leaving >> 8) & 0xff);
                blue += (entering & 0xff) - (leaving & 0xff);
            }
        }
    }

    private static int index(int line, int i, int width, boolean horizontal) {
        return horizontal ? line * width + i : i * width + line;
    }

    private static int clamp(int i, int length) {
        return i < 0 ? 0 : (i >= length ? length - 1 : i);
    }
}
