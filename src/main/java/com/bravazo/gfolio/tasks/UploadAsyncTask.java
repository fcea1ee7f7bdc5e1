/*
 * Uploads a local image file to an album through Bravazo in the background. It then deletes the
 * file and refreshes the album and image lists. On the UI thread it stops UploadActivity's
 * progress and, unless cancelled, either shows an error dialog or returns the uploaded filename as
 * the activity result and finishes. Any failure is stored as a UserException so the UI step can
 * report it.
 */
package com.bravazo.gfolio.tasks;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.UploadActivity;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.LocalTabHelper;

import java.io.File;
import java.util.Date;

public class UploadAsyncTask extends CustomAsyncTask<Object, Void, Bitmap> {

    private Activity m_activity;
    private String m_title;
    private String m_description;
    private String m_tags;
    private Bravazo m_bravazo;
    private String m_image;
    private SnapAlbum m_album;
    private boolean m_isPrivate = false;
    private boolean m_isFamily = false;
    private boolean m_isFriends = false;
    private String m_filename = null;
    private UserException m_exception = null;
    private boolean m_externalLaunch = false;

    public UploadAsyncTask(Activity activity, Bravazo bravazo, SnapAlbum album, String image, String title, String description, String tags, boolean isPrivate, boolean isFamily, boolean isFriends) {
        m_activity = activity;
        m_bravazo = bravazo;
        m_album = album;
        m_image = image;
        m_title = title;
        m_description = description;
        m_tags = tags;
        m_isPrivate = isPrivate;
        // Default upload name is the current time in milliseconds followed by ".jpg".
        m_filename = (new Date()).getTime() + ".jpg";
        m_isFamily = isFamily;
        m_isFriends = isFriends;
    }
    /**
     * Uses the caller's base name with ".jpg" appended and marks the task as externally launched.
     */
    public UploadAsyncTask(Activity activity, Bravazo bravazo, SnapAlbum album, String image, String title, String description, String tags, boolean isPrivate, boolean isFamily, boolean isFriends, String filename) {
        m_activity = activity;
        m_bravazo = bravazo;
        m_album = album;
        m_image = image;
        m_title = title;
        m_description = description;
        m_tags = tags;
        m_filename = filename + ".jpg";
        m_externalLaunch = true;
        m_isPrivate = isPrivate;
        m_isFamily = isFamily;
        m_isFriends = isFriends;
    }
    @Override
    protected Bitmap doInBackground(Object... params) {
        try {
            // Cancellation is checked once, before the upload begins.
            if (!isCancelled()) {
                m_bravazo.uploadImage(m_activity.getBaseContext(), m_activity, (String)m_album.get("id"), m_title, m_description, m_tags, m_isPrivate, m_isFamily, m_isFriends, m_filename, m_image);
                File imageFile = new File(m_image);
                // The source file is deleted only after uploadImage returns; if it throws, the
                // file is kept.
                imageFile.delete();
                // Reloads the albums and this album's images after the upload.
                m_bravazo.getAlbums(m_activity, 0, true, true, false, LocalTabHelper.TYPE_SERVICE);
                m_bravazo.getImages(m_activity, m_album, 0, true, "");
            }
        } catch (UserException e) {
            Log.e(Constants.LOG_TAG, "Exception happend during upload", e);
            m_exception = e;
        } catch (Throwable e) {
            Log.e(Constants.LOG_TAG, "Exception happend during upload", e);
            m_exception = new UserException(R.string.error_unexpected);
            m_exception.initCause(e);
        }
        return null;
    }


    @Override
    protected void onPostExecute(Bitmap result) {
        ((UploadActivity) m_activity).stopProgress();
        if (!isCancelled()) {
            if (m_exception != null) {
                // The cause text tries the localized message, then the plain message, then
                // toString, and stays null when there is no cause.
                String cause = null;
                if (m_exception.getCause() != null) {
                    cause = m_exception.getCause().getLocalizedMessage();
                    if (cause == null) {
                        cause = m_exception.getCause().getMessage();
                        if (cause == null) {
                            cause = m_exception.getCause().toString();
                        }
                    }
                }
                Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText(), cause);
            } else {
                if (!isCancelled()) {
                    Intent data = new Intent();
                    data.putExtra("filename", m_filename);
                    // Reports success with the upload filename so the caller can identify the new
                    // photo.
                    m_activity.setResult(Constants.RESULT_UPLOADED, data);
                    m_activity.finish();
                }
            }
        }
    }

}
