/*
 * Reads the user's upload bandwidth limits and passes them to UploadActivity. The background step
 * returns null here. On the UI thread progress is stopped and, unless cancelled, the result is
 * read as user.bandwidth with maxkb and remainingkb values, which go to setLimit.
 */
package com.bravazo.gfolio.tasks;

import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.UploadActivity;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.operations.Bravazo;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadStatAsyncTask extends CustomAsyncTask<Object, Void, JSONObject> {

    private UploadActivity m_activity;
    private Bravazo m_flickr;
    private UserException m_exception = null;

    public UploadStatAsyncTask(UploadActivity activity, Bravazo flickr) {
        m_activity = activity;
        m_flickr = flickr;
    }

    @Override
    protected JSONObject doInBackground(Object... params) {
        return null;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        m_activity.stopProgress();
        if (!isCancelled()) {
            if (m_exception != null) {
                // Errors appear as a timed message using the standard error duration.
                Constants.showError(m_activity, m_exception.getResourceText(), Constants.DURATION_ERROR);
            } else {
                if (!isCancelled()) {
                    try {
                        // A missing "user", "bandwidth" or number key throws JSONException, which
                        // is printed, and the limit is left unchanged.
                        JSONObject user = result.getJSONObject("user");
                        JSONObject bw = user.getJSONObject("bandwidth");
                        long remaining = bw.getLong("remainingkb");
                        long max = bw.getLong("maxkb");
                        // Maximum goes first, then remaining, both in kilobytes as read.
                        m_activity.setLimit(max, remaining);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

}
