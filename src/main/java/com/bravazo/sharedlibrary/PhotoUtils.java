package com.bravazo.sharedlibrary;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Reads and handles the photo map (the HashMap<String,Object> behind a photo, video or folder)
 * whatever its source: the cloud service, this device, a network share or a media server. The
 * source is the int under PROP_LOCAL_TYPE; a map without it comes from the service.
 */
public class PhotoUtils {
    public static final int TYPE_SERVICE = LocalTabHelper.TYPE_SERVICE;
    public static final int TYPE_LOCAL = LocalTabHelper.TYPE_LOCAL;
    public static final int TYPE_NETWORK = LocalTabHelper.TYPE_NETWORK;
    public static final int TYPE_DLNA = LocalTabHelper.TYPE_DLNA;

    private static final String PROP_LOCAL_TYPE = "local_type";
    private static final String PROP_ID = "id";
    private static final String PROP_TITLE = "title";
    private static final String PROP_FILENAME = "file_name";
    private static final String PROP_URL = "url";
    private static final String PROP_THUMBNAIL_URL = "thumbnail";
    private static final String PROP_MIMETYPE = "mimeType";
    private static final String PROP_SIZE = "size";
    private static final String PROP_DATE_TAKEN = "date_taken_long";
    private static final String PROP_DATE_MODIFIED = "date_long";
    private static final String PROP_WIDTH = "w";
    private static final String PROP_HEIGHT = "h";
    private static final String PROP_THUMBNAIL_WIDTH = "thumbnail_w";
    private static final String PROP_THUMBNAIL_HEIGHT = "thumbnail_h";
    private static final String PROP_DURATION = "duration";
    private static final String PROP_DLNA_TYPE = "dlna_type";
    private static final String PROP_PARENTPATH = "parent_path";
    private static final String PROP_IS_ALBUM = "is_album";

    // JSON turns a number back into the smallest type that holds it; these keys are read as Long
    // and these as Integer.
    private static final String[] LONG_KEYS = {PROP_SIZE, PROP_DATE_TAKEN, PROP_DATE_MODIFIED, PROP_DURATION, PROP_DLNA_TYPE};
    private static final String[] INT_KEYS = {PROP_LOCAL_TYPE, PROP_WIDTH, PROP_HEIGHT, PROP_THUMBNAIL_WIDTH, PROP_THUMBNAIL_HEIGHT, "sequence"};

    // Failure kinds of a local, network or media-server source.
    private static final int FAILURE_NONE = 0;
    private static final int FAILURE_UNREACHABLE = 1;
    private static final int FAILURE_ACCESS_DENIED = 2;
    private static final int FAILURE_NOT_FOUND = 3;
    private static final int FAILURE_LOCAL_PERMISSION = 4;

    public static String getPROP_LOCAL_TYPE() { return PROP_LOCAL_TYPE; }
    public static String getPROP_ID() { return PROP_ID; }
    public static String getPROP_TITLE() { return PROP_TITLE; }
    public static String getPROP_FILENAME() { return PROP_FILENAME; }
    public static String getPROP_URL() { return PROP_URL; }
    public static String getPROP_THUMBNAIL_URL() { return PROP_THUMBNAIL_URL; }
    public static String getPROP_MIMETYPE() { return PROP_MIMETYPE; }
    public static String getPROP_SIZE() { return PROP_SIZE; }
    public static String getPROP_DATE_TAKEN() { return PROP_DATE_TAKEN; }
    public static String getPROP_DATE_MODIFIED() { return PROP_DATE_MODIFIED; }
    public static String getPROP_WIDTH() { return PROP_WIDTH; }
    public static String getPROP_HEIGHT() { return PROP_HEIGHT; }
    public static String getPROP_THUMBNAIL_WIDTH() { return PROP_THUMBNAIL_WIDTH; }
    public static String getPROP_THUMBNAIL_HEIGHT() { return PROP_THUMBNAIL_HEIGHT; }
    public static String getPROP_DURATION() { return PROP_DURATION; }
    public static String getPROP_DLNA_TYPE() { return PROP_DLNA_TYPE; }
    public static String getPROP_PARENTPATH() { return PROP_PARENTPATH; }
    public static String getPROP_IS_ALBUM() { return PROP_IS_ALBUM; }

    /**
     * The source of the map; a map without a source type is a service item.
     */
    public static int getType(Map map) {
        Object type = map.get(PROP_LOCAL_TYPE);
        if (type instanceof Number)
            return ((Number) type).intValue();
        return TYPE_SERVICE;
    }

    /**
     * True for anything not from the cloud service: this device, a network share or a media
     * server.
     */
    public static boolean isLocal(Map map) {
        return getType(map) != TYPE_SERVICE;
    }

    public static boolean isLocal(JSONObject object) {
        Object type = object.opt(PROP_LOCAL_TYPE);
        return type instanceof Number && ((Number) type).intValue() != TYPE_SERVICE;
    }

    public static boolean isLocalType(Map map) {
        return getType(map) == TYPE_LOCAL;
    }

    public static boolean isNetwork(Map map) {
        return getType(map) == TYPE_NETWORK;
    }

    public static boolean isDLNA(Map map) {
        return getType(map) == TYPE_DLNA;
    }

    public static boolean isService(Map map) {
        return getType(map) == TYPE_SERVICE;
    }

    public static boolean isDLNAVideo(Map map) {
        if (!isDLNA(map))
            return false;
        Object mimeType = map.get(PROP_MIMETYPE);
        return "video".equals(map.get("type")) || (mimeType instanceof String && ((String) mimeType).startsWith("video/"));
    }

    /**
     * True when the media server gave dates for the item, so sorting by date means something.
     */
    public static boolean dlnaSupportsDates(Map map) {
        return map.get(PROP_DATE_TAKEN) != null || map.get(PROP_DATE_MODIFIED) != null;
    }

    public static boolean isNetworkOrLocalActive(Context context) {
        return LocalTabHelper.activeTab(context) != TYPE_SERVICE;
    }

    public static boolean isNetworkActive(Context context) {
        return LocalTabHelper.activeTab(context) == TYPE_NETWORK;
    }

    public static SMBConnection activeNetwork(Context context) {
        return LoadSMBPhotos.activeConnection(context);
    }

    /**
     * The cache file name of an item. Service names are used as they are. A local thumbnail gets
     * the name the local thumbnail cache checks for; other names of local, network and media-server
     * items have the characters that a file name cannot hold replaced by '_' (their ids contain
     * paths).
     */
    public static String conformFilename(String name, Map map, boolean thumbnail) {
        if (isService(map))
            return name;
        Object id = map.get(PROP_ID);
        if (thumbnail && isLocalType(map) && id instanceof String)
            return LoadLocalBitmap.getThumbnailFilename((String) id);
        return name.replaceAll("[/\\\\:*?\"<>|\\x00-\\x1f]", "_");
    }

    /**
     * The content URI of an item on this device, kept under PROP_URL.
     */
    public static String uri(Map map) {
        return (String) map.get(PROP_URL);
    }

    /**
     * A file name suffix for the MIME type, e.g. ".mkv" for "video/x-matroska", so the type can be
     * judged like a file name. An unknown type gives its subtype (".x-foo").
     */
    public static String extForMimeType(String mimeType) {
        if (mimeType == null)
            return null;
        String type = mimeType.toLowerCase(Locale.US);
        int parameters = type.indexOf(';');
        if (parameters >= 0)
            type = type.substring(0, parameters).trim();
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
        if (extension == null) {
            int slash = type.indexOf('/');
            extension = slash >= 0 ? type.substring(slash + 1) : type;
        }
        return "." + extension;
    }

    /**
     * The photo map of a JSON object. JSON null becomes null; numbers get the types the app reads
     * them with (see LONG_KEYS and INT_KEYS).
     */
    public static HashMap<String, Object> fromJSON(JSONObject object) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = object.opt(key);
            map.put(key, value == JSONObject.NULL ? null : value);
        }
        for (String key : LONG_KEYS) {
            Object value = map.get(key);
            if (value instanceof Number && !(value instanceof Long))
                map.put(key, ((Number) value).longValue());
        }
        for (String key : INT_KEYS) {
            Object value = map.get(key);
            if (value instanceof Number && !(value instanceof Integer))
                map.put(key, ((Number) value).intValue());
        }
        return map;
    }

    /**
     * The top level of a local, network or media-server tab. Entries that do not say their source
     * get the tab's type.
     */
    public static JSONArray getAlbums(Context context, int type) {
        JSONArray array;
        if (type == TYPE_LOCAL)
            array = LoadLocalAlbums.loadJSON(context);
        else if (type == TYPE_NETWORK)
            array = LoadSMBPhotos.loadJSON(context, null);
        else if (type == TYPE_DLNA) {
            DLNAConnection connection = DLNADiscoverConnections.activeConnection(context);
            if (connection == null)
                return new JSONArray();
            array = DLNALoadMedia.loadJSON(context, connection, "0", null);
        }
        else
            throw new IllegalArgumentException("Not a local source type: " + type);
        return stampType(array, type);
    }

    /**
     * The contents of a local, network or media-server folder. Entries that do not say their
     * source get the folder's.
     */
    public static JSONArray getChildren(Context context, Map parent) {
        int type = getType(parent);
        JSONArray array;
        if (type == TYPE_LOCAL)
            array = LoadLocalPhotos.loadJSON(context, parent);
        else if (type == TYPE_NETWORK)
            array = LoadSMBPhotos.loadJSON(context, parent);
        else if (type == TYPE_DLNA) {
            DLNAConnection connection = DLNADiscoverConnections.activeConnection(context);
            if (connection == null)
                return new JSONArray();
            Object dlnaId = parent.get(DLNAItem.PROP_DLNA_ID);
            String parentId = dlnaId != null && !dlnaId.toString().isEmpty() ? dlnaId.toString() : DLNAItem.stripId((String) parent.get(PROP_ID));
            array = DLNALoadMedia.loadJSON(context, connection, parentId, (String) parent.get(PROP_TITLE));
        }
        else
            throw new IllegalArgumentException("Not a local source item: " + parent.get(PROP_ID));
        return stampType(array, type);
    }

    private static JSONArray stampType(JSONArray array, int type) {
        if (array == null)
            return new JSONArray();
        try {
            for (int i = 0; i < array.length(); ++i) {
                JSONObject object = array.optJSONObject(i);
                if (object != null && !object.has(PROP_LOCAL_TYPE))
                    object.put(PROP_LOCAL_TYPE, type);
            }
        }
        catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return array;
    }

    /**
     * Writes the item, or its thumbnail, to the cache file out. This device's items go through
     * the local thumbnail cache; network items are read from the share; media-server items are
     * fetched over HTTP, the thumbnail resource for thumbnails and videos when the server has one.
     * A failed download leaves no partial file.
     */
    public static void downloadBitmap(Context context, Map map, File out, boolean thumbnail) {
        try {
            if (isLocalType(map)) {
                LoadLocalBitmap.download(context, uri(map), (String) map.get(PROP_MIMETYPE), out, thumbnail);
                return;
            }
            InputStream in;
            if (isNetwork(map)) {
                SMBFile file = SMBFile.fromMap(map);
                in = LoadSMBPhotos.inputStream(context, file.getServer(), file.getShare(), file.getPath());
            }
            else if (isDLNA(map)) {
                String url = (String) map.get(PROP_URL);
                String thumbnailUrl = (String) map.get(PROP_THUMBNAIL_URL);
                boolean hasThumbnail = thumbnailUrl != null && !thumbnailUrl.isEmpty();
                if ((hasThumbnail && (thumbnail || isDLNAVideo(map))) || url == null || url.isEmpty())
                    url = thumbnailUrl;
                if (url == null || url.isEmpty())
                    throw new FileNotFoundException("No resource for " + map.get(PROP_ID));
                in = new URL(url).openStream();
            }
            else
                throw new IllegalArgumentException("Not a local source item: " + map.get(PROP_ID));
            try {
                if (thumbnail && !isDLNA(map))
                    writeThumbnail(context, in, out);
                else
                    copy(in, out);
            }
            finally {
                in.close();
            }
        }
        catch (IOException e) {
            out.delete();
            throw new RuntimeException(e);
        }
        catch (RuntimeException e) {
            out.delete();
            throw e;
        }
    }

    // Decodes a network image scaled down near the thumbnail size and stores it.
    private static void writeThumbnail(Context context, InputStream in, File out) throws IOException {
        int size = (int) LoadLocalBitmap.getThumbnailSize(context);
        File whole = new File(out.getPath() + ".part");
        try {
            copy(in, whole);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(whole.getPath(), options);
            int sample = 1;
            while (options.outWidth / (sample * 2) >= size && options.outHeight / (sample * 2) >= size)
                sample *= 2;
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            Bitmap bitmap = BitmapFactory.decodeFile(whole.getPath(), options);
            if (bitmap == null)
                throw new IOException("Unable to decode " + out.getName());
            OutputStream stream = new FileOutputStream(out);
            try {
                BitmapUtils.resizeBitmap(bitmap, size).compress(Bitmap.CompressFormat.JPEG, 90, stream);
            }
            finally {
                stream.close();
            }
        }
        finally {
            whole.delete();
        }
    }

    private static void copy(InputStream in, File out) throws IOException {
        InputStream input = new BufferedInputStream(in, 8192);
        OutputStream output = new FileOutputStream(out);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) > 0)
                output.write(buffer, 0, read);
        }
        finally {
            output.close();
        }
    }

    /**
     * Deletes an item on this device or on a network share. False means the delete waits for the
     * user (the system asks before an app deletes another app's media).
     */
    public static boolean delete(Activity activity, Map map) {
        if (isLocalType(map))
            return LoadLocalPhotos.delete(activity, map);
        if (isNetwork(map))
            return LoadSMBPhotos.delete(activity, map);
        if (isDLNA(map))
            throw new UnsupportedOperationException(activity.getString(R.string.error_dlna_delete));
        throw new IllegalArgumentException("Not a local source item: " + map.get(PROP_ID));
    }

    /**
     * A message for failures of a local, network or media-server source, or fallback for any
     * other error.
     */
    public static String exceptionMessage(Context context, Throwable t, String fallback) {
        switch (failure(t)) {
            case FAILURE_UNREACHABLE:
                return context.getString(R.string.error_source_unreachable);
            case FAILURE_ACCESS_DENIED:
                return context.getString(R.string.error_source_access_denied);
            case FAILURE_NOT_FOUND:
                return context.getString(R.string.error_source_not_found);
            case FAILURE_LOCAL_PERMISSION:
                return context.getString(R.string.error_local_permission);
            default:
                return fallback;
        }
    }

    /**
     * A slideshow stops when the whole source is out of reach (server gone, access refused,
     * permission missing); a single missing folder does not stop it.
     */
    public static boolean stopSlideshowException(Context context, Throwable t) {
        int failure = failure(t);
        return failure == FAILURE_UNREACHABLE || failure == FAILURE_ACCESS_DENIED || failure == FAILURE_LOCAL_PERMISSION;
    }

    private static int failure(Throwable t) {
        Throwable throwable = t;
        int depth = 0;
        while (throwable != null && depth < 32) {
            if (throwable instanceof UnknownHostException || throwable instanceof ConnectException || throwable instanceof NoRouteToHostException || throwable instanceof SocketTimeoutException)
                return FAILURE_UNREACHABLE;
            if (throwable instanceof SecurityException)
                return FAILURE_LOCAL_PERMISSION;
            if (throwable instanceof FileNotFoundException)
                return FAILURE_NOT_FOUND;
            throwable = throwable.getCause();
            ++depth;
        }
        // SMB and HTTP errors are told apart by their text.
        if (SystemUtils.exceptionContains(t, "logon failure") || SystemUtils.exceptionContains(t, "access is denied") || SystemUtils.exceptionContains(t, "access_denied") || SystemUtils.exceptionContains(t, "http 401") || SystemUtils.exceptionContains(t, "http 403"))
            return FAILURE_ACCESS_DENIED;
        if (SystemUtils.exceptionContains(t, "cannot find the file") || SystemUtils.exceptionContains(t, "object_name_not_found") || SystemUtils.exceptionContains(t, "http 404") || SystemUtils.exceptionContains(t, "http 410"))
            return FAILURE_NOT_FOUND;
        if (SystemUtils.exceptionContains(t, "failed to connect") || SystemUtils.exceptionContains(t, "host is down"))
            return FAILURE_UNREACHABLE;
        return FAILURE_NONE;
    }

    /**
     * The string resource that explains an external storage state.
     */
    public static int getStorageStateMessage(String state) {
        if (Environment.MEDIA_SHARED.equals(state))
            return R.string.storage_shared;
        if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
            return R.string.storage_read_only;
        if (Environment.MEDIA_UNMOUNTED.equals(state) || Environment.MEDIA_REMOVED.equals(state) || Environment.MEDIA_BAD_REMOVAL.equals(state) || Environment.MEDIA_UNMOUNTABLE.equals(state))
            return R.string.storage_unmounted;
        return R.string.storage_unavailable;
    }

    /**
     * Adds a label and value row for each detail the map has to the info screen's mainLayout.
     */
    public static void showInfo(Activity activity, Map map) {
        ViewGroup container = activity.findViewById(R.id.mainLayout);
        if (container == null)
            return;
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        addRow(activity, container, R.string.info_title, map.get(PROP_TITLE));
        Object filename = map.get(PROP_FILENAME);
        if (filename == null)
            filename = map.get("name");
        if (filename != null && !filename.equals(map.get(PROP_TITLE)))
            addRow(activity, container, R.string.info_filename, filename);
        addRow(activity, container, R.string.info_folder, map.get(PROP_PARENTPATH));
        Object taken = map.get(PROP_DATE_TAKEN);
        if (taken instanceof Number && ((Number) taken).longValue() > 0)
            addRow(activity, container, R.string.info_date_taken, dateFormat.format(new Date(((Number) taken).longValue())));
        Object modified = map.get(PROP_DATE_MODIFIED);
        if (modified instanceof Number && ((Number) modified).longValue() > 0)
            addRow(activity, container, R.string.info_date_modified, dateFormat.format(new Date(((Number) modified).longValue())));
        Object size = map.get(PROP_SIZE);
        if (size instanceof Number && ((Number) size).longValue() > 0)
            addRow(activity, container, R.string.info_size, SystemUtils.convertBytesToReadableSize(((Number) size).longValue()));
        Object width = map.get(PROP_WIDTH);
        Object height = map.get(PROP_HEIGHT);
        if (width instanceof Number && height instanceof Number && ((Number) width).intValue() > 0 && ((Number) height).intValue() > 0)
            addRow(activity, container, R.string.info_dimensions, ((Number) width).intValue() + " × " + ((Number) height).intValue());
        addRow(activity, container, R.string.info_type, map.get(PROP_MIMETYPE));
        Object duration = map.get(PROP_DURATION);
        if (duration instanceof Number && ((Number) duration).longValue() > 0)
            addRow(activity, container, R.string.info_duration, DateUtils.formatElapsedTime(((Number) duration).longValue() / 1000));
    }

    private static void addRow(Activity activity, ViewGroup container, int label, Object value) {
        if (value == null || value.toString().isEmpty())
            return;
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, activity.getResources().getDisplayMetrics());
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(padding * 2, padding, padding * 2, padding);
        TextView labelView = new TextView(activity);
        labelView.setText(label);
        labelView.setTextColor(0xb3ffffff);
        TextView valueView = new TextView(activity);
        valueView.setText(value.toString());
        valueView.setTextColor(0xffffffff);
        valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        valueView.setTextIsSelectable(true);
        row.addView(labelView);
        row.addView(valueView);
        container.addView(row, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
