package com.bravazo.sharedlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;

/**
 * The source of a photo map decides where everything about it is read from: these are the rules
 * PhotoUtils gives the app for that, and for the cache names of the map.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PhotoUtilsTest {

    private static HashMap<String, Object> item(Integer type) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("id", "smb.a/b:c");
        if (type != null)
            map.put(PhotoUtils.getPROP_LOCAL_TYPE(), type);
        return map;
    }

    @Test
    public void eachMapHasExactlyOneSource() {
        // No type means the cloud service.
        HashMap<String, Object> service = item(null);
        assertEquals(PhotoUtils.TYPE_SERVICE, PhotoUtils.getType(service));
        assertTrue(PhotoUtils.isService(service));
        assertFalse(PhotoUtils.isLocal(service));
        // An explicit service type (Bravazo stores the tab type) is not local either.
        assertFalse(PhotoUtils.isLocal(item(PhotoUtils.TYPE_SERVICE)));

        for (int type : new int[] {PhotoUtils.TYPE_LOCAL, PhotoUtils.TYPE_NETWORK, PhotoUtils.TYPE_DLNA}) {
            HashMap<String, Object> map = item(type);
            assertEquals(type, PhotoUtils.getType(map));
            assertTrue(PhotoUtils.isLocal(map));
            assertFalse(PhotoUtils.isService(map));
            assertEquals(type == PhotoUtils.TYPE_LOCAL, PhotoUtils.isLocalType(map));
            assertEquals(type == PhotoUtils.TYPE_NETWORK, PhotoUtils.isNetwork(map));
            assertEquals(type == PhotoUtils.TYPE_DLNA, PhotoUtils.isDLNA(map));
        }
    }

    @Test
    public void fromJSONGivesTheTypesTheAppCastsTo() throws Exception {
        // Written and parsed again, as the album cache file does: small numbers come back as Integer.
        JSONObject object = new JSONObject(new JSONObject()
                .put(PhotoUtils.getPROP_LOCAL_TYPE(), PhotoUtils.TYPE_NETWORK)
                .put(PhotoUtils.getPROP_SIZE(), 500L)
                .put(PhotoUtils.getPROP_DLNA_TYPE(), 2L)
                .put(PhotoUtils.getPROP_DATE_TAKEN(), 1700000000000L)
                .put(PhotoUtils.getPROP_WIDTH(), 640)
                .put("title", JSONObject.NULL)
                .toString());
        HashMap<String, Object> map = PhotoUtils.fromJSON(object);
        assertEquals(Long.valueOf(500), (Long) map.get(PhotoUtils.getPROP_SIZE()));
        assertEquals(Long.valueOf(2), (Long) map.get(PhotoUtils.getPROP_DLNA_TYPE()));
        assertEquals(Long.valueOf(1700000000000L), (Long) map.get(PhotoUtils.getPROP_DATE_TAKEN()));
        assertEquals(Integer.valueOf(640), (Integer) map.get(PhotoUtils.getPROP_WIDTH()));
        assertTrue(map.containsKey("title"));
        assertNull(map.get("title"));
        assertTrue(PhotoUtils.isNetwork(map));
    }

    @Test
    public void cacheNamesAreSafeFileNames() {
        assertEquals("drive:id-Ti.jpg", PhotoUtils.conformFilename("drive:id-Ti.jpg", item(null), true));
        assertEquals("smb.a_b_c-Ti.jpg", PhotoUtils.conformFilename("smb.a/b:c-Ti.jpg", item(PhotoUtils.TYPE_NETWORK), true));
        HashMap<String, Object> local = item(PhotoUtils.TYPE_LOCAL);
        local.put("id", "local2.photo.12");
        // Local thumbnails carry the name the local thumbnail cache counts as current.
        String thumbnail = PhotoUtils.conformFilename("local2.photo.12-Ti.jpg", local, true);
        assertEquals(LoadLocalBitmap.getThumbnailFilename("local2.photo.12"), thumbnail);
        assertTrue(LoadLocalBitmap.isCurrentThumbnailFilename(thumbnail));
    }
}
