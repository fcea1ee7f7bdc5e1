/*
 * Signs an account out on a background thread and then restarts the app at SelectAlbumActivity in
 * a cleared task. With no user given, it turns syncing off and clears login and session settings.
 * It also starts a DeleteDownloadsAsyncTask and deletes the account file, the album file and the
 * memory caches. With a user given, it deletes that user's files directory and removes the name
 * from the stored "userAccounts" list. Every failure is only logged, so onPostExecute still stops
 * the progress indicator and restarts the activity.
 */
package com.bravazo.gfolio.tasks;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.SDKHelper;
import com.bravazo.gfolio.SelectAlbumActivity;
import com.bravazo.gfolio.SettingsActivity;
import com.bravazo.gfolio.SyncService;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.storage.Account;
import com.bravazo.gfolio.storage.AccountFile;
import com.bravazo.sharedlibrary.IAP;

import java.io.File;
import java.util.StringTokenizer;

public class DeleteAccountAsyncTask extends CustomAsyncTask<Object, Void, Object> {
    private Activity m_activity;
    private String m_user;
    private boolean mForceRefresh = false;

    public DeleteAccountAsyncTask(Activity activity, String user) {
        m_activity = activity;
        m_user = user;
    }

    @Override
    protected Object doInBackground(Object... object) {
        try {
            try {
                // Asks SyncService to switch off. A failure to start the service is logged and
                // ignored, so the sign-out carries on.
                Intent svc = new Intent();
                svc.setClass(m_activity, SyncService.class);
                svc.putExtra("forceoff", true);
                m_activity.startService(svc);
            } catch (Throwable t) {
                Bravazo.log("", t);
            }
            SDKHelper.setSessionBoolean(m_activity, "googleAuth", false);
            SDKHelper.setSessionBoolean(m_activity, "istv", false);
            // A null user means the base account is being signed out, as opposed to removing one
            // of several stored users.
            if (m_user == null) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(m_activity.getBaseContext());
                SharedPreferences.Editor editor = preferences.edit();
                editor.remove("autoupload");
                editor.apply();
                Bravazo.log("Alex - calling base account logout...");
                IAP.logout(m_activity);
                SDKHelper.setSessionString(m_activity, "startingLocation", null);
                SDKHelper.setSessionString(m_activity, "startingLocationLabel", null);
                // Downloaded files are removed by a separate task, which this task does not wait
                // for.
                new DeleteDownloadsAsyncTask(m_activity).execute();
                SDKHelper.deleteSessionTime(m_activity);
                SDKHelper.deleteFile(m_activity, AccountFile.FILENAME);
                SDKHelper.deleteFile(m_activity, "ALBUMS");
                Bravazo.clearMemoryCaches();
            } else {
                SDKHelper.deleteSessionTime(m_activity);
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(m_activity);
                String locationString = SDKHelper.getDataDirectoryProperty(m_activity);
                // The user's folder sits under the data directory and is named "USER_" plus the
                // URI-encoded user name, so characters such as spaces or slashes stay inside one
                // path segment.
                delete(new File(locationString + Constants.LOG_TAG + "/files/USER_" + Uri.encode(m_user) + "/"));
                String accounts = preferences.getString("userAccounts", null);
                if (accounts != null) {
                    SharedPreferences.Editor editor = preferences.edit();
                    // StringTokenizer treats "<&&>" as a set of single delimiter characters ('<',
                    // '&' and '>') and skips empty tokens. The list is rebuilt with the full
                    // "<&&>" joiner, so removing "b" from "a<&&>b<&&>c" gives "a<&&>c". A stored
                    // name that contains any of those characters would be split into pieces.
                    StringTokenizer tokenizer = new StringTokenizer(accounts, "<&&>");
                    String value = "";
                    while (tokenizer.hasMoreElements()) {
                        String user = tokenizer.nextToken();
                        if (!m_user.equals(user)) {
                            if (value.equals(""))
                                value = user;
                            else
                                value += ("<&&>" + user);
                        }
                    }
                    // "currentUser" is removed whichever user was deleted, and the drive accounts
                    // are then reloaded from the updated list.
                    editor.remove("currentUser");
                    editor.putString("userAccounts", value);
                    SDKHelper.commit(editor);
                    Account.reloadDrive(m_activity);
                    mForceRefresh = true;
                }
            }
        }
        catch (Throwable t) {
            Bravazo.log("", t);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object v) {
        if (m_activity instanceof SelectAlbumActivity)
            ((SelectAlbumActivity) m_activity).stopProgress();
        else if (m_activity instanceof SettingsActivity)
            ((SettingsActivity) m_activity).stopProgress();
        // Together these flags start SelectAlbumActivity as the root of a fresh task, so any
        // activities left on the back stack are dropped.
        Intent intent = new Intent(m_activity, SelectAlbumActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        m_activity.startActivity(intent);
    }

    /**
     * Deletes a directory tree depth-first, removing files and subfolders before the folder
     * itself. If the task is cancelled it returns at once, which leaves the rest of the tree and
     * its root folder in place.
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
}
