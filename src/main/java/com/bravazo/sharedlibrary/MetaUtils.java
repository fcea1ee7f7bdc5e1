/*
 * Reads EXIF tags from a photo's byte stream, keeps one row per photo id in a local SQLite table,
 * and rebuilds a PhotoMetadata from that row on request. All database calls share one lazily
 * opened helper. Until writePhotoMetadata has stored a row, readPhotoMetadata returns null.
 * mergeMetadata never touches the table: it fills gaps in the photo map, including a JSON string
 * under "imageMediaMetadata", without overwriting values the map already has.
 */
package com.bravazo.sharedlibrary;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.ExifInterface;
import android.preference.PreferenceManager;

import com.bravazo.sharedlibrary.database.PhotoMetadata;

import org.json.JSONObject;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * EXIF facts of photos (android.media.ExifInterface), kept in a small SQLite store keyed by the
 * photo's id, and merged into the photo map for the info screen.
 */
public class MetaUtils {

    /**
     * The database file is opened at schema version 1.
     */
    private static final String DATABASE = "photo_metadata.db";
    private static final String TABLE = "photo_metadata";
    private static final String EXIF_DATE = "yyyy:MM:dd HH:mm:ss";
    private static final String IMAGE_MEDIA_METADATA = "imageMediaMetadata";
    /**
     * The order here is the cursor index order that readPhotoMetadata relies on (0 is id, 13 is
     * orientation), so reordering or inserting a name breaks those reads.
     */
    private static final String[] COLUMNS = new String[] {
            "id", "date_taken", "latitude", "longitude", "make", "model", "exposure_time", "aperture",
            "iso", "focal_length", "flash", "width", "height", "orientation"
    };

    /**
     * This is the single helper for every call, created inside db() under the class lock.
     */
    private static Store sStore = null;

    private static class Store extends SQLiteOpenHelper {
        Store(Context context) {
            super(context, DATABASE, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Every column except id allows NULL, so a tag missing from the photo is stored as
            // NULL. Because id is the primary key, a second write for the same photo replaces the
            // first row.
            db.execSQL("CREATE TABLE " + TABLE + " (id TEXT PRIMARY KEY, date_taken INTEGER, latitude REAL, longitude REAL, "
                    + "make TEXT, model TEXT, exposure_time REAL, aperture REAL, iso INTEGER, focal_length REAL, "
                    + "flash INTEGER, width INTEGER, height INTEGER, orientation INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * The method is synchronized so that concurrent first calls create only one helper. It takes
     * the application context so the helper does not hold on to an activity, and SQLiteOpenHelper
     * reuses the database it has already opened.
     */
    private static synchronized SQLiteDatabase db(Context context) {
        if (sStore == null)
            sStore = new Store(context.getApplicationContext());
        return sStore.getWritableDatabase();
    }

    /** Photo metadata is read while the gallery shows a photo when its date overlay is on. */
    public static boolean metadataSettingEnabled(Context context) {
        // The preference key is "slideshowDate", and the setting is off when it has never been
        // set.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("slideshowDate", false);
    }

    /** Photos in a format that carries EXIF: JPEG, HEIF, WebP, PNG and camera raw files. */
    public static boolean supportsMetadata(Map<String, Object> map) {
        // Folders and videos are rejected before their MIME type or name is checked.
        if ("folder".equals(map.get("type")) || "video".equals(map.get("type")))
            return false;
        // A string MIME type decides the result alone; the name is only checked when the type is
        // missing or is not a string. For example, "image/gif" gives false even if the name ends
        // in ".jpg". Any "image/x-" type counts.
        Object mime = map.get(PhotoUtils.getPROP_MIMETYPE());
        if (mime instanceof String) {
            String type = ((String) mime).toLowerCase(Locale.US);
            return type.equals("image/jpeg") || type.equals("image/heic") || type.equals("image/heif")
                    || type.equals("image/webp") || type.equals("image/png") || type.startsWith("image/x-");
        }
        Object name = map.get("name");
        if (name instanceof String) {
            String lower = ((String) name).toLowerCase(Locale.US);
            return lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".heic") || lower.endsWith(".heif")
                    || lower.endsWith(".webp") || lower.endsWith(".png") || lower.endsWith(".dng");
        }
        // The result is false when there is neither a string type nor a string name.
        return false;
    }

    /** The stored metadata of the photo, or null when none is stored. */
    public static PhotoMetadata readPhotoMetadata(Context context, Map<String, Object> map) {
        String id = (String) map.get(PhotoUtils.getPROP_ID());
        Cursor cursor = db(context).query(TABLE, COLUMNS, "id=?", new String[] { id }, null, null, null);
        try {
            // The result is null when no row exists for this id.
            if (!cursor.moveToFirst())
                return null;
            PhotoMetadata metadata = new PhotoMetadata(id);
            // Each nullable number goes through an isNull check so that a NULL column stays null
            // instead of being read as 0.
            metadata.setDateTaken(cursor.isNull(1) ? null : cursor.getLong(1));
            metadata.setLatitude(cursor.isNull(2) ? null : cursor.getDouble(2));
            metadata.setLongitude(cursor.isNull(3) ? null : cursor.getDouble(3));
            metadata.setMake(cursor.getString(4));
            metadata.setModel(cursor.getString(5));
            metadata.setExposureTime(cursor.isNull(6) ? null : cursor.getDouble(6));
            metadata.setAperture(cursor.isNull(7) ? null : cursor.getDouble(7));
            metadata.setIso(cursor.isNull(8) ? null : cursor.getInt(8));
            metadata.setFocalLength(cursor.isNull(9) ? null : cursor.getDouble(9));
            metadata.setFlash(cursor.isNull(10) ? null : cursor.getInt(10));
            metadata.setWidth(cursor.isNull(11) ? null : cursor.getInt(11));
            metadata.setHeight(cursor.isNull(12) ? null : cursor.getInt(12));
            metadata.setOrientation(cursor.isNull(13) ? null : cursor.getInt(13));
            return metadata;
        }
        finally {
            // The cursor is closed on every path, including the early null return.
            cursor.close();
        }
    }

    /**
     * Reads the EXIF at the start of the photo's bytes, stores it under the photo's id (replacing
     * an older entry) and returns it; null when the bytes carry no readable EXIF. The stream is
     * closed.
     */
    public static PhotoMetadata writePhotoMetadata(Context context, Map<String, Object> map, InputStream in) {
        // The id is copied into the result now; the database is written only after all tags have
        // been read successfully.
        PhotoMetadata metadata = new PhotoMetadata((String) map.get(PhotoUtils.getPROP_ID()));
        try {
            ExifInterface exif = new ExifInterface(in);
            // The original capture time is preferred, and the general DateTime tag is the
            // fallback.
            metadata.setDateTaken(exifDate(exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL), exif.getAttribute(ExifInterface.TAG_DATETIME)));
            float[] latLong = new float[2];
            // getLatLong returns false when the GPS tags are missing, and latitude and longitude
            // then stay null.
            if (exif.getLatLong(latLong)) {
                metadata.setLatitude((double) latLong[0]);
                metadata.setLongitude((double) latLong[1]);
            }
            metadata.setMake(exif.getAttribute(ExifInterface.TAG_MAKE));
            metadata.setModel(exif.getAttribute(ExifInterface.TAG_MODEL));
            metadata.setExposureTime(doubleTag(exif, ExifInterface.TAG_EXPOSURE_TIME));
            metadata.setAperture(doubleTag(exif, ExifInterface.TAG_F_NUMBER));
            metadata.setIso(intTag(exif, ExifInterface.TAG_ISO_SPEED_RATINGS));
            metadata.setFocalLength(doubleTag(exif, ExifInterface.TAG_FOCAL_LENGTH));
            metadata.setFlash(intTag(exif, ExifInterface.TAG_FLASH));
            metadata.setWidth(intTag(exif, ExifInterface.TAG_IMAGE_WIDTH));
            metadata.setHeight(intTag(exif, ExifInterface.TAG_IMAGE_LENGTH));
            metadata.setOrientation(intTag(exif, ExifInterface.TAG_ORIENTATION));
        }
        catch (Throwable t) {
            // Any failure while reading, whether from I/O, a format the parser does not know or a
            // runtime error, is logged with its stack trace, and nothing is stored.
            Logger.log("", t);
            return null;
        }
        finally {
            // The stream is closed on both the success and failure paths, and an error from close
            // is ignored so it cannot replace the result.
            try {
                in.close();
            }
            catch (Throwable t) {
            }
        }

        ContentValues values = new ContentValues();
        values.put("id", metadata.getId());
        values.put("date_taken", metadata.getDateTaken());
        values.put("latitude", metadata.getLatitude());
        values.put("longitude", metadata.getLongitude());
        values.put("make", metadata.getMake());
        values.put("model", metadata.getModel());
        values.put("exposure_time", metadata.getExposureTime());
        values.put("aperture", metadata.getAperture());
        values.put("iso", metadata.getIso());
        values.put("focal_length", metadata.getFocalLength());
        values.put("flash", metadata.getFlash());
        values.put("width", metadata.getWidth());
        values.put("height", metadata.getHeight());
        values.put("orientation", metadata.getOrientation());
        // With CONFLICT_REPLACE, writing the same id again overwrites the earlier row instead of
        // failing.
        db(context).insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        return metadata;
    }

    public static void deletePhotoMetadata(Context context, Map<String, Object> map) {
        // Deleting an id that has no row changes nothing.
        db(context).delete(TABLE, "id=?", new String[] { (String) map.get(PhotoUtils.getPROP_ID()) });
    }

    /**
     * Copies the metadata into the photo map where it is missing: the date taken (epoch ms), the
     * size, and the fields of "imageMediaMetadata", the JSON string Drive gives its files, so the info
     * screen reads EXIF of any source the same way.
     */
    public static void mergeMetadata(Context context, PhotoMetadata metadata, Map<String, Object> map) {
        if (metadata.getDateTaken() != null && map.get(PhotoUtils.getPROP_DATE_TAKEN()) == null)
            map.put(PhotoUtils.getPROP_DATE_TAKEN(), metadata.getDateTaken());
        // Width and height are copied only as a pair, and only when both are known and the map has
        // no width yet.
        if (metadata.getWidth() != null && metadata.getHeight() != null && map.get(PhotoUtils.getPROP_WIDTH()) == null) {
            map.put(PhotoUtils.getPROP_WIDTH(), metadata.getWidth());
            map.put(PhotoUtils.getPROP_HEIGHT(), metadata.getHeight());
        }
        try {
            Object existing = map.get(IMAGE_MEDIA_METADATA);
            // An existing JSON string is parsed so that its keys take priority over the EXIF
            // values; if parsing fails, the catch below leaves the map's string as it was.
            JSONObject media = existing instanceof String ? new JSONObject((String) existing) : new JSONObject();
            if (metadata.getDateTaken() != null && !media.has("date")) {
                // The date is written back in the EXIF pattern "yyyy:MM:dd HH:mm:ss" using the
                // device's time zone, which mirrors how exifDate parsed it.
                media.put("date", new SimpleDateFormat(EXIF_DATE, Locale.US).format(new Date(metadata.getDateTaken())));
            }
            putMissing(media, "cameraMake", metadata.getMake());
            putMissing(media, "cameraModel", metadata.getModel());
            putMissing(media, "exposureTime", metadata.getExposureTime());
            putMissing(media, "aperture", metadata.getAperture());
            putMissing(media, "isoSpeed", metadata.getIso());
            putMissing(media, "focalLength", metadata.getFocalLength());
            if (metadata.getFlash() != null)
                putMissing(media, "flashUsed", (metadata.getFlash() & 1) != 0);
            putMissing(media, "width", metadata.getWidth());
            putMissing(media, "height", metadata.getHeight());
            putMissing(media, "rotation", rotation(metadata.getOrientation()));
            // Location is added only when both coordinates are known, as a nested object.
            if (metadata.getLatitude() != null && metadata.getLongitude() != null && !media.has("location")) {
                JSONObject location = new JSONObject();
                location.put("latitude", metadata.getLatitude().doubleValue());
                location.put("longitude", metadata.getLongitude().doubleValue());
                media.put("location", location);
            }
            // The result is stored back as a string, the same form in which the map holds Drive's
            // value.
            map.put(IMAGE_MEDIA_METADATA, media.toString());
        }
        catch (Throwable t) {
            // Date and size entries already put into the map stay there even when the JSON step
            // fails.
            Logger.log("", t);
        }
    }

    private static void putMissing(JSONObject media, String key, Object value) throws Exception {
        // Null values are skipped, and a key that is already present is never overwritten.
        // JSONObject.put throws for NaN or infinite doubles, which is why the method declares
        // throws.
        if (value != null && !media.has(key))
            media.put(key, value);
    }

    /** Drive's rotation counts quarter turns clockwise; EXIF orientations 6, 3 and 8 are 1, 2 and 3. */
    private static Integer rotation(Integer orientation) {
        if (orientation == null)
            return null;
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
            return 1;
        if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
            return 2;
        if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
            return 3;
        // All other orientations, including normal and mirrored ones, count as no rotation. For
        // example, 6 gives 1 and 1 gives 0.
        return 0;
    }

    /** EXIF dates have no zone; they are read as the device's local time, like the camera wrote them. */
    private static Long exifDate(String original, String fallback) {
        String value = original != null ? original : fallback;
        if (value == null)
            return null;
        try {
            // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
            // Text that does not match the pattern gives null.
            return new SimpleDateFormat(EXIF_DATE, Locale.US).parse(value.trim()).getTime();
        }
        catch (ParseException e) {
            return null;
        }
    }

    private static Double doubleTag(ExifInterface exif, String tag) {
        // Checking for the raw attribute keeps a missing tag apart from a real 0, because
        // getAttributeDouble returns its default of 0 when the tag is absent. For example, an
        // exposure of "1/125" gives 0.008.
        if (exif.getAttribute(tag) == null)
            return null;
        return exif.getAttributeDouble(tag, 0);
    }

    private static Integer intTag(ExifInterface exif, String tag) {
        // The same missing-tag check is made here, so a tag that is absent is stored as NULL
        // instead of 0.
        if (exif.getAttribute(tag) == null)
            return null;
        return exif.getAttributeInt(tag, 0);
    }
}
