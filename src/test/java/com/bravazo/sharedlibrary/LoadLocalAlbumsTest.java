/*
 * Replaces the MediaStore provider with a fake that serves four fixed rows: three under the
 * primary external storage root and one on another volume. The test checks the albums
 * LoadLocalAlbums builds from them in flat and in tree layout, and what LoadLocalPhotos lists
 * inside an album. Before every test the rows are reset, the fake is registered under MediaStore's
 * authority and the loader caches are cleared.
 */
package com.bravazo.sharedlibrary;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

/** Local albums are the folders MediaStore's media live in, on the active volume. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LoadLocalAlbumsTest {

    /** A MediaStore answering with fixed rows (id, type, path, MIME type and, if given, date taken), in the columns it is asked for; an item's URI serves the file of its row. */
    public static class FakeMediaStore extends ContentProvider {
        /**
         * Static so setUp can fill them before Robolectric builds the provider. Each row holds an
         * id, media type, absolute path, MIME type and an optional date taken, and rows must be
         * set before any call.
         */
        public static Object[][] rows;

        @Override public boolean onCreate() { return true; }
        /**
         * Gives the MIME type of the row named by the URI's last segment, or null when no row
         * matches.
         */
        @Override public String getType(Uri uri) { Object[] row = row(uri); return row == null ? null : (String) row[3]; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            Object[] row = row(uri);
            if (row == null)
                throw new FileNotFoundException(uri.toString());
            // Serves the file at the row's path read-only.
            return ParcelFileDescriptor.open(new File((String) row[2]), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * Matches the row id's text against the URI's last path segment. For example
         * ".../video/media/2" finds row 2, while a collection URI, whose last segment is no id,
         * finds none.
         */
        private static Object[] row(Uri uri) {
            for (Object[] row : rows)
                if (row[0].toString().equals(uri.getLastPathSegment()))
                    return row;
            return null;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            if (projection == null) // every column, as MediaStore answers (no relative path: any folder)
                projection = new String[] { MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.MediaColumns.DATA,
                        MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.MediaColumns.RELATIVE_PATH };
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] item = row(uri); // an item's URI: its row only
            for (Object[] row : rows) {
                // For an item URI only that identical row passes; otherwise every row does.
                // Selection, arguments and sort order are ignored, so rows come back in array
                // order.
                if (item != null && row != item)
                    continue;
                // Every known column is computed for the row, then only the requested ones are
                // copied in projection order; a requested column missing from this map, such as
                // RELATIVE_PATH, gets null.
                Map<String, Object> values = new HashMap<String, Object>();
                values.put(MediaStore.Files.FileColumns._ID, row[0]);
                values.put(MediaStore.Files.FileColumns.MEDIA_TYPE, row[1]);
                values.put(MediaStore.MediaColumns.DATA, row[2]);
                values.put(MediaStore.MediaColumns.MIME_TYPE, row[3]);
                // The display name is the text after the last slash, e.g. "a.jpg" for root +
                // "/DCIM/Camera/a.jpg".
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, ((String) row[2]).substring(((String) row[2]).lastIndexOf('/') + 1));
                // Every row reports the same fixed modification time.
                values.put(MediaStore.MediaColumns.DATE_MODIFIED, 1700000000L);
                // Rows without a fifth element report no date taken.
                values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, row.length > 4 ? row[4] : null);
                MatrixCursor.RowBuilder builder = cursor.newRow();
                for (String column : projection)
                    builder.add(values.get(column));
            }
            return cursor;
        }
    }

    private String root;

    @Before
    public void setUp() {
        // Paths under this root count as the primary volume; the row under /storage/1234-5678 lies
        // outside it.
        root = Environment.getExternalStorageDirectory().getAbsolutePath();
        int image = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
        int video = MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        FakeMediaStore.rows = new Object[][] {
                { 1L, image, root + "/DCIM/Camera/a.jpg", "image/jpeg" },
                { 2L, video, root + "/DCIM/Camera/b.mp4", "video/mp4" },
                { 3L, image, root + "/Pictures/Trips/c.jpg", "image/jpeg" },
                { 4L, image, "/storage/1234-5678/USB/d.jpg", "image/jpeg" },
        };
        // Registered under MediaStore.AUTHORITY, so the app's MediaStore queries reach the fake.
        Robolectric.buildContentProvider(FakeMediaStore.class).create(MediaStore.AUTHORITY);
        // Called before each test so the loaders start without cached state.
        LoadLocalAlbums.clearCaches();
    }

    @Test
    public void flatListsFoldersHoldingMediaOnThePrimaryVolume() throws Exception {
        JSONArray albums = LoadLocalAlbums.loadJSON(RuntimeEnvironment.getApplication());
        // Three rows lie under the root, but two of them share DCIM/Camera, which gives two
        // folders; the row on the other volume adds none. DCIM is expected before Pictures.
        assertEquals(2, albums.length());
        assertEquals(root + "/DCIM/Camera", albums.getJSONObject(0).getString(PhotoUtils.getPROP_PARENTPATH()));
        assertEquals(root + "/Pictures/Trips", albums.getJSONObject(1).getString(PhotoUtils.getPROP_PARENTPATH()));
        assertEquals("folder", albums.getJSONObject(0).getString("type"));

        // The album is reopened by its id alone, which is all map() copies; it holds a.jpg and
        // b.mp4, in that order.
        JSONArray photos = LoadLocalPhotos.loadJSON(RuntimeEnvironment.getApplication(), map(albums.getJSONObject(0)));
        assertEquals(2, photos.length());
        assertEquals("photo", photos.getJSONObject(0).getString("type"));
        assertEquals("video", photos.getJSONObject(1).getString("type"));
        // The video entry's URL points into MediaStore's video collection, with its row id 2 as
        // the last segment.
        assertEquals("content://media/external/video/media/2", photos.getJSONObject(1).getString(PhotoUtils.getPROP_URL()));
        assertEquals(PhotoUtils.TYPE_LOCAL, photos.getJSONObject(1).getInt(PhotoUtils.getPROP_LOCAL_TYPE()));
    }

    @Test
    public void treeListsTopFoldersThenSubfolders() throws Exception {
        // Tree layout is chosen per volume through two preferences keyed by the URI-encoded root
        // path: an override flag and the value itself.
        String key = Uri.encode(root);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("use_tree_override" + key, true).putBoolean("use_tree_" + key, true).commit();
        JSONArray albums = LoadLocalAlbums.loadJSON(RuntimeEnvironment.getApplication());
        // In tree layout the root lists its top folders, DCIM and Pictures, rather than the
        // folders that directly hold media.
        assertEquals(2, albums.length());
        assertEquals("DCIM", albums.getJSONObject(0).getString("name"));
        assertEquals("Pictures", albums.getJSONObject(1).getString("name"));

        JSONArray children = LoadLocalPhotos.loadJSON(RuntimeEnvironment.getApplication(), map(albums.getJSONObject(0)));
        // Opening DCIM yields one child, whose entry carries the full path of the Camera folder.
        assertEquals(1, children.length());
        assertEquals(root + "/DCIM/Camera", children.getJSONObject(0).getString(PhotoUtils.getPROP_PARENTPATH()));
    }

    /**
     * Copies only the id of a JSON album, giving the map form that LoadLocalPhotos takes.
     */
    private static Map<String, Object> map(JSONObject o) throws Exception {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put(PhotoUtils.getPROP_ID(), o.getString(PhotoUtils.getPROP_ID()));
        return map;
    }
}
