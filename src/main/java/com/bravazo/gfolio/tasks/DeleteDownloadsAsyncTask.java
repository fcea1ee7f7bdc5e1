/*
 * Clears the downloaded-files directory in the background, recreates it empty, then counts what
 * remains. Those counts are written as sync statistics to the default preferences, under keys
 * suffixed with the current user's name. When the task runs from SyncStatsActivity, onPostExecute
 * stops its progress indicator and repopulates the screen from the new values.
 */
package com.bravazo.gfolio.tasks;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.SDKHelper;
import com.bravazo.gfolio.SyncStatsActivity;

import java.io.File;

public class DeleteDownloadsAsyncTask extends CustomAsyncTask<Object, Void, Object> {
    private Activity m_activity;
    /**
     * Running totals filled in by count: the number of files and their summed byte lengths, kept
     * separately for thumbnails and full-size photos.
     */
    class Counter {
        int thumbnails = 0;
        int photos = 0;
        long thumbnailSizes = 0;
        long photoSizes = 0;
    }

    public DeleteDownloadsAsyncTask(Activity activity) {
        m_activity = activity;
    }

    @Override
    protected Object doInBackground(Object... object) {
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(m_activity);
            // The directory path is the data directory followed directly by the configured storage
            // location, joined with no separator added.
            File file = new File(SDKHelper.getDataDirectoryProperty(m_activity) + SDKHelper.getStorageLocation(m_activity));
            delete(file);
            // delete removes the root folder as well, so the folder is created again here.
            file.mkdir();
            int albums = 0;
            String[] files = file.list();
            // Each top-level entry counts as one album; after a complete delete the count is 0.
            if (files != null && files.length != 0)
                albums = files.length;
            Counter counter = new Counter();
            count(file, counter);
            String user = preferences.getString("currentUser", null);
            // With no current user the keys have no suffix, e.g. "SyncAlbums"; a user "u1" gives
            // "SyncAlbumsu1".
            if (user == null)
                user = "";
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("SyncAlbums" + user, albums);
            editor.putInt("SyncThumbnails" + user, counter.thumbnails);
            editor.putInt("SyncPrints" + user, counter.photos);
            editor.putLong("SyncThumbSize" + user, counter.thumbnailSizes);
            editor.putLong("SyncPrintSize" + user, counter.photoSizes);
            SDKHelper.commit(editor);
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object v) {
        if (m_activity instanceof SyncStatsActivity) {
            ((SyncStatsActivity)m_activity).stopProgress();
            ((SyncStatsActivity)m_activity).populate();
        }
    }

    /**
     * Depth-first delete: files and subfolders go first, then the folder itself. It stops early,
     * leaving the rest in place, when the task is cancelled.
     */
    private void delete(File file) {
        if (file != null) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File child : files) {
                    if (isCancelled())
                        return;
                    if (child.isDirectory())
                        delete(child);
                    else {
                        Log.i(Constants.LOG_TAG, "SyncService - Deleting file: " + child.getAbsolutePath());
                        child.delete();
                    }
                }
            }
            file.delete();
        }
    }

    /**
     * Walks the tree and adds every file to the counter; a cancelled task stops scanning the
     * current folder.
     */
    private void count(File file, Counter counter) {
        if (file != null) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File child : files) {
                    if (isCancelled())
                        break;
                    if (child.isDirectory())
                        count(child, counter);
                    else {
                        // A file counts as a thumbnail when "-Ti" appears after its first
                        // character, e.g. "12-Ti.jpg". A name that starts with "-Ti", or does not
                        // contain it, counts as a photo.
                        if (child.getName().indexOf("-Ti") > 0) {
                            counter.thumbnails++;
                            counter.thumbnailSizes += child.length();
                        }
                        else {
                            counter.photos++;
                            counter.photoSizes += child.length();
                        }
                    }
                }
            }
        }
    }
}
