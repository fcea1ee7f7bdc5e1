/*
 * Immutable record of one media server, built by DLNADiscoverConnections.fromDescription from a
 * device description or restored from saved JSON. toJSON and fromJSON round-trip the five fields
 * under the keys id, title, location, control and type. Identity is the id alone: equals and
 * hashCode ignore every other field, so list lookups by a fresh record find and replace a saved
 * server whose address changed.
 */
package com.bravazo.sharedlibrary;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * A UPnP media server: its unique device name (the id), friendly name, the URL of its device
 * description, the control URL of its ContentDirectory service, and which server software it runs.
 */
public class DLNAConnection
{
	/**
	 * Kept as long so the value round-trips through JSON. A missing "type" key reads back as 0
	 * through optLong, which is TYPE_OTHER.
	 */
	static final long TYPE_OTHER = 0;
	static final long TYPE_BUFFALO = 1;
	static final long TYPE_TWONKY = 2;
	static final long TYPE_MINIDLNA = 3;

	private final String mId;
	private final String mTitle;
	private final String mLocation;
	private final String mControlUrl;
	private final long mType;

	public DLNAConnection(String id, String title, String location, String controlUrl, long type)
	{
		mId = id;
		mTitle = title;
		mLocation = location;
		mControlUrl = controlUrl;
		mType = type;
	}

	public static long getTYPE_BUFFALO()
	{
		return TYPE_BUFFALO;
	}

	public static long getTYPE_TWONKY()
	{
		return TYPE_TWONKY;
	}

	/**
	 * The server software from the device description's manufacturer and model names.
	 */
	static long typeOf(String manufacturer, String modelName)
	{
		// A null name counts as empty. Lowercasing with Locale.US keeps matching the same whatever
		// the device locale is. The checks run in order, so a "Buffalo" device whose model
		// mentions Twonky is typed TYPE_TWONKY.
		String text = ((manufacturer == null ? "" : manufacturer) + " " + (modelName == null ? "" : modelName)).toLowerCase(Locale.US);
		if (text.contains("twonky") || text.contains("packetvideo"))
			return TYPE_TWONKY;
		if (text.contains("buffalo"))
			return TYPE_BUFFALO;
		if (text.contains("minidlna") || text.contains("readydlna"))
			return TYPE_MINIDLNA;
		return TYPE_OTHER;
	}

	public String getId()
	{
		return mId;
	}

	public String getTitle()
	{
		return mTitle;
	}

	String getControlUrl()
	{
		return mControlUrl;
	}

	long getType()
	{
		return mType;
	}

	@Override
	public String toString()
	{
		return mTitle;
	}

	@Override
	public boolean equals(Object o)
	{
		// A record with a null id equals nothing, not even itself, so indexOf, contains and remove
		// never find it.
		return o instanceof DLNAConnection && mId != null && mId.equals(((DLNAConnection) o).mId);
	}

	@Override
	public int hashCode()
	{
		return mId == null ? 0 : mId.hashCode();
	}

	JSONObject toJSON() throws JSONException
	{
		JSONObject o = new JSONObject();
		o.put("id", mId);
		o.put("title", mTitle);
		o.put("location", mLocation);
		o.put("control", mControlUrl);
		o.put("type", mType);
		return o;
	}

	static DLNAConnection fromJSON(JSONObject o)
	{
		// optString gives an empty string for a missing key and optLong gives 0, so a restored
		// record never has null fields.
		return new DLNAConnection(o.optString("id"), o.optString("title"), o.optString("location"), o.optString("control"), o.optLong("type"));
	}
}
