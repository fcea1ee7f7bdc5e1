/*
 * Loads stored metadata for one image on a background thread, merges it into the image's data, and
 * then opens InfoActivity with a slide-up animation. doInBackground always returns null, so the
 * result parameter carries nothing. onPostExecute casts the activity to IProgress, so the activity
 * must implement it.
 */
package com.bravazo.gfolio.tasks;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;

import com.bravazo.gfolio.IProgress;
import com.bravazo.gfolio.InfoActivity;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapEXIF;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.MetaUtils;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.database.PhotoMetadata;

public class ShowImageEXIFAsyncTask extends CustomAsyncTask<Object, Void, SnapEXIF> {
    private Activity m_activity = null;
    private Bravazo m_bravazo = null;
    private String m_id = null;
    private String m_json = null;
    private UserException m_exception = null;
    private SnapAlbum m_album = null;
    private SnapImage m_image = null;

    public ShowImageEXIFAsyncTask(Activity activity, Bravazo bravazo, SnapAlbum album, SnapImage image, String id) {
        m_activity = activity;
        m_id = id;
        m_album = album;
        m_image = image;
        m_bravazo = bravazo;
    }

    @Override
    protected SnapEXIF doInBackground(Object...params) {
        PhotoMetadata metadata = Bravazo.loadMetadata(m_activity, m_image);
        if( metadata != null ) {
            // The merge target is m_image.m_data, the same data InfoActivity later passes to
            // PhotoUtils.showInfo.
            MetaUtils.mergeMetadata(m_activity, metadata, m_image.m_data);
        }
        return(null);
    }

    @Override
    protected void onPostExecute(SnapEXIF result) {
        ((IProgress) m_activity).stopProgress();
        // Progress is stopped before the cancel check, so the indicator clears even when the task
        // was cancelled.
        if (this.isCancelled()) {
            return;
        }
        // The filename property is filled from the image's name before the image is serialized
        // into the Intent.
        m_image.put(PhotoUtils.getPROP_FILENAME(), m_image.get("name"));
        Intent intent = new Intent();
        intent.setClass(m_activity, InfoActivity.class);
        intent.putExtra("account", m_bravazo.getAccount());
        intent.putExtra("image", m_image);
        try {
            // If resolving the local path throws, the error is logged and the screen opens without
            // a filename, so InfoActivity shows no blurred backdrop.
            intent.putExtra("filename", m_bravazo.getImageFileURL(m_activity, (String) m_album.get("id"), m_image, m_image.getURLForType(m_activity, "image"), false));
        } catch (Throwable e) {
            Bravazo.log("", e);
        }

        Bundle options = ActivityOptions.makeCustomAnimation(m_activity, R.anim.slide_up, 0).toBundle();
        m_activity.startActivity(intent, options);
    }
}
