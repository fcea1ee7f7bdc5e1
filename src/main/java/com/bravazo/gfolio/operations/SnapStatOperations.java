package com.bravazo.gfolio.operations;

import android.util.Log;

import com.bravazo.gfolio.R;
import com.bravazo.gfolio.data.SnapStatistics;
import com.bravazo.gfolio.exceptions.UserException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Statistics in the Snap family, read as SmugStatOperations reads them.
 */
public class SnapStatOperations extends SnapBasicOperations {

	/**
	 * Copies each counter that is present. A missing key leaves that field as a new SnapStatistics
	 * has it (-1). A value that is not an integer throws JSONException, which is reported as the
	 * JSON error.
	 */
	public static SnapStatistics fromJSON(JSONObject jo) throws UserException {
		try {
			SnapStatistics ss = new SnapStatistics();
			if (jo.has("Bytes"))
				ss.m_bytes = jo.getInt("Bytes");
			if (jo.has("Hits"))
				ss.m_hits = jo.getInt("Hits");
			if (jo.has("Large"))
				ss.m_large = jo.getInt("Large");
			if (jo.has("Medium"))
				ss.m_medium = jo.getInt("Medium");
			if (jo.has("Original"))
				ss.m_original = jo.getInt("Original");
			if (jo.has("Small"))
				ss.m_small = jo.getInt("Small");
			if (jo.has("Video1280"))
				ss.m_video1280 = jo.getInt("Video1280");
			if (jo.has("Video1920"))
				ss.m_video1920 = jo.getInt("Video1920");
			if (jo.has("Video320"))
				ss.m_video320 = jo.getInt("Video320");
			if (jo.has("Video640"))
				ss.m_video640 = jo.getInt("Video640");
			if (jo.has("Video960"))
				ss.m_video960 = jo.getInt("Video960");
			if (jo.has("X2Large"))
				ss.m_X2Large = jo.getInt("X2Large");
			if (jo.has("X3Large"))
				ss.m_X3Large = jo.getInt("X3Large");
			if (jo.has("XLarge"))
				ss.m_XLarge = jo.getInt("XLarge");
			return ss;
		} catch (JSONException e) {
			Log.e("gfolio", "JSONException", e);
			throw new UserException(R.string.error_json, e);
		}
	}
}
