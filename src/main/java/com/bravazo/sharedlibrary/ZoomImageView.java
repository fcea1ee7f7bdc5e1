package com.bravazo.sharedlibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;
import android.widget.ImageView;

import com.google.mlkit.vision.face.Face;

/**
 * The gallery's page view. setImage fits the bitmap into the view (fit-center through an image
 * matrix); on top of that the user can pinch to zoom, drag the zoomed image and double-tap to
 * zoom in at the tap or back out. Zoom is off in slideshows and when mAllowZoom is false (videos);
 * a single tap is then a plain click. On TVs with API 33+ the fitted bitmap is drawn with a
 * bicubic, lightly sharpened shader (BicubicRuntimeShader), since TVs mostly upscale photos.
 */
public class ZoomImageView extends ImageView {

    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2.5f;
    private static final float SHARPEN_AMOUNT = 0.3f;
    private static final float SHARPEN_RADIUS = 1f;

    public Face mFace = null;
    /** Size of the bitmap last given to setImage. */
    public int m_width = 0;
    public int m_height = 0;
    public boolean mAllowZoom = true;

    private final boolean mSlideshow;
    private final boolean mTV;
    private Bitmap mBitmap = null;
    private int mRotation = 0;
    // Size to fit into until the view has been laid out.
    private int mBoxWidth = 0;
    private int mBoxHeight = 0;
    // mBaseMatrix fits the image into the view, mSuppMatrix holds the user's zoom and drag.
    private final Matrix mBaseMatrix = new Matrix();
    private final Matrix mSuppMatrix = new Matrix();
    private final Matrix mDrawMatrix = new Matrix();
    private final float[] mValues = new float[9];
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;
    private BicubicRuntimeShader mBicubic = null;
    private Paint mBicubicPaint = null;
    private BitmapShader mBitmapShader = null;
    private Bitmap mShaderBitmap = null;

    public ZoomImageView(Context context, boolean slideshow, boolean tv) {
        super(context);
        mSlideshow = slideshow;
        mTV = tv;
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (getScale() > 1f) {
                    mSuppMatrix.reset();
                    applyMatrix();
                }
                else {
                    zoomBy(DOUBLE_TAP_SCALE, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (getScale() <= 1f)
                    return false;
                mSuppMatrix.postTranslate(-distanceX, -distanceY);
                keepInBounds();
                applyMatrix();
                return true;
            }
        });
    }

    /**
     * Shows the bitmap fitted into the view, unzoomed. width and height are the space to fit into
     * while the view has no size yet; once laid out the view's own size is used. rotation (degrees,
     * a multiple of 90) turns the image inside the view.
     */
    public void setImage(Context context, Bitmap bitmap, int width, int height, int rotation) {
        mBitmap = bitmap;
        m_width = bitmap.getWidth();
        m_height = bitmap.getHeight();
        mBoxWidth = width;
        mBoxHeight = height;
        mRotation = rotation;
        setScaleType(ScaleType.MATRIX);
        setImageBitmap(bitmap);
        mSuppMatrix.reset();
        updateBaseMatrix();
        applyMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mBitmap != null) {
            mSuppMatrix.reset();
            updateBaseMatrix();
            applyMatrix();
        }
    }

    private boolean zoomEnabled() {
        return mAllowZoom && !mSlideshow && mBitmap != null && getScaleType() == ScaleType.MATRIX;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!zoomEnabled())
            return super.onTouchEvent(event);
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        // Unzoomed, a one-finger swipe is left to the parent (the pager flips pages). Zoomed, or
        // with two fingers down, the gesture stays here.
        ViewParent parent = getParent();
        if (parent != null)
            parent.requestDisallowInterceptTouchEvent(getScale() > 1f || event.getPointerCount() > 1);
        return true;
    }

    private int viewWidth() {
        int width = getWidth() > 0 ? getWidth() : mBoxWidth;
        return width - getPaddingLeft() - getPaddingRight();
    }

    private int viewHeight() {
        int height = getHeight() > 0 ? getHeight() : mBoxHeight;
        return height - getPaddingTop() - getPaddingBottom();
    }

    /** Fit-center: a 400x200 image in a 100x100 view is scaled by 0.25 and centred vertically. */
    private void updateBaseMatrix() {
        mBaseMatrix.reset();
        float width = mBitmap.getWidth();
        float height = mBitmap.getHeight();
        boolean turned = (mRotation / 90) % 2 != 0;
        float fitWidth = turned ? height : width;
        float fitHeight = turned ? width : height;
        int vw = viewWidth();
        int vh = viewHeight();
        if (vw <= 0 || vh <= 0 || fitWidth <= 0 || fitHeight <= 0)
            return;
        float scale = Math.min(vw / fitWidth, vh / fitHeight);
        mBaseMatrix.postTranslate(-width / 2f, -height / 2f);
        mBaseMatrix.postRotate(mRotation);
        mBaseMatrix.postScale(scale, scale);
        mBaseMatrix.postTranslate(vw / 2f, vh / 2f);
    }

    private void applyMatrix() {
        mDrawMatrix.set(mBaseMatrix);
        mDrawMatrix.postConcat(mSuppMatrix);
        setImageMatrix(mDrawMatrix);
    }

    /** The user's zoom on top of the fit; 1 when not zoomed. */
    private float getScale() {
        mSuppMatrix.getValues(mValues);
        return (float) Math.hypot(mValues[Matrix.MSCALE_X], mValues[Matrix.MSKEW_Y]);
    }

    /** Zooms around (focusX, focusY), kept between the fit (1) and MAX_SCALE. */
    private void zoomBy(float factor, float focusX, float focusY) {
        float current = getScale();
        float target = Math.max(1f, Math.min(MAX_SCALE, current * factor));
        float applied = target / current;
        mSuppMatrix.postScale(applied, applied, focusX - getPaddingLeft(), focusY - getPaddingTop());
        keepInBounds();
        applyMatrix();
    }

    /**
     * An image smaller than the view stays centred on that axis; a larger one may not be dragged
     * so far that a gap opens at an edge.
     */
    private void keepInBounds() {
        if (mBitmap == null)
            return;
        Matrix matrix = new Matrix(mBaseMatrix);
        matrix.postConcat(mSuppMatrix);
        RectF rect = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        matrix.mapRect(rect);
        int vw = viewWidth();
        int vh = viewHeight();
        float dx = 0;
        float dy = 0;
        if (rect.width() <= vw)
            dx = (vw - rect.width()) / 2f - rect.left;
        else if (rect.left > 0)
            dx = -rect.left;
        else if (rect.right < vw)
            dx = vw - rect.right;
        if (rect.height() <= vh)
            dy = (vh - rect.height()) / 2f - rect.top;
        else if (rect.top > 0)
            dy = -rect.top;
        else if (rect.bottom < vh)
            dy = vh - rect.bottom;
        mSuppMatrix.postTranslate(dx, dy);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && mTV && mBitmap != null && !mBitmap.isRecycled() && mRotation % 360 == 0
                && getScaleType() == ScaleType.MATRIX && drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() == mBitmap) {
            drawBicubic(canvas);
            return;
        }
        super.onDraw(canvas);
    }

    /** Draws the image area with the bicubic shader; the shader maps each view pixel back to the bitmap. */
    private void drawBicubic(Canvas canvas) {
        if (mBicubic == null) {
            mBicubic = new BicubicRuntimeShader();
            mBicubicPaint = new Paint();
        }
        if (mShaderBitmap != mBitmap) {
            mBitmapShader = new BitmapShader(mBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            mShaderBitmap = mBitmap;
        }
        mDrawMatrix.getValues(mValues);
        float scale = mValues[Matrix.MSCALE_X];
        float dx = mValues[Matrix.MTRANS_X] + getPaddingLeft();
        float dy = mValues[Matrix.MTRANS_Y] + getPaddingTop();
        mBicubic.callShader(mBicubicPaint, mBitmapShader, mBitmap.getWidth(), mBitmap.getHeight(), scale, dx, dy,
                scale > 1f ? SHARPEN_AMOUNT : 0f, SHARPEN_RADIUS);
        RectF dest = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        mDrawMatrix.mapRect(dest);
        dest.offset(getPaddingLeft(), getPaddingTop());
        if (dest.intersect(0, 0, getWidth(), getHeight()))
            canvas.drawRect(dest, mBicubicPaint);
    }
}
