/*
 * Creates a new album under a given parent album on a background thread and then, if the launching
 * intent carries a "refresh" extra, reloads either the top-level album list or the parent's image
 * list. Failures are kept in m_exception during doInBackground and shown as a dialog in
 * onPostExecute. On success the activity finishes with RESULT_CREATED and an intent holding the
 * new album's id and title. The activity must implement IProgress, because onPostExecute casts it
 * to stop the progress indicator.
 */
package com.bravazo.gfolio.tasks;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.IProgress;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.SDKHelper;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.operations.SnapAlbumOperations;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.SharedConstants;

public class CreateAlbumAsyncTask extends CustomAsyncTask<Object, Void, Object> {
    private Activity m_activity;
    private Bravazo m_bravazo;
    private String m_title;
    private SnapAlbum m_parentAlbum;
    private UserException m_exception = null;
    private String m_id = null;

    public CreateAlbumAsyncTask(Activity activity, Bravazo bravazo, SnapAlbum parentAlbum, String title) {
        m_activity = activity;
        m_bravazo = bravazo;
        m_title = title;
        m_parentAlbum = parentAlbum;
    }

    @Override
    protected Object doInBackground(Object... params) {
        try {
            if (!isCancelled()) {
                // The parent's "id" is passed as the new album's parent, and the returned id is
                // kept for the result intent. A null m_parentAlbum fails here and is reported
                // through the generic unexpected-error branch.
                m_id = SnapAlbumOperations.create(m_activity.getBaseContext(), m_bravazo.getAccount(), (String) m_parentAlbum.get("id"), m_title);
                PreferenceManager.getDefaultSharedPreferences(m_activity);
                String startingLocation = SDKHelper.getSessionString(m_activity, "startingLocation", "/");
                Intent intent = m_activity.getIntent();
                if (intent != null && intent.hasExtra("refresh")) {
                    String parentID = (String) m_parentAlbum.get("id");
                    // A parent with no id, or one equal to the session's starting location
                    // (default "/"), is treated as the top level, so the album list is reloaded;
                    // any other parent has its images reloaded. For example, parent "/" with no
                    // stored location reloads albums.
                    if (parentID == null || parentID.equals(startingLocation))
                        m_bravazo.getAlbums(m_activity, 0, true, LocalTabHelper.TYPE_SERVICE);
                    else
                        m_bravazo.getImages(m_activity, m_parentAlbum, 0, true, null);
                }
            }
        }
        catch (UserException e) {
            m_exception = e;
        }
        catch (Throwable t) {
            Bravazo.log("", t);
            // Any other failure gets the generic error text, and the original throwable is kept as
            // the cause so the dialog can show its detail.
            m_exception = new UserException(R.string.error_unexpected);
            m_exception.initCause(t);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object v) {
        ((IProgress) m_activity).stopProgress();
        if (!isCancelled()) {
            if (m_exception != null) {
                String message = PhotoUtils.exceptionMessage(m_activity, m_exception, null);
                if (message != null)
                    SharedConstants.okDialog(m_activity, m_activity.getResources().getString(R.string.dialog_error), message);
                else {
                    message = null;
                    // The detail text falls back from the cause's localized message to its plain
                    // message and then to its toString, so any cause yields some text.
                    if (m_exception != null && m_exception.getCause() != null) {
                        message = m_exception.getCause().getLocalizedMessage();
                        if (message == null) {
                            message = m_exception.getCause().getMessage();
                            if (message == null)
                                message = m_exception.getCause().toString();
                        }
                    }
                    Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText(), message);
                }
            } else if (!isCancelled()) {
                // The caller receives the id returned by create and the title that was requested.
                Intent intent = new Intent();
                intent.putExtra("id", m_id);
                intent.putExtra("title", m_title);
                m_activity.setResult(Constants.RESULT_CREATED, intent);
                m_activity.finish();
            }
        }
    }
}
