/*
 * Supplies the share metadata and the content stream for one image or video. grant works out a
 * display name, a MIME type and a size from the item's map, then registers a new source with
 * ShareMediaProvider. open is called later to stream the bytes. It picks the storage kind in a
 * fixed order: local-type content URI, SMB share, DLNA URL (transcoded for videos), local URI, and
 * finally Google Drive after a login. The static helpers treat missing, empty or wrongly typed map
 * values as absent.
 */
package com.bravazo.gfolio.tasks;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.bravazo.gfolio.ShareMediaProvider;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.http.HttpHelpers;
import com.bravazo.gfolio.operations.SnapBasicOperations;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.storage.Account;
import com.bravazo.sharedlibrary.DLNAItem;
import com.bravazo.sharedlibrary.DLNALoadMedia;
import com.bravazo.sharedlibrary.LoadSMBPhotos;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.SMBFile;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;

class GfolioShareMediaSource implements ShareMediaProvider.MediaSource
{
	private final Bravazo bravazo;
	private final SnapAlbum album;
	private final SnapImage image;
	private final String type;

	private GfolioShareMediaSource(Bravazo bravazo, SnapAlbum album, SnapImage image, String type)
	{
		this.bravazo = bravazo;
		this.album = album;
		this.image = image;
		this.type = type;
	}

	static ShareMediaProvider.Grant grant(Context context, Bravazo bravazo, SnapAlbum album, SnapImage image, String type) throws UserException
	{
		String displayName = displayName(image);
		String mimeType = mimeType(image, displayName);
		// Size is read from "size" first, then from PROP_SIZE; it is -1 when neither holds a
		// number or a numeric string. For example, "2048" becomes 2048.
		Long size = longValue(image.get("size"));
		if (size < 0) size = longValue(image.get(PhotoUtils.getPROP_SIZE()));
		return ShareMediaProvider.grant(context, displayName, mimeType, size, new GfolioShareMediaSource(bravazo, album, image, type));
	}

	@Override
	public InputStream open(Context context) throws Exception
	{
		// The first matching kind wins, so the order of these checks matters; anything unmatched
		// is fetched from Drive.
		if (PhotoUtils.isLocalType(image.m_data))
		{
			String uriString = PhotoUtils.uri(image.m_data);
			ContentResolver contentResolver = context.getContentResolver();
			InputStream inputStream = contentResolver.openInputStream(Uri.parse(uriString));
			// openInputStream can return null; that case is raised as FileNotFoundException naming
			// the URI.
			if (inputStream == null)
				throw new FileNotFoundException("Unable to open local share URI " + uriString);
			return inputStream;
		}
		if (PhotoUtils.isNetwork(image.m_data))
		{
			SMBFile smbFile = SMBFile.fromMap(image.m_data);
			return LoadSMBPhotos.inputStream(context, smbFile.getServer(), smbFile.getShare(), smbFile.getPath());
		}
		if (PhotoUtils.isDLNA(image.m_data))
		{
			String urlString = (String) image.get(PhotoUtils.getPROP_URL());
			// For videos with a URL, the URL is replaced by the transcoded one from DLNALoadMedia;
			// images are streamed straight from PROP_URL.
			if (isVideo(image) && urlString != null)
			{
				DLNAItem item = DLNAItem.fromMap(image.m_data);
				urlString = DLNALoadMedia.transcodedVideoUrl(context, item);
			}
			return new BufferedInputStream(new URL(urlString).openStream());
		}
		if (PhotoUtils.isLocal(image.m_data))
		{
			String uriString = PhotoUtils.uri(image.m_data);
			ContentResolver contentResolver = context.getContentResolver();
			return contentResolver.openInputStream(Uri.parse(uriString));
		}
		return getDriveStream(context);
	}

	private InputStream getDriveStream(Context context) throws Exception
	{
		// Every Drive open logs in first and then gets the Drive client.
		SnapBasicOperations.login(context, bravazo.getAccount());
		Drive drive = Account.getDrive(context);
		Drive.Files.Get get = drive.files().get((String) image.get("id"));
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		// supportsAllDrives lets files that live on shared drives resolve when the flag is on.
		if (RemoteConfig.bool("force_all_drives") || sharedPref.getBoolean("forceAllDrives", false))
		{
			get.setSupportsAllDrives(true);
		}
		File file = get.execute();
		String downloadUrl = file.getDownloadUrl();
		if (downloadUrl == null)
			downloadUrl = "https://www.googleapis.com/drive/v2/files/" + image.get("id") + "?alt=media&source=downloadUrl";
		return HttpHelpers.getImage(null, bravazo, null, downloadUrl, true);
	}

	private static String displayName(SnapImage image)
	{
		// Tries "name", PROP_FILENAME, "filename", "id" and then "shared-media". An extension is
		// added only when none exists: an item with only id "abc" becomes "abc.jpg", or "abc.mp4"
		// if it is a video.
		String displayName = stringValue(image.get("name"));
		if (displayName == null)
			displayName = stringValue(image.get(PhotoUtils.getPROP_FILENAME()));
		if (displayName == null)
			displayName = stringValue(image.get("filename"));
		if (displayName == null)
			displayName = stringValue(image.get("id"));
		if (displayName == null)
			displayName = "shared-media";
		if (extension(displayName) == null)
			displayName += isVideo(image) ? ".mp4" : ".jpg";
		return displayName;
	}

	private static String mimeType(SnapImage image, String displayName)
	{
		// The MIME type is looked up in the raw map and then through get. Only when both are empty
		// is it guessed from the name, with video/mp4 or image/jpeg as the default.
		String mimeType = stringValue(image.m_data.get(PhotoUtils.getPROP_MIMETYPE()));
		if (mimeType == null)
			mimeType = stringValue(image.get(PhotoUtils.getPROP_MIMETYPE()));
		if (mimeType != null)
			return mimeType;
		return ShareMediaProvider.mimeTypeForName(displayName, isVideo(image) ? "video/mp4" : "image/jpeg");
	}

	private static boolean isVideo(SnapImage image)
	{
		Object type = image.get("type");
		String mimeType = stringValue(image.m_data.get(PhotoUtils.getPROP_MIMETYPE()));
		// An item counts as a video if its "type" is "video" or its MIME type starts with
		// "video/".
		return "video".equals(type) || (mimeType != null && mimeType.startsWith("video/"));
	}

	private static Long longValue(Object value)
	{
		if (value instanceof Number)
			return ((Number) value).longValue();
		if (value instanceof String)
		{
			try
			{
				return Long.parseLong((String) value);
			}
			catch (NumberFormatException ignored)
			{
			}
		}
		return -1l;
	}

	private static String stringValue(Object value)
	{
		// Empty strings are treated as missing, so the fallback chains move on to the next source.
		if (value instanceof String && ((String) value).length() > 0)
			return (String) value;
		return null;
	}

	private static String extension(String displayName)
	{
		int index = displayName.lastIndexOf('.');
		// No dot, or a dot at the end, yields null. "photo.JPG" gives "jpg", while "photo." gives
		// null and so gets ".jpg" appended.
		if (index < 0 || index >= displayName.length() - 1)
			return null;
		return displayName.substring(index + 1).toLowerCase(Locale.US);
	}
}
