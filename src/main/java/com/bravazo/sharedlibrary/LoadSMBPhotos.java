package com.bravazo.sharedlibrary;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jcifs.smb.SmbFile;

/**
 * The network (SMB) source: the saved shares and the active one, folder listings as photo maps,
 * and the bytes of a file.
 */
public class LoadSMBPhotos
{
	private static final String PREF_CONNECTIONS = "smb_connections";
	private static final String PREF_ACTIVE = "smb_active_connection";

	private static final String[] PHOTO_EXTENSIONS = { "jpg", "jpeg", "png", "gif", "webp", "heic", "heif", "avif", "bmp",
			"dng", "nef", "crw", "cr2", "arw", "orf", "raf", "pef", "srw", "rw2", "tif", "tiff" };

	private static SharedPreferences prefs(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static List<SMBConnection> loadSMBConnections(Context context)
	{
		List<SMBConnection> list = new ArrayList<>();
		try
		{
			JSONArray array = new JSONArray(prefs(context).getString(PREF_CONNECTIONS, "[]"));
			for (int i = 0; i < array.length(); ++i)
				list.add(SMBConnection.fromJSON(array.getJSONObject(i)));
		}
		catch (JSONException e)
		{
			Logger.log("", e);
		}
		return list;
	}

	private static void saveConnections(Context context, List<SMBConnection> list, SMBConnection active)
	{
		try
		{
			JSONArray array = new JSONArray();
			for (SMBConnection c : list)
				array.put(c.toJSON());
			prefs(context).edit().putString(PREF_CONNECTIONS, array.toString())
					.putString(PREF_ACTIVE, active == null ? null : active.toJSON().toString()).commit();
		}
		catch (JSONException e)
		{
			Logger.log("", e);
		}
	}

	public static SMBConnection activeConnection(Context context)
	{
		String json = prefs(context).getString(PREF_ACTIVE, null);
		if (json == null)
			return null;
		try
		{
			return SMBConnection.fromJSON(new JSONObject(json));
		}
		catch (JSONException e)
		{
			Logger.log("", e);
			return null;
		}
	}

	/**
	 * Saves the connection; a saved one equal to it is replaced (its password may have changed).
	 */
	public static void addConnection(Context context, SMBConnection connection)
	{
		List<SMBConnection> list = loadSMBConnections(context);
		int index = list.indexOf(connection);
		if (index >= 0)
			list.set(index, connection);
		else
			list.add(connection);
		SMBConnection active = activeConnection(context);
		saveConnections(context, list, connection.equals(active) ? connection : active);
	}

	/**
	 * Saves the connection (when new) and makes it the active one.
	 */
	public static void makeActiveConnection(Context context, SMBConnection connection)
	{
		addConnection(context, connection);
		saveConnections(context, loadSMBConnections(context), connection);
	}

	static void removeConnection(Context context, SMBConnection connection)
	{
		List<SMBConnection> list = loadSMBConnections(context);
		list.remove(connection);
		SMBConnection active = activeConnection(context);
		saveConnections(context, list, connection.equals(active) ? null : active);
	}

	/**
	 * Forgets the active share. The first other saved share, if any, becomes active.
	 */
	public static void disconnectActiveConnection(Context context)
	{
		List<SMBConnection> list = loadSMBConnections(context);
		list.remove(activeConnection(context));
		saveConnections(context, list, list.isEmpty() ? null : list.get(0));
	}

	/**
	 * Puts the active share's server, share and root folder into an album map.
	 */
	public static void loadIntoAlbumMap(Context context, Map<String, Object> map)
	{
		SMBConnection connection = activeConnection(context);
		if (connection == null)
			return;
		map.put(SMBFile.PROP_SERVER, connection.getServer());
		map.put(SMBFile.PROP_SHARE, connection.getShare());
		map.put(SMBFile.PROP_PATH, "/");
	}

	/**
	 * The saved connection for a server and share: the active one first.
	 */
	private static SMBConnection connectionFor(Context context, String server, String share)
	{
		SMBConnection active = activeConnection(context);
		if (active != null && active.getServer().equals(server) && active.getShare().equals(share))
			return active;
		for (SMBConnection c : loadSMBConnections(context))
		{
			if (c.getServer().equals(server) && c.getShare().equals(share))
				return c;
		}
		throw new IllegalStateException("No saved network share " + server + "/" + share);
	}

	public static InputStream inputStream(Context context, String server, String share, String path) throws IOException
	{
		SMBConnection connection = connectionFor(context, server, share);
		return new SmbFile(connection.url(path), connection.context()).getInputStream();
	}

	/**
	 * Deletes the item's file (or empty folder) on its share. Always true: the delete is never
	 * deferred; a refused delete throws.
	 */
	public static boolean delete(Activity activity, Map<String, Object> map)
	{
		SMBFile file = SMBFile.fromMap(map);
		SMBConnection connection = connectionFor(activity, file.getServer(), file.getShare());
		String path = file.getPath();
		if ("folder".equals(map.get("type")) && !path.endsWith("/"))
			path += "/";
		try (SmbFile smbFile = new SmbFile(connection.url(path), connection.context()))
		{
			smbFile.delete();
		}
		catch (IOException e)
		{
			throw new RuntimeException(e.getMessage() != null ? e.getMessage() : e.toString(), e);
		}
		return true;
	}

	/**
	 * The disk shares of the connection's server (administrative shares ending in "$" left out).
	 * Empty when the server cannot be reached or refuses the credentials.
	 */
	static List<String> listShares(SMBConnection connection)
	{
		List<String> shares = new ArrayList<>();
		try (SmbFile server = new SmbFile("smb://" + connection.getServer() + "/", connection.context()))
		{
			for (SmbFile share : server.listFiles())
			{
				String name = share.getName();
				if (name.endsWith("/"))
					name = name.substring(0, name.length() - 1);
				if (share.getType() == SmbFile.TYPE_SHARE && !name.endsWith("$"))
					shares.add(name);
			}
		}
		catch (Throwable t)
		{
			Logger.log("SMB share list failed for " + connection.getServer(), t);
		}
		return shares;
	}

	/**
	 * The folders, photos and videos in a folder of the active share, as photo maps in JSON. A null
	 * parent, or one that names no folder, lists the share's root folder. Files of other types and
	 * names starting with "." are left out.
	 */
	public static JSONArray loadJSON(Context context, Map<String, Object> parent)
	{
		SMBConnection connection = activeConnection(context);
		if (connection == null)
			throw new IllegalStateException("No active network share");
		String path = parent == null ? null : SMBFile.folderPath(parent);
		if (path == null)
			path = "/";
		if (!path.endsWith("/"))
			path += "/";
		JSONArray array = new JSONArray();
		try (SmbFile folder = new SmbFile(connection.url(path), connection.context()))
		{
			for (SmbFile file : folder.listFiles())
			{
				String name = file.getName();
				boolean isFolder = name.endsWith("/");
				if (isFolder)
					name = name.substring(0, name.length() - 1);
				if (name.startsWith("."))
					continue;
				String type = isFolder ? "folder" : mediaType(name);
				if (type == null)
					continue;
				String filePath = path + name;
				long modified = file.lastModified();
				JSONObject o = new JSONObject();
				o.put(PhotoUtils.getPROP_LOCAL_TYPE(), PhotoUtils.TYPE_NETWORK);
				o.put("id", SMBFile.id(connection.getServer(), connection.getShare(), filePath, isFolder, modified));
				o.put("type", type);
				o.put("title", name);
				o.put("name", name);
				o.put(PhotoUtils.getPROP_FILENAME(), name);
				o.put(SMBFile.PROP_SERVER, connection.getServer());
				o.put(SMBFile.PROP_SHARE, connection.getShare());
				o.put(SMBFile.PROP_PATH, filePath);
				o.put(PhotoUtils.getPROP_PARENTPATH(), path);
				o.put(PhotoUtils.getPROP_DATE_MODIFIED(), modified);
				if (!isFolder)
				{
					o.put(PhotoUtils.getPROP_SIZE(), file.length());
					o.put(PhotoUtils.getPROP_MIMETYPE(), mimeType(type, extension(name)));
				}
				array.put(o);
			}
		}
		catch (IOException | JSONException e)
		{
			throw new RuntimeException(e.getMessage() != null ? e.getMessage() : e.toString(), e);
		}
		return array;
	}

	private static String extension(String name)
	{
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
	}

	/**
	 * "photo", "video" or null (not shown) from the file name's extension.
	 */
	static String mediaType(String name)
	{
		String ext = extension(name);
		for (String photo : PHOTO_EXTENSIONS)
		{
			if (photo.equals(ext))
				return "photo";
		}
		if (!ext.isEmpty() && VideoUtils.isSupportedVideo(ext))
			return "video";
		return null;
	}

	private static String mimeType(String type, String ext)
	{
		if (ext.equals("jpg"))
			ext = "jpeg";
		else if (ext.equals("tif"))
			ext = "tiff";
		return ("video".equals(type) ? "video/" : "image/") + ext;
	}

	/**
	 * Reads the photo's EXIF from the share into the metadata store, once per photo.
	 */
	public static void readMetadata(Context context, Map<String, Object> map)
	{
		try
		{
			if (!MetaUtils.supportsMetadata(map) || MetaUtils.readPhotoMetadata(context, map) != null)
				return;
			SMBFile file = SMBFile.fromMap(map);
			MetaUtils.writePhotoMetadata(context, map, inputStream(context, file.getServer(), file.getShare(), file.getPath()));
		}
		catch (Throwable t)
		{
			Logger.log("SMB metadata read failed", t);
		}
	}

	/**
	 * A player data source factory reading the item's file from its share, or null when the item
	 * has no share path.
	 */
	public static DataSource.Factory exoSourceFactory(Context context, Map<String, Object> map)
	{
		final SMBFile file = SMBFile.fromMap(map);
		if (file.getServer() == null || file.getShare() == null || file.getPath() == null)
			return null;
		final SMBConnection connection = connectionFor(context, file.getServer(), file.getShare());
		return new DataSource.Factory()
		{
			@Override
			public DataSource createDataSource()
			{
				return new SMBDataSource(connection, file.getPath());
			}
		};
	}

	/**
	 * The player's source for a file on a share. No player runs here (see ExoUtils), so it is
	 * never opened or read.
	 */
	private static class SMBDataSource extends BaseDataSource
	{
		private final SMBConnection mConnection;
		private final String mPath;

		SMBDataSource(SMBConnection connection, String path)
		{
			mConnection = connection;
			mPath = path;
		}
	}
}
