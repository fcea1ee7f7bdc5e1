/*
 * Holds one image as a map from string keys to values, with equality by its id and an ordering
 * whose mode is chosen by two flags. put and get manage the map, and getURLForType picks the
 * thumbnail or the full URL value. compareTo sorts by caption, by modifiedDate newest first, or by
 * default by the date taken in the imageMediaMetadata JSON. The default mode writes that date back
 * into modifiedDate on both images, so sorting changes the data. The two date formats are static
 * and shared by every instance.
 */
package com.bravazo.gfolio.data;

import android.content.Context;

import com.bravazo.gfolio.operations.SmugMug;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class SmugImage implements Serializable, Comparable {

    private static final long serialVersionUID = -5131119271270588834L;

    public static final String PROP_ID = "id";
    public static final String PROP_CAPTION = "description";
    public static final String PROP_LARGEURL = "url_l";
    public static final String PROP_TINYURL = "url_sq";
    public static final String PROP_USER = "user";
    public static final String PROP_TAGS = "tags";

    public static final String PROP_FORMAT = "type";
    public static final String FORMAT_JPG = "photo";
    public static final String FORMAT_MP4 = "video";
    public static final String FORMAT_FOLDER = "folder";

    public static final String PROP_ALBUMINDEX = "aindex";
    public static final String PROP_SLIDESHOWPOSITION = "tindex";

    public static final String PROP_SECRET = "secret";

    public static final String TYPE_IMAGE = "image";
    public static final String TYPE_THUMBNAIL = "album";
    public static final String TYPE_VIDEO = "video";

    /**
     * Reads metadata dates in year:month:day hour:minute:second form.
     */
    private static SimpleDateFormat m_dateTakenParser = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
    /**
     * Reads and writes modifiedDate in an ISO-like form with milliseconds; 'Z' is matched as
     * literal text, so the default time zone applies rather than UTC.
     */
    private static SimpleDateFormat m_dateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    /**
     * Only the flags of the object compareTo is called on choose the mode. Alpha wins over
     * modified, and with both false the date-taken mode is used.
     */
    private boolean m_sortModified = false;
    private boolean m_sortAlpha = false;

    private HashMap<String, Object> m_data = null;

    public SmugImage() {
        m_data = new HashMap<String, Object>();
    }

    public void put(String key, Object data) {
        m_data.put(key, data);
    }

    public Object get(String key) {
        return m_data.get(key);
    }

    public void setSortModified(boolean value) {
        m_sortModified = value;
    }

    public void setSortAlpha(boolean value) {
        m_sortAlpha = value;
    }

    /**
     * Only TYPE_THUMBNAIL selects the thumbnail value; every other type, TYPE_IMAGE and TYPE_VIDEO
     * included, returns the url value.
     */
    public String getURLForType(Context context, String type) {
        if (TYPE_THUMBNAIL.equals(type))
            return (String) get("thumbnail");
        return (String) get("url");
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SmugImage))
            return false;
        SmugImage image2 = (SmugImage) obj;
        String id = (String) get("id");
        String id2 = (String) image2.get("id");
        // Equality rests only on the id string; an image without an id equals no other image.
        return id != null && id.equals(id2);
    }

    @Override
    public int hashCode() {
        String id = (String) get("id");
        // Consistent with equals: equal ids give equal hashes, and an image without an id hashes
        // to 0.
        return id == null ? 0 : id.hashCode();
    }

    /**
     * another must be a SmugImage, since every mode casts it without a check.
     */
    @Override
    public int compareTo(Object another) {
        if (m_sortAlpha) {
            String thisTitle = (String) get(PROP_CAPTION);
            String otherTitle = (String) ((SmugImage) another).get(PROP_CAPTION);

            // When only one caption is missing, that image sorts first; with both missing the
            // method falls through to 0.
            if (thisTitle != null && otherTitle != null) {
                // The first comparison ignores case and the raw text breaks ties. "beach" against
                // "Beach" ties at first, then returns a positive value, so "Beach" comes first.
                int ret = thisTitle.toLowerCase().compareTo(otherTitle.toLowerCase());
                if (ret == 0)
                    ret = thisTitle.compareTo(otherTitle);
                return ret;
            } else if (thisTitle == null && otherTitle != null)
                return -1;
            else if (thisTitle != null && otherTitle == null)
                return 1;
        } else if (m_sortModified) {
            // Newest first by modifiedDate.
            String lastModified = (String) get("modifiedDate");
            String otherLastModified = (String) ((SmugImage) another).get("modifiedDate");

            // When only one date is missing, the undated image sorts first; with both missing the
            // result is 0.
            if (lastModified != null && otherLastModified != null) {
                try {
                    Date d = m_dateParser.parse(lastModified);
                    Date o = m_dateParser.parse(otherLastModified);
                    // The arguments are reversed so newer dates come first: if this date is later,
                    // o.compareTo(d) is negative.
                    return o.compareTo(d);
                } catch (ParseException e) {
                    // An unparsable date is logged and the pair then compares as 0.
                    SmugMug.log("", e);
                }
            } else if (lastModified == null && otherLastModified != null)
                return -1;
            else if (lastModified != null && otherLastModified == null)
                return 1;
        } else {

            // prefer the date taken from the image metadata, newest first
            try {
                // The metadata is held as a JSON string. A missing or malformed string, or a
                // missing date key, throws; the error is logged and the modifiedDate comparison
                // below decides.
                JSONObject thisMeta = new JSONObject(((String) get("imageMediaMetadata")));
                JSONObject otherMeta = new JSONObject(((String) ((SmugImage) another).get("imageMediaMetadata")));
                String lastDate = thisMeta.getString("date");
                String otherDate = otherMeta.getString("date");
                if (lastDate != null && otherDate != null) {
                    try {
                        Date d = m_dateTakenParser.parse(lastDate);
                        Date o = m_dateTakenParser.parse(otherDate);
                        // Both images have modifiedDate rewritten from their date taken, so later
                        // comparisons in modified mode and in the fallback below see the date
                        // taken.
                        put("modifiedDate", m_dateParser.format(d));
                        ((SmugImage) another).put("modifiedDate", m_dateParser.format(o));
                        return o.compareTo(d);
                    } catch (ParseException e) {
                        SmugMug.log("", e);
                    }
                }
            } catch (Throwable t) {
                SmugMug.log("", t);
            }

            // Fallback when the date taken cannot be used: the same modifiedDate ordering as the
            // modified mode, newest first, with an undated image first.
            String lastModified = (String) get("modifiedDate");
            String otherLastModified = (String) ((SmugImage) another).get("modifiedDate");

            if (lastModified != null && otherLastModified != null) {
                try {
                    Date d = m_dateParser.parse(lastModified);
                    Date o = m_dateParser.parse(otherLastModified);
                    return o.compareTo(d);
                } catch (ParseException e) {
                    SmugMug.log("", e);
                }
            } else if (lastModified == null && otherLastModified != null)
                return -1;
            else if (lastModified != null && otherLastModified == null)
                return 1;
        }

        // Reached when both sort values are missing or a date failed to parse; such pairs count as
        // equal.
        return 0;
    }
}
