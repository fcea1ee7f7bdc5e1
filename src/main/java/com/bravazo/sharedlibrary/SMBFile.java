package com.bravazo.sharedlibrary;

import android.net.Uri;

import java.util.Map;

/**
 * One file or folder on an SMB share, as the photo map holds it: server, share and the path
 * inside the share ("/album/a.jpg").
 */
public class SMBFile
{
	public static final String PROP_PATH = "path";
	public static final String PROP_SERVER = "server";
	public static final String PROP_SHARE = "share";

	// Id scheme switches, set from the app's preferences. They only ever go from off to on.
	private static boolean NEW_IDS = false;
	private static boolean NEW_IDS2 = false;

	private final String mServer;
	private final String mShare;
	private final String mPath;
	private final boolean mVideo;

	public SMBFile(String server, String share, String path, boolean video)
	{
		mServer = server;
		mShare = share;
		mPath = path;
		mVideo = video;
	}

	public static void setNEW_IDS(boolean value)
	{
		NEW_IDS = value;
	}

	public static void setNEW_IDS2(boolean value)
	{
		NEW_IDS2 = value;
	}

	public static SMBFile fromMap(Map<String, Object> map)
	{
		return new SMBFile((String) map.get(PROP_SERVER), (String) map.get(PROP_SHARE), (String) map.get(PROP_PATH), "video".equals(map.get("type")));
	}

	/**
	 * Folder ids are always "smb." plus the encoded path, so a folder id can be turned back into
	 * its path (see folderPath). File ids: the old scheme is the same form; with NEW_IDS the server
	 * and share are part of the id, so two shares never share cached files; with NEW_IDS2 the
	 * modification time is appended too, so a changed file gets a new id.
	 */
	static String id(String server, String share, String path, boolean folder, long modified)
	{
		if (folder || !NEW_IDS)
			return "smb." + Uri.encode(path);
		String id = "smb." + Uri.encode(server + "/" + share + path);
		if (NEW_IDS2)
			id += "." + modified;
		return id;
	}

	/**
	 * The path a folder map stands for: a "smb." id first, then PROP_PATH, else null.
	 */
	static String folderPath(Map<String, Object> map)
	{
		Object id = map.get("id");
		if (id instanceof String && ((String) id).startsWith("smb."))
			return Uri.decode(((String) id).substring(4));
		return (String) map.get(PROP_PATH);
	}

	public String getServer()
	{
		return mServer;
	}

	public String getShare()
	{
		return mShare;
	}

	public String getPath()
	{
		return mPath;
	}

	public boolean getVideo()
	{
		return mVideo;
	}
}
