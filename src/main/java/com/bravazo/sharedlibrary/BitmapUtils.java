package com.bravazo.sharedlibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.bravazo.sharedlibrary.blurry.Blur;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Bitmap helpers: resize, read and re-encode cache files, animated GIFs, and the background blur
 * with its generation counter.
 */
public class BitmapUtils {

    // Same radius and sampling as the gallery's default Blurry background.
    private static final int BLUR_RADIUS = 48;
    private static final int BLUR_SAMPLING = 4;
    private static final int WEBP_QUALITY_THUMBNAIL = 80;
    private static final int WEBP_QUALITY_LIGHTBOX = 90;

    private static final AtomicLong sBlurGeneration = new AtomicLong();
    // One thread, so blurs run one at a time and a burst of page flips queues up instead of
    // blurring in parallel. cancelPendingBlurs empties the queue.
    private static final LinkedBlockingQueue<Runnable> sBlurQueue = new LinkedBlockingQueue<Runnable>();
    private static final ThreadPoolExecutor sBlurExecutor = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, sBlurQueue);

    static {
        sBlurExecutor.allowCoreThreadTimeOut(true);
    }

    /**
     * Scales the bitmap down so its larger side is maxSide, keeping the aspect ratio; a 400x200
     * bitmap with maxSide 100 gives 100x50. A bitmap that already fits, or null, is returned as
     * is. The original is not recycled, since callers may still hold it in a cache.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int maxSide) {
        if (bitmap == null || maxSide <= 0)
            return bitmap;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int larger = Math.max(width, height);
        if (larger <= maxSide)
            return bitmap;
        float scale = (float) maxSide / larger;
        int newWidth = Math.max(1, Math.round(width * scale));
        int newHeight = Math.max(1, Math.round(height * scale));
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    /**
     * Decodes a cache file; null when it is missing or cannot be decoded. Thumbnails are decoded
     * as RGB_565 when they have no alpha use, full images as ARGB_8888.
     */
    public static Bitmap readBitmap(File file, boolean thumb) {
        if (file == null || !file.exists())
            return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = thumb ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    /**
     * Re-encodes the bitmap as WebP into file (the name is kept; decoders look at the content).
     * It is written to a temporary file next to it first, so a failed write leaves the old file.
     */
    @SuppressWarnings("deprecation")
    public static void writeBitmap(Bitmap bitmap, File file, boolean thumb) {
        File temp = new File(file.getParentFile(), file.getName() + ".tmp");
        Bitmap.CompressFormat format = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? Bitmap.CompressFormat.WEBP_LOSSY : Bitmap.CompressFormat.WEBP;
        boolean written = false;
        OutputStream out = null;
        try {
            out = new FileOutputStream(temp);
            written = bitmap.compress(format, thumb ? WEBP_QUALITY_THUMBNAIL : WEBP_QUALITY_LIGHTBOX, out);
            out.close();
            out = null;
        }
        catch (Throwable t) {
            Logger.log("", t);
        }
        finally {
            if (out != null) {
                try {
                    out.close();
                }
                catch (Throwable t) {
                }
            }
        }
        if (written && temp.renameTo(file))
            return;
        temp.delete();
    }

    /**
     * An AnimatedImageDrawable on API 28+ (a GIF with one frame gives a plain BitmapDrawable);
     * null below 28 or when decoding fails.
     */
    public static Drawable loadAnimatedGIF(Context context, File file) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
            return null;
        try {
            return ImageDecoder.decodeDrawable(ImageDecoder.createSource(file));
        }
        catch (Throwable t) {
            Logger.log("", t);
            return null;
        }
    }

    /**
     * The gallery's blurred background: a shrunk, blurred copy with the optional color painted
     * over it. Runs on the calling thread.
     */
    public static Bitmap blur(Context context, Bitmap bitmap, Integer color) {
        return Blur.of(bitmap, BLUR_RADIUS, BLUR_SAMPLING, color);
    }

    public static long getBlurGeneration() {
        return sBlurGeneration.get();
    }

    /** False once cancelPendingBlurs has run after the generation was read. */
    public static boolean isBlurGenerationCurrent(long generation) {
        return sBlurGeneration.get() == generation;
    }

    public static void runBlurOffMain(Runnable runnable) {
        sBlurExecutor.execute(runnable);
    }

    /**
     * Drops the blurs still waiting and makes every generation read before now stale, so a blur
     * already running throws its result away.
     */
    public static void cancelPendingBlurs() {
        sBlurGeneration.incrementAndGet();
        sBlurQueue.clear();
    }
}
