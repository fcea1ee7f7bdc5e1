package com.bravazo.sharedlibrary;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Size;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Cache files of local (MediaStore) items. Thumbnails are square, centre-cropped, getThumbnailSize
 * on a side, and named with THUMBNAIL_SUFFIX; a thumbnail file with another name was made by an
 * older version and is made again. Full images are decoded no larger than MAX_SIDE, turned
 * upright from their EXIF orientation and stored as JPEG; GIFs are copied as they are.
 */
public class LoadLocalBitmap {

    // Still contains "-Ti", which the app's thumbnail counting looks for.
    private static final String THUMBNAIL_SUFFIX = "-Ti2.jpg";
    private static final int MAX_SIDE = 2048;
    private static final int JPEG_QUALITY = 90;

    public static boolean isCurrentThumbnailFilename(String name) {
        return name != null && name.endsWith(THUMBNAIL_SUFFIX);
    }

    /** "local2.photo.12" gives "local2.photo.12-Ti2.jpg"; a trailing ".jpg" is dropped first, as the app does. */
    public static String getThumbnailFilename(String imageId) {
        String base = imageId;
        if (base.endsWith(".jpg"))
            base = base.substring(0, base.lastIndexOf('.'));
        return base + THUMBNAIL_SUFFIX;
    }

    /** A third of the screen's shorter side (three grid columns), between 192 and 512 px. */
    public static long getThumbnailSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int shorter = Math.min(metrics.widthPixels, metrics.heightPixels);
        return Math.max(192, Math.min(512, shorter / 3));
    }

    /**
     * Writes the cache file for a local item given by its content URI: a square thumbnail, or the
     * full image (a GIF is copied byte for byte). A read failure is thrown as a RuntimeException
     * around the IOException.
     */
    public static void download(Context context, String uri, String mimeType, File out, boolean thumbnail) {
        try {
            write(context, uri, mimeType, out, thumbnail);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static void write(Context context, String uri, String mimeType, File out, boolean thumbnail) throws IOException {
        Uri content = Uri.parse(uri);
        boolean video = mimeType != null && mimeType.startsWith("video/");
        if (!thumbnail && "image/gif".equals(mimeType)) {
            copy(context.getContentResolver(), content, out);
            return;
        }
        Bitmap bitmap;
        if (thumbnail) {
            int size = (int) getThumbnailSize(context);
            bitmap = centerCrop(loadThumbnail(context, content, video, size), size);
        }
        else if (video) {
            bitmap = videoFrame(context, content);
        }
        else {
            bitmap = decodeUpright(context.getContentResolver(), content, Integer.MAX_VALUE, MAX_SIDE);
        }
        if (bitmap == null)
            throw new IOException("Unable to decode " + uri);
        OutputStream stream = new FileOutputStream(out);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, stream);
        }
        finally {
            stream.close();
            bitmap.recycle();
        }
    }

    private static Bitmap loadThumbnail(Context context, Uri content, boolean video, int size) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            return context.getContentResolver().loadThumbnail(content, new Size(size, size), null);
        if (video)
            return videoFrame(context, content);
        return decodeUpright(context.getContentResolver(), content, size);
    }

    private static Bitmap videoFrame(Context context, Uri content) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, content);
            return retriever.getFrameAtTime();
        }
        finally {
            try {
                retriever.release();
            }
            catch (Throwable t) {
            }
        }
    }

    /**
     * Decodes with the largest power-of-two subsampling that keeps the shorter side at least
     * minSide (a 4000x3000 photo stays whole for 2048 and is decoded at 1000x750 for 512), then
     * applies the EXIF orientation.
     */
    static Bitmap decodeUpright(ContentResolver resolver, Uri content, int minSide) throws IOException {
        return decodeUpright(resolver, content, minSide, Integer.MAX_VALUE);
    }

    /** As above, also subsampling until the longer side is no larger than maxSide. */
    private static Bitmap decodeUpright(ContentResolver resolver, Uri content, int minSide, int maxSide) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        InputStream in = resolver.openInputStream(content);
        try {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        finally {
            in.close();
        }
        int sample = 1;
        int shorter = Math.min(bounds.outWidth, bounds.outHeight);
        int longer = Math.max(bounds.outWidth, bounds.outHeight);
        while (shorter / (sample * 2) >= minSide || (longer - 1) / sample >= maxSide)
            sample *= 2;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap;
        in = resolver.openInputStream(content);
        try {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        finally {
            in.close();
        }
        if (bitmap == null)
            return null;

        int degrees = 0;
        in = resolver.openInputStream(content);
        try {
            int orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
                degrees = 90;
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
                degrees = 180;
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
                degrees = 270;
        }
        catch (Throwable t) {
            // no EXIF (PNG, some WebP): shown as stored
        }
        finally {
            in.close();
        }
        if (degrees == 0)
            return bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (rotated != bitmap)
            bitmap.recycle();
        return rotated;
    }

    /** The centre square of the bitmap, scaled to size x size. */
    private static Bitmap centerCrop(Bitmap bitmap, int size) {
        if (bitmap == null)
            return null;
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        int x = (bitmap.getWidth() - side) / 2;
        int y = (bitmap.getHeight() - side) / 2;
        Matrix matrix = new Matrix();
        matrix.postScale((float) size / side, (float) size / side);
        Bitmap square = Bitmap.createBitmap(bitmap, x, y, side, side, matrix, true);
        if (square != bitmap)
            bitmap.recycle();
        return square;
    }

    private static void copy(ContentResolver resolver, Uri content, File out) throws IOException {
        InputStream in = resolver.openInputStream(content);
        OutputStream stream;
        try {
            stream = new FileOutputStream(out);
        }
        catch (IOException e) {
            in.close();
            throw e;
        }
        try {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) > 0)
                stream.write(buffer, 0, read);
        }
        finally {
            in.close();
            stream.close();
        }
    }
}
