/*
 * Downloads one photo and saves it into a named folder. The photo comes from a network share when
 * PhotoUtils.isNetwork accepts its data, and from Google Drive otherwise. Below Android 10 the
 * bytes go to a file in the download directory, which the activity is then asked to scan. From
 * Android 10 on, a MediaStore row is inserted under DCIM/<destination> and the stream is copied
 * into it. The file branches return the absolute path; the MediaStore branches and every failure
 * end with null. onPostExecute shows the saved message only when a path came back.
 */
package com.bravazo.gfolio.tasks;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;

import com.google.api.services.drive.Drive;
import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.IMediaScanner;
import com.bravazo.gfolio.IProgress;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.SDKHelper;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.http.HttpHelpers;
import com.bravazo.gfolio.operations.SnapBasicOperations;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.storage.Account;
import com.bravazo.sharedlibrary.LoadSMBPhotos;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.ReviewUtils;
import com.bravazo.sharedlibrary.SMBFile;
import com.bravazo.sharedlibrary.SharedConstants;
import com.bravazo.sharedlibrary.StringUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

public class GetImageSaveAsyncTask extends CustomAsyncTask<Object, Void, String> {
	/**
	 * Failure from doInBackground: UserExceptions as thrown, any other Throwable wrapped as
	 * error_unexpected with the original as cause.
	 */
	private UserException m_exception = null;
	private Activity m_activity;
	private Bravazo m_bravazo;
	private SnapAlbum m_album;
	private SnapImage m_image;
	private String m_type;
	/**
	 * Folder name used both under the download directory and under DCIM.
	 */
	private String m_destination;

	public GetImageSaveAsyncTask(Activity activity, Bravazo bravazo, SnapAlbum album, SnapImage image, String type, String destination) {
		m_activity = activity;
		m_bravazo = bravazo;
		m_album = album;
		m_image = image;
		m_type = type;
		m_destination = destination;
	}

	public GetImageSaveAsyncTask(Activity activity, Bravazo bravazo, SnapAlbum album, SnapImage image, String type) {
		// Defaults the destination folder to the app_name string.
		this(activity, bravazo, album, image, type, activity.getString(R.string.app_name));
	}

	@Override
	protected String doInBackground(Object... params) {
		try {
			// One 8192-byte buffer is reused by whichever writeImage call this run makes.
			byte[] buffer = new byte[8192];
			if (PhotoUtils.isNetwork(m_image.m_data)) {
				File path = new File(SDKHelper.getDownloadDirectory(m_activity));
				File dir = new File(path, m_destination);
				dir.mkdirs();
				// childFile rejects a share file name that would resolve outside dir; its
				// IOException reaches the Throwable handler and becomes error_unexpected.
				File file = childFile(dir, (String) m_image.get("name"));
				SMBFile photo = SMBFile.fromMap(m_image.m_data);
				String mimeType = "image/" + StringUtils.getFileExtension(file.getName());
				// insertImage picks the video collection from this value, so videos get a "video/"
				// prefix on the extension; photos keep the image type.
				String videoMimeType = photo.getVideo() ? "video/" + StringUtils.getFileExtension(file.getName()) : mimeType;
				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
					InputStream inputStream = LoadSMBPhotos.inputStream(m_activity, photo.getServer(), photo.getShare(), photo.getPath());
					OutputStream output;
					// If the output file cannot be opened, writeImage never runs to close the
					// input, so it is closed here before rethrowing.
					try {
						output = Files.newOutputStream(file.toPath());
					} catch (IOException e) {
						inputStream.close();
						throw e;
					}
					writeImage(inputStream, output, buffer);
					// Before KitKat, a media-mounted broadcast on the parent folder prompts a
					// media rescan; newer versions rely on the scanner call below.
					if (SDKHelper.VERSION < android.os.Build.VERSION_CODES.KITKAT)
						m_activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(file.getParentFile())));
					if (m_activity instanceof IMediaScanner)
						((IMediaScanner)m_activity).scan(file.getAbsolutePath());
					return file.getAbsolutePath();
				}
				else{
					// Android 10 and later store through MediaStore
					InputStream input = LoadSMBPhotos.inputStream(m_activity, photo.getServer(), photo.getShare(), photo.getPath());
					insertImage(m_activity.getContentResolver(), input, file.getName(), m_destination, buffer, videoMimeType);
				}
			} else {
				// Logs in with the album's account before Account.getDrive is used for the
				// metadata request.
				SnapBasicOperations.login(m_activity, m_bravazo.getAccount());

				Drive.Files.Get request = Account.getDrive(m_activity).files().get((String) m_image.get("id"));
				final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(SharedConstants.APPLICATION_CONTEXT);
				// Shared-drive support is enabled if either the remote config flag or the local
				// forceAllDrives preference is set.
				if ((RemoteConfig.bool("force_all_drives")) || settings.getBoolean("forceAllDrives", false))
					request.setSupportsAllDrives(true);

				// The returned metadata supplies the title, download URL and MIME type used below.
				com.google.api.services.drive.model.File file = request.execute();

				File path = new File(SDKHelper.getDownloadDirectory(m_activity));
				File dir = new File(path, m_destination);
				dir.mkdirs();
				// The Drive title becomes the file name and passes the same escape check as share
				// names.
				File targetFile = childFile(dir, file.getTitle());

				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
					HttpHelpers.getImage(this, m_bravazo, targetFile, file.getDownloadUrl());
					if (SDKHelper.VERSION < android.os.Build.VERSION_CODES.KITKAT)
						m_activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(targetFile.getParentFile())));
					if (m_activity instanceof IMediaScanner)
						((IMediaScanner)m_activity).scan(targetFile.getAbsolutePath());
					return targetFile.getAbsolutePath();
				} else {
					// The overload with true returns a stream, which insertImage copies into
					// MediaStore using Drive's own MIME type.
					InputStream input = HttpHelpers.getImage(this, m_bravazo, targetFile, file.getDownloadUrl(), true);
					insertImage(m_activity.getContentResolver(), input, file.getTitle(), m_destination, buffer, file.getMimeType());
				}
			}
		} catch (UserException uex) {
			m_exception = uex;
		} catch (Throwable t) {
			Bravazo.log("Exception", t);
			m_exception = new UserException(R.string.error_unexpected);
			m_exception.initCause(t);

		}
		return null;
	}

	@Override
	protected void onPostExecute(final String targetFile) {
		((IProgress) m_activity).stopProgress();
		// Nothing is shown after a cancel or when no path was returned.
		if (targetFile != null && !isCancelled()) {
			try {
				int score = ReviewUtils.score(m_activity);
				Constants.showError(m_activity, R.string.saved, Constants.DURATION_ERROR);
				ReviewUtils.savePhotos(m_activity, SDKHelper.isTV(m_activity), Constants.AMAZON_STORE, score);
			} catch (Throwable t) {
				Bravazo.log("Exception", t);
			}

		}
	}

	/**
	 * The row goes to DCIM/<folderName>, in the
	 * video collection when the MIME type starts with "video" and the image collection otherwise.
	 * A null type is stored as "image/jpeg". If the write fails, the inserted row is deleted so no
	 * empty entry remains.
	 */
	private final void insertImage(ContentResolver cr, InputStream imageStream, String title, String folderName, byte[] buffer, String mimeType) {
		ContentValues image = new ContentValues();
		image.put(Media.TITLE, title);
		image.put(Media.DISPLAY_NAME, title);
		// A null type counts as an image.
		boolean isVideo = mimeType == null ? false : mimeType.startsWith("video");
		if (isVideo)
			image.put(Media.MIME_TYPE, mimeType);
		else
			image.put(Media.MIME_TYPE, mimeType == null ? "image/jpeg" : mimeType);
		// MediaStore's added and modified dates are in seconds, its date taken in milliseconds.
		image.put(Media.DATE_ADDED, System.currentTimeMillis() / 1000L);
		image.put(Media.DATE_MODIFIED, System.currentTimeMillis() / 1000L);
		image.put(Media.DATE_TAKEN, System.currentTimeMillis());
		// RELATIVE_PATH exists only from Android 10, which is the only level whose branches call
		// this method.
		image.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/" + folderName);

		Uri url = null;

		try {
			if (imageStream != null) {
				if (isVideo)
					url = cr.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, image);
				else
					url = cr.insert(Media.EXTERNAL_CONTENT_URI, image);
				// writeImage closes both streams; any exception goes to the handler below, which
				// closes the input and deletes the row.
				writeImage(imageStream, cr.openOutputStream(url), buffer);
			} else {
				cr.delete(url, null, null);
			}
		} catch (Exception e) {
			Bravazo.log("", e);
			if (imageStream != null) {
				try {
					imageStream.close();
				} catch (IOException ignored) {
				}
			}
			if (url != null) {
				cr.delete(url, null, null);
			}
		}
	}

	/**
	 * Accepts name only if its canonical path lies inside dir. The trailing separator stops a
	 * sibling folder from passing: for dir /d/Photos and name ../Photos2/a.jpg, /d/Photos2/a.jpg
	 * does not start with /d/Photos/, so it is rejected.
	 */
	private static File childFile(File dir, String name) throws IOException {
		File file = new File(dir, name);
		String base = dir.getCanonicalPath();
		if (!file.getCanonicalPath().startsWith(base.endsWith(File.separator) ? base : base + File.separator))
			throw new IOException("Invalid file name: " + name);
		return file;
	}

	/**
	 * Copies until read returns -1 or the task is cancelled, leaving a partial copy on cancel. The
	 * finally block flushes and closes the wrapper, the underlying stream and the input even when
	 * a read or write throws.
	 */
	private final void writeImage(InputStream inputStream, OutputStream out, byte[] buffer) throws IOException {
		BufferedOutputStream outputStream = new BufferedOutputStream(out, 8192);
		try {
			for (;;) {
				int length = inputStream.read(buffer);
				if (length == -1)
					break;

				// Write the data to the output stream
				outputStream.write(buffer, 0, length);

				// Cancellation is checked after each chunk, so at most one more buffer is written
				// once cancel is requested.
				if (isCancelled()) {
					break;
				}
			}

		} finally {
			outputStream.flush();
			outputStream.close();

			out.flush();
			out.close();

			inputStream.close();
		}
	}

}
