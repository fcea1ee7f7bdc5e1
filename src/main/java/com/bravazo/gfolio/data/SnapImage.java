/*
 * Wraps one photo, video or folder entry as a string-keyed property map, and from it derives
 * dates, equality, sort order and display strings. The date taken is resolved in layers. It is
 * first a stored positive timestamp, then imageMediaMetadata date text in the EXIF pattern read in
 * the default time zone, then createdDate in ISO-8601 form. Every parse failure becomes null for
 * getDateTaken callers. The three shared SimpleDateFormat parsers are used only through parseDate,
 * which locks each one. compareTo follows the alpha and modified flags that callers set before
 * sorting, while equality and hashing rest on the id property alone.
 */
package com.bravazo.gfolio.data;

import android.content.Context;

import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.NASort;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.SystemUtils;

import java.time.Instant;
import java.util.TimeZone;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class SnapImage implements Serializable, Comparable {
    private static final long serialVersionUID = -5131119271270588834L;

    /**
     * An all-zero EXIF-style date is treated as no date at all rather than parsed.
     */
    private static final String UNSET_IMAGE_MEDIA_METADATA_DATE = "0000:00:00 00:00:00";
    /**
     * No time zone is set, so EXIF-style dates are read in the default zone. The two Drive parsers
     * below pin GMT because their pattern ends in a literal 'Z'.
     */
    private static SimpleDateFormat m_dateTakenParser = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
    private static SimpleDateFormat m_dateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    private static SimpleDateFormat m_dateParserNoMillis = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);

    static {
        // Non-lenient parsing rejects out-of-range fields, such as month 13, instead of rolling
        // them into the next year.
        m_dateTakenParser.setLenient(false);
        m_dateParser.setLenient(false);
        m_dateParser.setTimeZone(TimeZone.getTimeZone("GMT-0"));
        m_dateParserNoMillis.setLenient(false);
        m_dateParserNoMillis.setTimeZone(TimeZone.getTimeZone("GMT-0"));
    }

    public static final String TYPE_THUMBNAIL = "album";
    public static final String TYPE_IMAGE = "image";
    public static final String TYPE_VIDEO = "video";

    public static final String FORMAT_JPG = "photo";
    public static final String FORMAT_MP4 = "video";
    public static final String FORMAT_FOLDER = "folder";

    public static final String PROP_ID = "id"; //string
    public static final String PROP_SOURCE = "source";

    /**
     * The caption lives under the "description" key, while PROP_DESCRIPTION uses "description2";
     * alphabetical sorting reads the caption key.
     */
    public static final String PROP_CAPTION = "description"; //string
    public static final String PROP_TAGS = "tags";
    public static final String PROP_DESCRIPTION = "description2";
    public static final String PROP_CANDELETE = "can_delete";


    public static final String PROP_WIDTH = "w";
    public static final String PROP_HEIGHT = "h";
    public static final String PROP_SLIDESHOWPOSITION = "tindex";
    public static final String PROP_ALBUMINDEX = "aindex";
    public static final String PROP_USER = "user";
    public static final String PROP_URL = "url"; //string
    public static final String PROP_LARGEURL = "url_l";
    public static final String PROP_TINYURL = "url_sq";
    public static final String PROP_THUMBNAIL = "thumbnail"; //string
    public static final String PROP_IMAGE_MEDIA_METADATA = "imageMediaMetadata";
    public static final String PROP_DATE_CREATED = "createdDate";
    public static final String PROP_SECRET = "secret";
    public static final String PROP_FORMAT = "type";

    /**
     * compareTo checks m_sortAlpha first, so m_sortModified only takes effect once alpha sorting
     * has been turned off; with both off, the date-taken order applies.
     */
    private boolean m_sortModified = false;
    private boolean m_sortAlpha = true;

    /**
     * Every property lives in this map. toAlbum hands the same map object to the album it creates.
     */
    public HashMap<String, Object>m_data = new HashMap<String, Object>();

    public void put(String key, Object value) {
        m_data.put(key, value);
    }

    public Object get(String key) {
        return m_data.get(key);
    }

    /**
     * Prefers the date inside the JSON's imageMediaMetadata object and falls back to the
     * createdDate already stored in the map. A value is stored only when it is a positive
     * epoch-millisecond time, so an existing stored value is never cleared.
     */
    public void setDriveDateTaken(JSONObject object) {
        Long dateTaken = parseImageMediaMetadataDate(object);
        if (dateTaken == null)
            dateTaken = parseDriveDate((String) get(PROP_DATE_CREATED));
        if (dateTaken != null && dateTaken > 0)
            put(PhotoUtils.getPROP_DATE_TAKEN(), dateTaken);
    }

    /**
     * Returns epoch milliseconds or null. It tries the stored date-taken property, which must be
     * positive, then the stored metadata text, then createdDate.
     */
    public static Long getDateTaken(SnapImage image) {
        Long dateTaken = positiveLong(image.get(PhotoUtils.getPROP_DATE_TAKEN()));
        if (dateTaken != null)
            return dateTaken;

        // The stored metadata may be a JSON string or an EXIF-style date string.
        Object metadata = image.get(PROP_IMAGE_MEDIA_METADATA);
        if (metadata instanceof String) {
            Long metadataDate = parseImageMediaMetadata((String) metadata);
            if (metadataDate != null)
                return metadataDate;
        }

        return parseDriveDate((String) image.get(PROP_DATE_CREATED));
    }

    /**
     * Accepts a Long, any other Number, or a numeric String, and returns null for zero, negative
     * or unreadable values. For example, "1500" gives 1500 and "0" gives null, while "abc" is
     * logged and gives null.
     */
    private static Long positiveLong(Object value) {
        try {
            if (value instanceof Long) {
                long dateTaken = (Long) value;
                return dateTaken > 0 ? dateTaken : null;
            }
            if (value instanceof Number) {
                long dateTaken = ((Number) value).longValue();
                return dateTaken > 0 ? dateTaken : null;
            }
            if (value instanceof String) {
                long dateTaken = Long.valueOf((String) value);
                return dateTaken > 0 ? dateTaken : null;
            }
        }
        catch (Throwable e) {
            Bravazo.log("", e);
        }
        return null;
    }

    /**
     * optJSONObject yields null when imageMediaMetadata is not a JSON object, so a plain string
     * there returns null instead of throwing.
     */
    private static Long parseImageMediaMetadataDate(JSONObject data) {
        try {
            if (data != null && data.has(PROP_IMAGE_MEDIA_METADATA) && !data.isNull(PROP_IMAGE_MEDIA_METADATA)) {
                JSONObject imageMediaMetadata = data.optJSONObject(PROP_IMAGE_MEDIA_METADATA);
                if (imageMediaMetadata != null && imageMediaMetadata.has("date") && !imageMediaMetadata.isNull("date"))
                    return parseImageMediaMetadataDate(imageMediaMetadata.getString("date"));
            }
        }
        catch (Throwable e) {
            Bravazo.log("", e);
        }
        return null;
    }

    /**
     * Text starting with "{" is read as JSON. JSON with no date returns null at once, without
     * trying the raw text. Text that fails JSON parsing is logged and then tried as a bare date.
     */
    private static Long parseImageMediaMetadata(String value) {
        if (value == null)
            return null;
        String trimmed = value.trim();
        try {
            if (trimmed.startsWith("{")) {
                JSONObject metadata = new JSONObject(trimmed);
                if (metadata.has("date") && !metadata.isNull("date"))
                    return parseImageMediaMetadataDate(metadata.getString("date"));
                return null;
            }
        }
        catch (Throwable e) {
            Bravazo.log("", e);
        }
        return parseImageMediaMetadataDate(trimmed);
    }

    /**
     * Returns null for blank, all-zero or non-matching text, and for times at or before the epoch.
     * A ParseException is expected for non-EXIF text, so it is not logged.
     */
    private static Long parseImageMediaMetadataDate(String value) {
        if (value == null)
            return null;
        value = value.trim();
        if (value.equals("") || UNSET_IMAGE_MEDIA_METADATA_DATE.equals(value))
            return null;

        try {
            Date time = parseDate(m_dateTakenParser, value);
            if ((time != null) && (time.getTime() > 0))
                return time.getTime();
        }
        catch (ParseException e) {
            // not an EXIF-style date
        }
        catch (Throwable e) {
            Bravazo.log("", e);
        }

        return null;
    }

    /**
     * Returns epoch milliseconds for a non-blank ISO date after the epoch; otherwise it returns
     * null, logging any failure.
     */
    private static Long parseDriveDate(String value) {
        try {
            if (value != null && !value.trim().equals("")) {
                Date time = parseDriveDateObject(value);
                if (time != null && time.getTime() > 0)
                    return time.getTime();
            }
        }
        catch (Throwable e) {
            Bravazo.log("", e);
        }
        return null;
    }

    /**
     * Instant.parse handles full ISO-8601 instants. Otherwise the fallback pattern is chosen by
     * whether the text contains a '.', which picks the milliseconds variant. If that also fails,
     * the ParseException reaches the caller.
     */
    private static Date parseDriveDateObject(String value) throws ParseException {
        value = value.trim();
        try {
            return new Date(Instant.parse(value).toEpochMilli());
        }
        catch (Throwable e) {
            return parseDate(value.contains(".") ? m_dateParser : m_dateParserNoMillis, value);
        }
    }

    /**
     * SimpleDateFormat keeps parse state in the instance, so each shared parser is locked while in
     * use.
     */
    private static Date parseDate(SimpleDateFormat parser, String value) throws ParseException {
        synchronized (parser) {
            return parser.parse(value.trim());
        }
    }

    /**
     * Only the "folder" format counts as an album. A missing type is not an album.
     */
    public boolean isAlbum() {
        String type = (String) get(PROP_FORMAT);
        if( FORMAT_FOLDER.equals(type) )
            return true;
        return false;
    }

    /**
     * The album shares this image's map, so the "title" and "folder" entries written here also
     * appear in this image, and later writes through either object show in both.
     */
    public SnapAlbum toAlbum() {
        SnapAlbum a = new SnapAlbum();
        a.m_data = m_data;
        a.put("title", get("name"));
        a.put("folder", true);
        return a;
    }

    /**
     * Only TYPE_THUMBNAIL selects the thumbnail URL. Any other type, including null, selects the
     * main URL.
     */
    public String getURLForType(Context ctx, String type) {
        if (TYPE_THUMBNAIL.equals(type))
            return (String) get(SnapImage.PROP_THUMBNAIL);
        else
            return (String) get(SnapImage.PROP_URL);
    }


    /**
     * Identity is the id property. Two distinct images without an id are never equal, which
     * matches hashCode returning 0 for them.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof SnapImage))
            return false;
        SnapImage photo2 = (SnapImage) o;
        Object id = get(SnapImage.PROP_ID);
        return id != null && id.equals(photo2.get(SnapImage.PROP_ID));
    }

    @Override
    public int hashCode() {
        Object id = get(SnapImage.PROP_ID);
        return id == null ? 0 : id.hashCode();
    }

    /**
     * URL and thumbnail must both match, and two missing values count as a match.
     */
    public boolean hasSameDLNAResources(SnapImage photo) {
        // Same resources when both the URL and the thumbnail match.
        return sameValue(get(PROP_URL), photo.get(PROP_URL))
                && sameValue(get(PROP_THUMBNAIL), photo.get(PROP_THUMBNAIL));
    }

    private static boolean sameValue(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public void setSortModified(boolean sortModified) {
        m_sortModified = sortModified;
    }

    public void setSortAlpha(boolean sortAlpha) {
        m_sortAlpha = sortAlpha;
    }

    @Override
    public int compareTo(Object arg0)
    {
        // An image always compares greater than a SnapAlbum, so albums sort ahead of images.
        if( arg0 instanceof SnapAlbum)
            return 1;
        if (m_sortAlpha) {
            String d1 = (String) get(PROP_CAPTION);
            String d2 = (String) ((SnapImage) arg0).get(PROP_CAPTION);
            if (d1 != null && d2 != null) {
                // The remote "natural_sort" flag switches to NASort. Otherwise the comparison
                // ignores case first and uses case only to break ties. For example, "Apple" sorts
                // before "apple", and both sort before "banana".
                if (RemoteConfig.bool("natural_sort")) {
                    return new NASort(false).compare(d1, d2);
                }
                else {
                    int comp = d1.toLowerCase().compareTo(d2.toLowerCase());
                    if (comp == 0)
                        return d1.compareTo(d2);
                    return comp;
                }
            }
            else if (d1 == null && d2 != null) //null first
                return -1;
            else if (d1 != null && d2 == null)
                return 1;
            return 0;
        }
        else if( m_sortModified) {
            String d1 = (String)get("modifiedDate");
            String d2 = (String)((SnapImage)arg0).get("modifiedDate");
            if (d1 != null && d2 != null) {
                try {
                    Date dt1 = parseDriveDateObject(d1);
                    Date dt2 = parseDriveDateObject(d2);
                    // The arguments are reversed, so the most recently modified item comes first.
                    return dt2.compareTo(dt1);
                } catch (ParseException e) {
                    Bravazo.log("", e);
                    return 0;
                }
            }
            else if (d1 == null && d2 != null) //null first
                return -1;
            else if (d1 != null && d2 == null)
                return 1;
            return 0;
        }
        else{
            // Newest first, each item by its date taken, or by its modifiedDate when it has none, so
            // the order keeps one key per item; an item with neither comes first. If a lookup
            // throws, the items are ordered by modifiedDate instead.
            try {
                Long d1 = getDateTaken(this);
                Long d2 = getDateTaken((SnapImage) arg0);
                if (d1 == null)
                    d1 = parseDriveDate((String) get("modifiedDate"));
                if (d2 == null)
                    d2 = parseDriveDate((String) ((SnapImage) arg0).get("modifiedDate"));
                if (d1 != null && d2 != null) {
                    // Reversed for newest first. For example, this=2000 and other=1000 gives
                    // 1000.compareTo(2000), which is -1, so this item comes first.
                    return d2.compareTo(d1);
                }
                return d1 != null ? 1 : d2 != null ? -1 : 0;
            }
            catch (Throwable e) {
            }
            // Reached only after an exception above. It orders by modifiedDate, newest first, with
            // missing dates first, as in the modified mode.
            String d1 = (String)get("modifiedDate");
            String d2 = (String)((SnapImage)arg0).get("modifiedDate");
            if (d1 != null && d2 != null) {
                try {
                    Date dt1 = parseDriveDateObject(d1);
                    Date dt2 = parseDriveDateObject(d2);
                    return dt2.compareTo(dt1);
                } catch (ParseException e) {
                    Bravazo.log("", e);
                    return 0;
                }
            }
            else if (d1 == null && d2 != null) //null first
                return -1;
            else if (d1 != null && d2 == null)
                return 1;
            return 0;
        }
    }

    /**
     * Builds the label for a sort mode. Modes 1, 2 and 6 give a medium-style date in the default
     * locale, mode 3 gives a readable size, mode 5 gives the extension, and any other mode gives
     * the title. It returns null when the value is missing or an error is logged.
     */
    public String getStringForSort(int sort) {
        try {
            switch (sort) {
                // date-based sort modes
                case 1:
                case 2:
                case 6: {
                    DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
                    // Local items keep dates as Long timestamps: the modified date for mode 2, the
                    // date taken for modes 1 and 6. Remote items instead use the getDateTaken
                    // chain for mode 1, modifiedDate text for mode 2 and createdDate text for mode
                    // 6.
                    if (PhotoUtils.isLocal(m_data)) {
                        Long time = (Long) get(sort == 2 ? PhotoUtils.getPROP_DATE_MODIFIED() : PhotoUtils.getPROP_DATE_TAKEN());
                        if (time != null) {
                            return df.format(new Date(time));
                        }
                    } else {
                        if (sort == 1) {
                            Long dateTaken = getDateTaken(this);
                            if (dateTaken != null)
                                return df.format(new Date(dateTaken));
                        } else {
                            String time = (String) get(sort == 2 ? "modifiedDate" : PROP_DATE_CREATED);
                            if (time != null) {
                                return df.format(parseDriveDateObject(time));
                            }
                        }
                    }
                    break;
                }
                case 3: {
                    Long size = (Long) get("size");
                    if (size != null)
                        return SystemUtils.convertBytesToReadableSize(size);
                    break;
                }
                case 5: {
                    return (String) get("ext");
                }
                default:
                    return (String) get("title");
            }
        } catch (Throwable e) {
            Bravazo.log("", e);
        }
        return null;
    }

    public String getVideoCacheKey(String originalUri) {
        // Including modifiedDate means the key changes whenever the file's modifiedDate changes.
        return (String)get(PROP_ID) + get("modifiedDate") + ".mp4";
    }

    @Override
    public String toString() {
        return "SnapImage:" + get("name");
    }

}
