/*
 * Loads a thumbnail bitmap for an ImageView by wrapping a CommonGetImageAsyncTask and forwarding
 * doInBackground and onPostExecute to it. When it is built on the main thread with a view, the
 * constructor first clears the view and shows a placeholder. The placeholder is either the
 * rounded-thumbnail drawable or one of three plain colours picked from the view's hash code, with
 * a separate palette on TV. For video items it also makes the video marker visible. On Android O
 * and later the loaded bitmap is scaled to the view's larger side, unless the view uses
 * centre-crop.
 */
package com.bravazo.gfolio.tasks;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import com.bravazo.sharedlibrary.tasks.DLNAThumbBaseAsyncTask;
import com.bravazo.sharedlibrary.tasks.ICancelTask;

public class DLNAThumbGetImageAsyncTask extends DLNAThumbBaseAsyncTask<Object, Void, Bitmap> {

    private CommonGetImageAsyncTask m_task = null;
    private boolean mRounded = false;
    /**
     * Taken from the view's scale type at construction, so doInBackground, which runs off the main
     * thread, needs only this one flag.
     */
    private final boolean mViewUsesCenterCrop;

    public DLNAThumbGetImageAsyncTask(Activity activity, Bravazo bravazo, ImageView imageView, SnapAlbum album, SnapImage image, String type, int size, boolean rounded) {
        this(null, activity, bravazo, imageView, album, image, type, size, rounded);
    }

    DLNAThumbGetImageAsyncTask(ICancelTask task, Activity activity, Bravazo bravazo, ImageView imageView, SnapAlbum album, SnapImage image, String type, int size, boolean rounded) {
        super();
        mViewUsesCenterCrop = imageView != null && imageView.getScaleType() == ImageView.ScaleType.CENTER_CROP;

        // The view is changed only on the main thread; if the task is built on another thread, the
        // view is left untouched and mRounded stays false.
        if (imageView != null && Looper.myLooper() == Looper.getMainLooper()) {
            imageView.setImageBitmap(null);
            mRounded = rounded;
            imageView.setVisibility(View.VISIBLE);
            if (mRounded)
                imageView.setImageResource(R.drawable.rounded_thumbnail);
            else {
                // placeholder color picked per view so neighbouring thumbnails differ
                if (SDKHelper.isTV(activity)) {
                    // hashCode can be negative, which gives a remainder of -1 or -2; that matches
                    // no case, so such a view keeps the cleared bitmap with no placeholder colour.
                    switch (imageView.hashCode() % 3) {
                        case 0:
                            imageView.setImageDrawable(new ColorDrawable(Color.BLACK));
                            break;
                        case 1:
                            imageView.setImageDrawable(new ColorDrawable(0xff131313));
                            break;
                        case 2:
                            imageView.setImageDrawable(new ColorDrawable(0xff1f1f1f));
                            break;
                    }
                }
                else {
                    switch (imageView.hashCode() % 3) {
                        case 0:
                            imageView.setImageDrawable(new ColorDrawable(Color.BLACK));
                            break;
                        case 1:
                            imageView.setImageDrawable(new ColorDrawable(0xff0d0d0d));
                            break;
                        case 2:
                            imageView.setImageDrawable(new ColorDrawable(0xff0a0a0a));
                            break;
                    }
                }
            }
        }
        // The wrapped task receives the ICancelTask that was passed in, or this task when none was
        // given, as the public constructor does.
        m_task = new CommonGetImageAsyncTask(task == null ? this : task, activity, bravazo, imageView, album, image, type, size);

        if (imageView != null && Looper.myLooper() == Looper.getMainLooper()) {
            // image must be non-null whenever a view is given on the main thread.
            if ("video".equals(image.get("type"))) {
                // The video marker is found through the ViewHolder stored as the view's tag; a
                // view with no holder, or a holder with no marker, is skipped.
                ViewHolder holder = ((ViewHolder)imageView.getTag());
                if (holder != null && holder.m_video != null)
                    holder.m_video.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected Bitmap doInBackground(Object... parms) {
        Bitmap bitmap = m_task.doInBackground(parms);
        if (!mViewUsesCenterCrop && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && m_task.m_view != null) {
            // The larger side of the view sets the target, so a 300 by 200 view gives 300. An
            // unmeasured view has both sides 0, and the bitmap is then returned unscaled.
            int target = Math.max(m_task.m_view.getWidth(), m_task.m_view.getHeight());
            if (target > 0) {
                bitmap = BitmapUtils.resizeBitmap(bitmap, target);
            }
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap b) {
        m_task.onPostExecute(b);
    }
}
