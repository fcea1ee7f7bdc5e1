package com.bravazo.sharedlibrary;

import java.util.Map;

/**
 * One ContentDirectory object (container or item) as the photo map holds it. Photo map ids are
 * "dlna." plus the server's object id; PROP_DLNA_ID holds the object id itself.
 */
public class DLNAItem
{
	public static final String PROP_DLNA_ID = "dlna_id";
	// A second resource of a video in a format players take (e.g. a server's MP4 transcode).
	static final String PROP_TRANSCODED_URL = "transcoded_url";

	private final String mUrl;
	private final String mThumbnailUrl;
	private final String mTranscodedUrl;

	DLNAItem(String url, String thumbnailUrl, String transcodedUrl)
	{
		mUrl = url;
		mThumbnailUrl = thumbnailUrl;
		mTranscodedUrl = transcodedUrl;
	}

	public static DLNAItem fromMap(Map<String, Object> map)
	{
		return new DLNAItem((String) map.get(PhotoUtils.getPROP_URL()), (String) map.get(PhotoUtils.getPROP_THUMBNAIL_URL()), (String) map.get(PROP_TRANSCODED_URL));
	}

	public static String stripId(String id)
	{
		if (id != null && id.startsWith("dlna."))
			return id.substring("dlna.".length());
		return id;
	}

	/**
	 * Containers a server makes up from its database (by genre, date, "all pictures"...) rather
	 * than folders on its disk. Known only for MiniDLNA, whose disk folders are under "64" ("Browse
	 * Folders") while "1", "2" and "3" and everything below them are such views.
	 */
	public static boolean isOtherAlbum(Long dlnaType, String id)
	{
		if (dlnaType == null || dlnaType.longValue() != DLNAConnection.TYPE_MINIDLNA)
			return false;
		String objectId = stripId(id);
		if (objectId == null)
			return false;
		String top = objectId.contains("$") ? objectId.substring(0, objectId.indexOf('$')) : objectId;
		return top.equals("1") || top.equals("2") || top.equals("3");
	}

	String getUrl()
	{
		return mUrl;
	}

	public String getThumbnailUrl()
	{
		return mThumbnailUrl;
	}

	String getTranscodedUrl()
	{
		return mTranscodedUrl;
	}
}
