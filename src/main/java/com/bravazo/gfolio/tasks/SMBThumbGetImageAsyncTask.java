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
import com.bravazo.sharedlibrary.tasks.SMBThumbBaseAsyncTask;

/**
 * Thumbnail loader for items on a network share. It runs on the SMB pool and hands fetching and
 * display to CommonGetImageAsyncTask, adding a placeholder first and a resize step after, like
 * ThumbGetImageAsyncTask.
 */
public class SMBThumbGetImageAsyncTask extends SMBThumbBaseAsyncTask<Object, Void, Bitmap> {
    private CommonGetImageAsyncTask m_task = null;
    private boolean mRounded = false;
    private final boolean mViewUsesCenterCrop;

    public SMBThumbGetImageAsyncTask(Activity activity, Bravazo bravazo, ImageView view, SnapAlbum album, SnapImage image, String relativePath, int quality, boolean rounded) {
        mViewUsesCenterCrop = view != null && view.getScaleType() == ImageView.ScaleType.CENTER_CROP;

        // The view is only touched on the main thread; built elsewhere (inline in another task),
        // only the inner task is created.
        if (view != null && Looper.myLooper() == Looper.getMainLooper()) {
            view.setImageBitmap(null);
            mRounded = rounded;
            view.setVisibility(View.VISIBLE);
            if (mRounded)
                view.setImageResource(R.drawable.rounded_thumbnail);
            else {
                // One of three dark shades per view so neighbouring cells differ. A negative
                // hashCode matches no case and leaves the view cleared.
                boolean tv = SDKHelper.isTV(activity);
                switch (view.hashCode() % 3) {
                    case 0:
                        view.setImageDrawable(new ColorDrawable(0xff000000));
                        break;
                    case 1:
                        view.setImageDrawable(new ColorDrawable(tv ? 0xff131313 : 0xff0d0d0d));
                        break;
                    case 2:
                        view.setImageDrawable(new ColorDrawable(tv ? 0xff1f1f1f : 0xff0a0a0a));
                        break;
                }
            }
        }
        m_task = new CommonGetImageAsyncTask(this, activity, bravazo, view, album, image, relativePath, quality);
        // The video badge is shown only when the view's tag is a ViewHolder with a video indicator.
        if (view != null && Looper.myLooper() == Looper.getMainLooper() && "video".equals(image.get("type"))) {
            ViewHolder vh = (ViewHolder) view.getTag();
            if (vh != null && vh.m_video != null)
                vh.m_video.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected Bitmap doInBackground(Object... params) {
        Bitmap bitmap = m_task.doInBackground(params);
        // On API 26+, scale down to the view's larger side unless the view crops. A view not yet
        // laid out reports 0 and the bitmap is left as loaded.
        if (!mViewUsesCenterCrop && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && m_task.m_view != null) {
            int target = Math.max(m_task.m_view.getWidth(), m_task.m_view.getHeight());
            if (target > 0) {
                bitmap = BitmapUtils.resizeBitmap(bitmap, target);
            }
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        m_task.onPostExecute(result);
    }
}
