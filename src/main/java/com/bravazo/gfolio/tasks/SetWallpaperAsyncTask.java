/*
 * Loads one album image in the background through the Bravazo operations object, then on the UI
 * thread installs it as the device wallpaper with WallpaperManager. The activity passed in must be
 * both an IProgress and an Activity, because it is cast to Activity for the load, the wallpaper
 * context and the dialogs. Failures while loading are kept in m_exception by doInBackground and
 * shown as an OK dialog by onPostExecute, while a null or recycled bitmap is only logged.
 */
package com.bravazo.gfolio.tasks;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.IProgress;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.operations.Bravazo;

import java.io.IOException;

public class SetWallpaperAsyncTask extends CustomAsyncTask<Object, Void, Bitmap> {
	private IProgress m_activity = null;
	private Bravazo m_bravazo = null;
	private SnapAlbum m_album = null;
	private SnapImage m_image = null;
	private String m_url = null;
	/**
	 * Written only in doInBackground and read in onPostExecute. Any non-UserException throwable is
	 * wrapped in a UserException with the generic error text, and the throwable is kept as its
	 * cause.
	 */
	private UserException m_exception = null;
	
	public SetWallpaperAsyncTask(IProgress activity, Bravazo bravazo, SnapAlbum album, SnapImage image, String url) {
		Log.w(Constants.LOG_TAG, "Creating new setWallpaperAsyncTask for " + image.get("id"));
		m_activity = activity;
		m_bravazo = bravazo;
		m_album = album;
		m_image = image;
		m_url = url;
	}
	
	@Override
	protected Bitmap doInBackground(Object... params) {
		Bitmap image = null;
		try {
			Bravazo.log("doInBackground for getImageAsyncTask for " + m_image.get("id"));
			String id = (String) m_image.get("id");
			// A task cancelled before this point skips the load and returns a null bitmap.
			if (!isCancelled())
				image = m_bravazo.getImage(((Activity) m_activity).getBaseContext(), (Activity) m_activity, this, null, (String) m_album.get("id"), id, m_image, m_url, -1, false);
		}
    	catch (UserException ex) {
    		m_exception = ex;
    	}
		catch (Throwable t) {
			Bravazo.log("Exception happend during getAlbumsAsyncTask", t);
    		m_exception = new UserException(R.string.error_unexpected);
    		m_exception.initCause(t);
		}
		return (image);
	}
	
	@Override
	protected void onPostExecute(Bitmap image) {
		m_activity.stopProgress();
		if (!isCancelled()) {
			Bravazo.log("doPostExecute for setWallpaperAsyncTask for " + m_image.get("id"));
			
			// The error dialog appears only when no bitmap came back. Its detail text comes from
			// the cause's localized message, then its plain message, then its toString, and stays
			// null when there is no cause.
			if (image == null && m_exception != null) {
				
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
		    	
		    	Constants.showOKDialog((Activity) m_activity, R.string.dialog_error, m_exception.getResourceText(), cause);
		    	return;
			}
			
			// Cancellation is checked a second time so that a task cancelled during error handling
			// still installs no wallpaper.
			if (isCancelled()) 
				return;
			
			Bravazo.log("doPostExcecute setting bitmap for " + m_image.get("id"));
			if (null == image) {
				Bravazo.log("doPostExecute is setting a null bitmap!!!");
			}
			else if (image.isRecycled()) {
				Bravazo.log("doPostExecute is setting a recycled bitmap!!!");
			}
			else {
				Context context = (Activity) m_activity;
	    		WallpaperManager wm = WallpaperManager.getInstance(context);
		        try {
					// setBitmap can throw IOException, which is logged and shown as the generic
					// unexpected-error dialog with the exception text.
					wm.setBitmap(image);
					m_activity.stopProgress();
				} 
		        catch (IOException e) {
		        	Bravazo.log("", e);
		        	Constants.showOKDialog((Activity) m_activity, R.string.dialog_error, R.string.error_unexpected, e.toString());
				}
			}
		}
	}

}
