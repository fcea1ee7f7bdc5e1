/*
 * Reads EXIF data for an image: getEXIF returns the photo object of a response whose stat is ok
 * and an empty object otherwise, and fromJSON turns that object's exif array into a SmugEXIF. Each
 * array item's tag chooses a SmugEXIF field, and the item's raw _content string becomes that
 * field's value.
 */
package com.bravazo.gfolio.operations;

import android.net.Uri;
import android.util.Log;

import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.data.SmugEXIF;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.storage.Account;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmugEXIFOperations extends SmugBasicOperations
	{
	//----------------------------------------------------------------------------------------------
	public static JSONObject getEXIF(Account user, String imageid) throws UserException
		{
		Map<String, String> values = new TreeMap<String, String>();
		values.put("format", Uri.encode("json"));
		values.put("photo_id", imageid);
		values.put("method", Uri.encode("flickr.photos.getExif"));
		
		JSONObject photo = null;
		
		JSONObject json = new JSONObject();
		try
			{
			if (Constants.DEBUG_HTTP)
				Log.e("gfolio", "JSON: " + json.toString(3));
			String stat = json.getString("stat");
			
			// Any stat other than ok gives an empty object, which fromJSON turns into an empty
			// SmugEXIF because it has no exif key.
			if (!"ok".equals(stat))
				photo = new JSONObject();
			else
				photo = json.getJSONObject("photo");
			}
		catch (JSONException e)
			{
			Log.e("gfolio", "JSONException", e);
			throw new UserException(R.string.error_json, e);
			}
		return photo;
		}
	//----------------------------------------------------------------------------------------------
	public static SmugEXIF fromJSON(JSONObject photo) throws UserException
		{
		try
			{
			SmugEXIF exif = new SmugEXIF();
			// Without an exif key the result is an empty SmugEXIF.
			if (photo.has("exif"))
				{
				JSONArray array = photo.getJSONArray("exif");
				for (int i = 0; i < array.length(); ++i)
					{
					JSONObject item = array.getJSONObject(i);
					
					// Every item needs a tag and a raw object with _content; a missing key aborts
					// the whole parse with error_json.
					String tag = item.getString("tag");
					JSONObject rawObject = item.getJSONObject("raw");
					String value = rawObject.getString("_content");
					System.out.println("tag: " + tag + " = " + "\"" + value + "\"");
					// Tags are matched exactly and unknown tags are ignored. For width and height
					// the first tag seen wins, whether the ExifImage or the plain Image form,
					// because later ones are skipped once the field is set; FocalLength is
					// likewise kept only if nothing is set yet, while FocalLength35efl always
					// overwrites it. Most other tags overwrite on a repeat.
					if (tag.equals("ColorSpace"))
						exif.m_colorSpace = value;
					else if (tag.equals("DateTimeOriginal"))
						exif.m_dateTimeOriginal = value;
					else if (tag.equals("ExifImageWidth") && exif.m_width == null)
						exif.m_width = value;
					else if (tag.equals("ExifImageHeight") && exif.m_height == null)
						exif.m_height = value;
					else if (tag.equals("ImageWidth") && exif.m_width == null)
						exif.m_width = value;
					else if (tag.equals("ImageHeight") && exif.m_height == null)
						exif.m_height = value;
					else if (tag.equals("FileSize"))
						exif.m_fileSize = value;
					else if (tag.equals("ISO"))
						exif.m_ISO = value;
					else if (tag.equals("ExposureCompensation"))
						exif.m_exposureBiasValue = value;
					else if (tag.equals("ExposureMode"))
						exif.m_exposureMode = value;
					else if (tag.equals("ExposureProgram"))
						exif.m_program = value;
					else if (tag.equals("ExposureTime"))
						exif.m_exposureTime = value;
					else if (tag.equals("FNumber"))
						{
						// Example: 2.8 becomes f/2.8, while F2.8 or f/2.8 is kept as is, since the
						// check ignores case.
						if (value.toLowerCase().startsWith("f"))
							exif.m_aperture = value;
						else
							exif.m_aperture = "f/" + value;
						}
					else if (tag.equals("Flash"))
						exif.m_flash = value;
					else if (tag.equals("FocalLength") && exif.m_focalLength == null)
						exif.m_focalLength = value;
					else if (tag.equals("FocalLength35efl"))
						exif.m_focalLength = value;
					else if (tag.equals("HyperfocalDistance"))
						exif.m_hyperfocal = value;
					else if (tag.equals("ICCProfileName"))
						exif.m_iccprofile = value;
					else if (tag.equals("MeteringMode"))
						exif.m_metering = value;
					else if (tag.equals("Make"))
						exif.m_make = value;
					else if (tag.equals("Model"))
						exif.m_model = value;
					else if (tag.equals("Sharpness"))
						exif.m_sharpness = value;
					else if (tag.equals("Saturation"))
						exif.m_saturation = value;
					else if (tag.equals("Software"))
						exif.m_software = value;
					else if (tag.equals("WhiteBalance"))
						exif.m_whiteBalance = value;
					}
				}
			return exif;
			}
		catch (JSONException e)
			{
			Log.e("gfolio", "JSONException", e);
			throw new UserException(R.string.error_json, e);
			}
		}
	}
