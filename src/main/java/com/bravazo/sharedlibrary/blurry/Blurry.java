package com.bravazo.sharedlibrary.blurry;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.renderscript.RenderScript;
import android.widget.ImageView;

/**
 * Builder for a blurred copy of a bitmap shown in an ImageView:
 * Blurry.with(context).radius(48).sampling(4).color(tint).from(bitmap).into(rs, imageView).
 */
public class Blurry {

    public static Composer with(Context context) {
        return new Composer(context);
    }

    public static class Composer {
        private final Context mContext;
        private int mRadius = 25;
        private int mSampling = 1;
        private Integer mColor = null;

        Composer(Context context) {
            mContext = context;
        }

        public Composer radius(int radius) {
            mRadius = radius;
            return this;
        }

        public Composer sampling(int sampling) {
            mSampling = sampling;
            return this;
        }

        /** A color (usually semi-transparent) painted over the blurred image. */
        public Composer color(int color) {
            mColor = color;
            return this;
        }

        public BitmapComposer from(Bitmap bitmap) {
            return new BitmapComposer(this, bitmap);
        }
    }

    public static class BitmapComposer {
        private final Composer mComposer;
        private final Bitmap mBitmap;

        BitmapComposer(Composer composer, Bitmap bitmap) {
            mComposer = composer;
            mBitmap = bitmap;
        }

        /**
         * Blurs on the calling thread (callers use it both on the main thread and in background
         * tasks) and shows the result in the view on the main thread. The blur is done in Java,
         * which also takes radii above the 25 that RenderScript's blur allows, so the RenderScript
         * passed in is not needed and may be null.
         */
        public void into(RenderScript renderScript, final ImageView imageView) {
            Bitmap blurred = Blur.of(mBitmap, mComposer.mRadius, mComposer.mSampling, mComposer.mColor);
            final BitmapDrawable drawable = new BitmapDrawable(mComposer.mContext.getResources(), blurred);
            if (Looper.myLooper() == Looper.getMainLooper()) {
                imageView.setImageDrawable(drawable);
            }
            else {
                imageView.post(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setImageDrawable(drawable);
                    }
                });
            }
        }
    }
}
