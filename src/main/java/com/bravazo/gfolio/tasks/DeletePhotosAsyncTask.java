/*
 * Deletes a list of photos in the background, then refreshes the calling activity or shows the
 * error. On Android R and later, if the first photo is local, the whole list is passed to
 * LoadLocalPhotos.deleteMultiple in one call. Otherwise photos are deleted one at a time, local
 * ones through LoadLocalPhotos and remote ones through the service, and the progress dialog text
 * is updated on the UI thread. A false result from a local delete marks the work as deferred and
 * suppresses the refresh. In the one-at-a-time loop it also stops the loop and leaves that photo
 * in DeleteAsyncTask.mPendingImage.
 */
package com.bravazo.gfolio.tasks;

import android.app.Activity;
import android.os.Build;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.IProgress;
import com.bravazo.gfolio.IRefresh;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.operations.SnapImageOperations;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.LoadLocalPhotos;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.SharedConstants;

import java.util.ArrayList;
import java.util.List;

public class DeletePhotosAsyncTask extends CustomAsyncTask<Object, Void, Object> {
    private Activity m_activity;
    private Bravazo m_bravazo;
    private List<SnapImage> m_images;
    private boolean m_album = false;
    private UserException m_exception = null;
    private MaterialDialog m_progress;
    /**
     * The 1-based number of the photo now being deleted, used only for the progress text.
     */
    private int m_count = 1;
    private boolean mDeleteDeferred = false;

    public DeletePhotosAsyncTask(Activity activity, Bravazo bravazo, List<SnapImage> photos, MaterialDialog progress) {
        m_activity = activity;
        m_bravazo = bravazo;
        m_images = photos;
        m_progress = progress;
    }

    @Override
    protected Object doInBackground(Object... parms) {
        try {
            if (!isCancelled()) {
                // The first photo's type decides the path for the whole list. An empty list takes
                // the loop path, where nothing happens.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && m_images.size() > 0 && PhotoUtils.getType(m_images.get(0).m_data) == PhotoUtils.TYPE_LOCAL) {
                    ArrayList<String>   uris = new ArrayList<>();
                    for (SnapImage image : m_images)
                        uris.add(PhotoUtils.uri(image.m_data));
                    // This path does not touch DeleteAsyncTask.mPendingImage; the batch result
                    // alone decides whether the refresh is skipped.
                    mDeleteDeferred = !LoadLocalPhotos.deleteMultiple(m_activity, uris);
                }
                else {
                    m_count = 1;
                    for (final SnapImage photo : m_images) {
                        // The dialog is updated on the UI thread.
                        final int count = m_count;
                        m_activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                m_progress.setContent("Deleting photo " + count + " of " + m_images.size() + "...");
                            }
                        });
                        if (PhotoUtils.isLocal(photo.m_data)) {
                            // The photo is marked pending before the delete and cleared only when
                            // the delete succeeds. On a deferred delete it stays pending, and the
                            // photos after it are not processed.
                            DeleteAsyncTask.mPendingImage = photo;
                            mDeleteDeferred = !LoadLocalPhotos.delete(m_activity, photo.m_data);
                            if (mDeleteDeferred)
                                break;
                            DeleteAsyncTask.mPendingImage = null;
                        } else
                            SnapImageOperations.delete(m_activity.getBaseContext(), m_bravazo.getAccount(), (String) photo.get("id"));
                        m_count++;
                    }
                }
            }
        } catch (UserException e) {
            m_exception = e;
        } catch (Throwable t) {
            Bravazo.log("Exception happend during getAlbumsAsyncTask", t);
            // The cause is attached after construction, so the error dialog can still show the
            // original failure's message.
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
            } else if (!isCancelled() && !mDeleteDeferred)
                ((IRefresh) m_activity).refresh();
        }
    }
}
