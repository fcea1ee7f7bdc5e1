/*
 * Lists local photos and videos as JSON entries for the app's album browser, from MediaStore rows
 * that are queried once and held in a static list until clearCaches. loadJSON gives the roots of
 * the active volume: in tree mode the volume root's own media plus its subfolders, in flat mode
 * one folder entry per directory that directly holds media. loadChildren expands a folder entry
 * whose id is ALBUM_PREFIX plus the URI-encoded path. The active volume is the saved preference,
 * checked against sStorageVolumes, which activeStorage refreshes on each call; with no valid
 * choice the primary external storage directory is used. Folder and item entries share PhotoUtils
 * property keys, with MediaStore's second-based modification times scaled to milliseconds and also
 * given as a UTC date string.
 */
package com.bravazo.sharedlibrary;

import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Local photos and videos from MediaStore, grouped by folder, on the storage volume the user
 * picked. Flat mode lists every folder that directly holds media (a MediaStore bucket); tree mode
 * walks the volume's folders from its root. The rows read from MediaStore are kept until
 * clearCaches.
 */
public class LoadLocalAlbums {

    /** Pseudo-volume: the media of every volume together. */
    public static final String ALL_LOCAL_STORAGE = "all_local_storage";
    public static final String PREF_SHOW_ALL_LOCAL_STORAGE = "show_all_local_storage";
    private static final String PREF_ACTIVE_STORAGE = "active_local_storage";
    /**
     * Folder ids are this prefix plus the URI-encoded absolute path, e.g. "/sd/DCIM" gives
     * ALBUM_PREFIX + "%2Fsd%2FDCIM"; loadChildren strips and decodes it.
     */
    static final String ALBUM_PREFIX = "local2.album.";
    private static final String PHOTO_PREFIX = "local2.photo.";
    private static final String VIDEO_PREFIX = "local2.video.";

    /** Root paths of the mounted volumes, e.g. "/storage/emulated/0" and "/storage/1234-5678". */
    public static List<String> sStorageVolumes = new ArrayList<String>();

    /**
     * Filled by rows() and dropped by clearCaches, both synchronized on the class; clearCaches
     * only drops the reference, so a caller still iterating the old list is unaffected.
     */
    private static List<Row> sRows = null;

    /**
     * One MediaStore entry with the columns of queryRows; modified is in seconds as read.
     */
    private static class Row {
        long id;
        boolean video;
        String path;
        String name;
        String mimeType;
        long size;
        long modified;
        long taken;
        int width;
        int height;
        long duration;
    }

    /** The volume picked by the user (or ALL_LOCAL_STORAGE); null when none is picked or it is gone. */
    public static String activeStorage(Context context) {
        // Refreshing the volume list first means a volume unmounted since it was saved is rejected
        // here.
        loadStorageVolumes(context);
        String storage = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_ACTIVE_STORAGE, null);
        // ALL_LOCAL_STORAGE is accepted even though it is not a mount point.
        if (storage != null && (isAllLocalStorage(storage) || sStorageVolumes.contains(storage)))
            return storage;
        return null;
    }

    public static void setActiveStorage(Context context, String storage) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_ACTIVE_STORAGE, storage).apply();
    }

    public static boolean isAllLocalStorage(String storage) {
        return ALL_LOCAL_STORAGE.equals(storage);
    }

    /** The system's name of the volume ("Internal shared storage", "SanDisk USB"), else the folder name. */
    public static String labelForStorageVolume(Context context, String storage) {
        if (isAllLocalStorage(storage))
            return context.getString(R.string.all_local_storage);
        // getStorageVolume(File) needs API 24; before that, or when no volume matches, the last
        // path segment is used, e.g. "1234-5678".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StorageManager manager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            StorageVolume volume = manager != null ? manager.getStorageVolume(new File(storage)) : null;
            if (volume != null)
                return volume.getDescription(context);
        }
        return new File(storage).getName();
    }

    /**
     * Whether the volume is shown as a folder tree. The user's choice (prefs "use_tree_override"
     * and "use_tree_" + the URI-encoded volume, written by the app) wins; otherwise removable
     * volumes use the tree and the primary volume lists its folders flat.
     */
    public static boolean useTree(Context context, String storage) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Encoding makes "/storage/1234-5678" the key suffix "%2Fstorage%2F1234-5678".
        String key = Uri.encode(storage);
        // Only when the override flag is set does "use_tree_" decide; both default to false.
        if (prefs.getBoolean("use_tree_override" + key, false))
            return prefs.getBoolean("use_tree_" + key, false);
        // Compared with the primary volume's absolute path, so a card root gives true and internal
        // storage false.
        return !storage.equals(primaryVolume());
    }

    public static synchronized void clearCaches() {
        sRows = null;
    }

    /** The roots of the active storage (see the class comment). */
    public static JSONArray loadJSON(Context context) {
        try {
            return roots(context);
        }
        catch (JSONException e) {
            // Wrapped so callers of loadJSON need not handle the checked JSONException.
            throw new RuntimeException(e);
        }
    }

    private static JSONArray roots(Context context) throws JSONException {
        String volume = activeVolume(context);
        // The all-volumes pseudo-volume has no single root to walk, so it is listed flat whatever
        // its tree prefs say.
        if (!isAllLocalStorage(volume) && useTree(context, volume))
            return list(context, volume, true);

        // Flat: one entry per folder that directly holds media.
        TreeMap<String, Long> folders = new TreeMap<String, Long>();
        // E.g. rows ".../0/DCIM/Camera/a.jpg" and ".../0/Pictures/b.png" give two entries,
        // DCIM/Camera and Pictures, in path order from the TreeMap.
        for (Row row : rows(context)) {
            if (!inVolume(row, volume))
                continue;
            String folder = parentOf(row.path);
            Long newest = folders.get(folder);
            // Each folder is dated by the newest file directly inside it.
            folders.put(folder, newest == null ? row.modified : Math.max(newest, row.modified));
        }
        JSONArray result = new JSONArray();
        for (Map.Entry<String, Long> folder : folders.entrySet())
            result.put(folderJSON(folder.getKey(), folder.getValue()));
        return result;
    }

    /**
     * Children of a local folder entry: its media, and in tree mode also its subfolders that hold
     * media somewhere below. A parent that is not a local folder entry gives the roots.
     */
    static JSONArray loadChildren(Context context, Map<String, Object> parent) {
        // A null parent, a non-String id or an id without ALBUM_PREFIX falls back to the roots.
        Object id = parent != null ? parent.get(PhotoUtils.getPROP_ID()) : null;
        if (!(id instanceof String) || !((String) id).startsWith(ALBUM_PREFIX))
            return loadJSON(context);
        String folder = Uri.decode(((String) id).substring(ALBUM_PREFIX.length()));
        String volume = activeVolume(context);
        try {
            // Same tree or flat choice as roots; in flat mode a folder shows only its own files,
            // because its subfolders are root entries already.
            return list(context, folder, !isAllLocalStorage(volume) && useTree(context, volume));
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private static String activeVolume(Context context) {
        String storage = activeStorage(context);
        return storage != null ? storage : primaryVolume();
    }

    private static JSONArray list(Context context, String folder, boolean withSubfolders) throws JSONException {
        JSONArray result = new JSONArray();
        TreeMap<String, Long> subfolders = new TreeMap<String, Long>();
        // The trailing slash keeps "/sd/DCIM" from matching "/sd/DCIM2/x.jpg".
        String prefix = folder + "/";
        for (Row row : rows(context)) {
            if (!row.path.startsWith(prefix))
                continue;
            // With folder "/sd/DCIM", "/sd/DCIM/y.jpg" has no further slash and becomes an item,
            // while "/sd/DCIM/Camera/x.jpg" yields subfolder "/sd/DCIM/Camera".
            int slash = row.path.indexOf('/', prefix.length());
            if (slash < 0) {
                result.put(itemJSON(row));
            }
            else if (withSubfolders) {
                String subfolder = row.path.substring(0, slash);
                Long newest = subfolders.get(subfolder);
                subfolders.put(subfolder, newest == null ? row.modified : Math.max(newest, row.modified));
            }
        }
        // Subfolders follow all items, in path order; items keep the cursor's order, as queryRows
        // asks for no sort.
        for (Map.Entry<String, Long> subfolder : subfolders.entrySet())
            result.put(folderJSON(subfolder.getKey(), subfolder.getValue()));
        return result;
    }

    private static boolean inVolume(Row row, String volume) {
        // Adding "/" keeps volume "/storage/1234" from matching "/storage/12345/...".
        return isAllLocalStorage(volume) || row.path.startsWith(volume + "/");
    }

    private static String parentOf(String path) {
        int slash = path.lastIndexOf('/');
        // A path whose only slash is at index 0, or one with no slash, gives "/".
        return slash > 0 ? path.substring(0, slash) : "/";
    }

    private static JSONObject folderJSON(String folder, long newestModified) throws JSONException {
        String name = new File(folder).getName();
        JSONObject o = new JSONObject();
        o.put(PhotoUtils.getPROP_ID(), ALBUM_PREFIX + Uri.encode(folder));
        o.put("type", "folder");
        o.put(PhotoUtils.getPROP_TITLE(), name);
        o.put("name", name);
        o.put("description", name);
        o.put(PhotoUtils.getPROP_PARENTPATH(), folder);
        o.put(PhotoUtils.getPROP_IS_ALBUM(), true);
        o.put(PhotoUtils.getPROP_LOCAL_TYPE(), PhotoUtils.TYPE_LOCAL);
        // Seconds times 1000 gives milliseconds, e.g. 86400 becomes 86400000.
        o.put(PhotoUtils.getPROP_DATE_MODIFIED(), newestModified * 1000L);
        o.put("modifiedDate", driveDate(newestModified * 1000L));
        return o;
    }

    private static JSONObject itemJSON(Row row) throws JSONException {
        Uri collection = row.video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        JSONObject o = new JSONObject();
        o.put(PhotoUtils.getPROP_ID(), (row.video ? VIDEO_PREFIX : PHOTO_PREFIX) + row.id);
        o.put("type", row.video ? "video" : "photo");
        o.put(PhotoUtils.getPROP_TITLE(), row.name);
        o.put("name", row.name);
        o.put("description", row.name);
        // "IMG.JPG" gives ext "jpg"; a name without a dot gets no ext entry.
        int dot = row.name.lastIndexOf('.');
        if (dot >= 0)
            o.put("ext", row.name.substring(dot + 1).toLowerCase(Locale.US));
        // The URL is a content URI built from the image or video collection and the row id, not
        // the file path.
        o.put(PhotoUtils.getPROP_URL(), ContentUris.withAppendedId(collection, row.id).toString());
        o.put(PhotoUtils.getPROP_MIMETYPE(), row.mimeType);
        o.put(PhotoUtils.getPROP_SIZE(), row.size);
        o.put(PhotoUtils.getPROP_DATE_MODIFIED(), row.modified * 1000L);
        o.put("modifiedDate", driveDate(row.modified * 1000L));
        // DATE_TAKEN is already in milliseconds in MediaStore, so unlike modified it is not
        // scaled; 0 is left out.
        if (row.taken > 0)
            o.put(PhotoUtils.getPROP_DATE_TAKEN(), row.taken);
        // Dimensions are written only when both are known, so readers never see half a size.
        if (row.width > 0 && row.height > 0) {
            o.put(PhotoUtils.getPROP_WIDTH(), row.width);
            o.put(PhotoUtils.getPROP_HEIGHT(), row.height);
        }
        if (row.video)
            o.put(PhotoUtils.getPROP_DURATION(), row.duration);
        o.put(PhotoUtils.getPROP_FILENAME(), row.name);
        o.put(PhotoUtils.getPROP_PARENTPATH(), parentOf(row.path));
        o.put(PhotoUtils.getPROP_LOCAL_TYPE(), PhotoUtils.TYPE_LOCAL);
        return o;
    }

    /** Same form as Drive's modifiedDate, so the app's date sort and refresh checks read it. */
    private static String driveDate(long millis) {
        // SimpleDateFormat is not thread-safe, so a new one is made per call instead of being
        // shared.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static synchronized List<Row> rows(Context context) {
        // Queried on first use only; a later call returns the same list until clearCaches,
        // including an empty list from a null cursor.
        if (sRows == null)
            sRows = queryRows(context);
        return sRows;
    }

    /** Every image and video MediaStore knows, on all volumes. */
    private static List<Row> queryRows(Context context) {
        List<Row> rows = new ArrayList<Row>();
        String[] projection = new String[] {
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.MEDIA_TYPE,
                MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.SIZE,
                MediaStore.MediaColumns.DATE_MODIFIED,
                MediaStore.Images.ImageColumns.DATE_TAKEN,
                MediaStore.MediaColumns.WIDTH,
                MediaStore.MediaColumns.HEIGHT,
                MediaStore.Video.VideoColumns.DURATION
        };
        // The Files table holds other kinds of file too; this keeps images and videos only.
        String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=? OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=?";
        String[] args = new String[] {
                String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE),
                String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)
        };
        Cursor cursor = context.getContentResolver().query(MediaStore.Files.getContentUri("external"), projection, selection, args, null);
        // No cursor means no media; the empty list is cached like any other result.
        if (cursor == null)
            return rows;
        try {
            while (cursor.moveToNext()) {
                Row row = new Row();
                // Column indices follow the projection's order, so the two must change together;
                // rows without a path are skipped because folder grouping needs it.
                row.path = cursor.getString(2);
                if (row.path == null)
                    continue;
                row.id = cursor.getLong(0);
                row.video = cursor.getInt(1) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
                // Without a display name, the file name from the path is used.
                row.name = cursor.getString(3) != null ? cursor.getString(3) : new File(row.path).getName();
                row.mimeType = cursor.getString(4);
                row.size = cursor.getLong(5);
                row.modified = cursor.getLong(6);
                row.taken = cursor.getLong(7);
                row.width = cursor.getInt(8);
                row.height = cursor.getInt(9);
                row.duration = cursor.getLong(10);
                rows.add(row);
            }
        }
        finally {
            cursor.close();
        }
        return rows;
    }

    private static String primaryVolume() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * Root paths of the mounted volumes: from StorageManager on API 30+, before that from the
     * app's external files dirs (".../Android/data/<package>/files" on each mounted volume).
     */
    private static void loadStorageVolumes(Context context) {
        List<String> volumes = new ArrayList<String>();
        // StorageVolume.getDirectory needs API 30.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            StorageManager manager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            for (StorageVolume volume : manager.getStorageVolumes()) {
                // Only mounted volumes that expose a directory are listed.
                if (Environment.MEDIA_MOUNTED.equals(volume.getState()) && volume.getDirectory() != null)
                    volumes.add(volume.getDirectory().getAbsolutePath());
            }
        }
        else {
            File[] dirs = context.getExternalFilesDirs(null);
            for (File dir : dirs) {
                if (dir == null)
                    continue;
                String path = dir.getAbsolutePath();
                int index = path.indexOf("/Android/data/");
                // E.g. "/storage/emulated/0/Android/data/pkg/files" gives "/storage/emulated/0";
                // index 0 or -1 adds nothing.
                if (index > 0)
                    volumes.add(path.substring(0, index));
            }
        }
        // The list is replaced as a whole, not changed in place, so a reader holding the old one
        // sees it unchanged.
        sStorageVolumes = volumes;
    }
}
