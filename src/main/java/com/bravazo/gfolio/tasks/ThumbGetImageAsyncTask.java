/*
 * Loads a thumbnail bitmap for an ImageView by wrapping CommonGetImageAsyncTask, which does the
 * fetch in doInBackground and applies the result in onPostExecute. When built on the main thread,
 * the constructor first clears the view and shows a placeholder. The background step may shrink
 * the fetched bitmap to the view's size before handing it back.
 */
package com.bravazo.gfolio.tasks;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.bravazo.gfolio.R;
import com.bravazo.gfolio.SDKHelper;
import com.bravazo.gfolio.ViewHolder;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.BitmapUtils;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.tasks.ThumbBaseAsyncTask;

public class ThumbGetImageAsyncTask extends ThumbBaseAsyncTask<Object, Void, Bitmap> {
    private CommonGetImageAsyncTask m_task = null;
    private boolean mRounded = false;
    /**
     * True for "album" thumbnails of local images; square bitmaps of this kind are left at their
     * fetched size.
     */
    private final boolean mCanonicalLocalThumbnail;
    private final boolean mViewUsesCenterCrop;

    public ThumbGetImageAsyncTask(Activity activity, Bravazo bravazo, ImageView view, SnapAlbum album, SnapImage image, String type, int size, boolean rounded) {
        mCanonicalLocalThumbnail = "album".equals(type) && PhotoUtils.isLocalType(image.m_data);
        // Read once here and not rechecked during the background step.
        mViewUsesCenterCrop = view != null && view.getScaleType() == ImageView.ScaleType.CENTER_CROP;

        // The view is touched only when constructing on the main thread; from any other thread it
        // is left as is.
        if (view != null && Looper.myLooper() == Looper.getMainLooper()) {
            view.setImageBitmap(null);
            mRounded = rounded;
            view.setVisibility(View.VISIBLE);
            if (mRounded)
                view.setImageResource(R.drawable.rounded_thumbnail);
            else {
                if (SDKHelper.isTV(activity)) {
                    // The placeholder shade varies with view.hashCode() % 3 so neighbouring cells
                    // differ. A negative hash code gives a negative remainder that matches no
                    // case, leaving the cleared image.
                    switch (view.hashCode() % 3) {
                        case 0:
                            view.setImageDrawable(new ColorDrawable(0xff000000));
                            break;
                        case 1:
                            view.setImageDrawable(new ColorDrawable(0xff131313));
                            break;
                        case 2:
                            view.setImageDrawable(new ColorDrawable(0xff1f1f1f));
                            break;
                    }
                }
                else {
                    switch (view.hashCode() % 3) {
                        case 0:
                            view.setImageDrawable(new ColorDrawable(0xff000000));
                            break;
                        case 1:
                            view.setImageDrawable(new ColorDrawable(0xff0d0d0d));
                            break;
                        case 2:
                            view.setImageDrawable(new ColorDrawable(0xff0a0a0a));
                            break;
                    }
                }
            }
        }
        m_task = new CommonGetImageAsyncTask(this, activity, bravazo, view, album, image, type, size);
        // For video items, the video marker held in the view's ViewHolder tag is made visible.
        if (view != null && Looper.myLooper() == Looper.getMainLooper() && "video".equals(image.get("type"))) {
            ViewHolder vh = (ViewHolder) view.getTag();
            if (vh != null && vh.m_video != null)
                vh.m_video.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected Bitmap doInBackground(Object... params) {
        Bitmap bitmap = m_task.doInBackground(params);
        // On API 26+, scale down to the view's larger side unless the view crops or this is a square local thumbnail.
        if (!mViewUsesCenterCrop &&
                (!mCanonicalLocalThumbnail || bitmap == null || bitmap.getWidth() != bitmap.getHeight()) &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                m_task.m_view != null) {
            // Target is the view's larger side, so a 300x200 view gives 300. An unmeasured view
            // reports 0, which skips resizing.
            int target = Math.max(m_task.m_view.getWidth(), m_task.m_view.getHeight());
            if (target > 0) {
                bitmap = BitmapUtils.resizeBitmap(bitmap, target);
            }
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        // Delegates so the wrapped task applies the bitmap to its view.
        m_task.onPostExecute(result);
    }
}
