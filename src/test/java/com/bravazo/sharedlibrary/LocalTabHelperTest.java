/*
 * Checks LocalTabHelper's per-tab preference keys and the active-tab state kept in the default
 * shared preferences. For four tab types it builds eight key names each, and requires that no
 * tab's key starts with another tab's key for the same setting and that all 32 names are distinct.
 * It then changes the stored "local_tab" value and checks which tab, starting location and list
 * setting are reported.
 */
package com.bravazo.sharedlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Every tab keeps its own settings, under keys that no key of another tab begins with (the app
 * deletes a tab's sort keys by prefix).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LocalTabHelperTest {
    /**
     * Only these four types take part in the key comparisons.
     */
    private static final int[] TYPES = {LocalTabHelper.TYPE_SERVICE, LocalTabHelper.TYPE_LOCAL, LocalTabHelper.TYPE_NETWORK, LocalTabHelper.TYPE_DLNA};

    /**
     * The fixed order means the same index names the same setting for any two tabs.
     */
    private static List<String> keys(Context c, int type) {
        List<String> keys = new ArrayList<String>();
        keys.add(LocalTabHelper.sortAlbumsVariable(c, type));
        keys.add(LocalTabHelper.reverseSortAlbumsVariable(c, type));
        keys.add(LocalTabHelper.sortThumbnailsVariable(c, type));
        keys.add(LocalTabHelper.reverseSortThumbnailsVariable(c, type));
        keys.add(LocalTabHelper.selectAlbumVariable(c, type));
        keys.add(LocalTabHelper.selectedAlbumVariable(c, type));
        keys.add(LocalTabHelper.refreshVariable(c, type));
        keys.add(LocalTabHelper.albumFileVariable(c, type));
        return keys;
    }

    @Test
    public void tabsNeverShareOrPrefixEachOthersKeys() {
        Context c = RuntimeEnvironment.getApplication();
        HashSet<String> all = new HashSet<String>();
        for (int type : TYPES) {
            for (int other : TYPES) {
                // Only keys of the same setting are compared for a prefix; since both orders of
                // each pair are visited, a prefix in either direction fails.
                if (other == type)
                    continue;
                List<String> mine = keys(c, type);
                List<String> theirs = keys(c, other);
                for (int k = 0; k < mine.size(); ++k)
                    assertFalse(mine.get(k) + " / " + theirs.get(k), theirs.get(k).startsWith(mine.get(k)));
            }
            all.addAll(keys(c, type));
        }
        // Four types with eight keys each must give 32 distinct names, so no two keys collide
        // anywhere; keys(c, 0) is used only for its size.
        assertEquals(TYPES.length * keys(c, 0).size(), all.size());
    }

    @Test
    public void activeTabAndStartingLocationArePerTab() {
        Context c = RuntimeEnvironment.getApplication();
        // With nothing stored, the active tab is the service tab, and neither network nor local
        // counts as active.
        assertEquals(LocalTabHelper.TYPE_SERVICE, LocalTabHelper.activeTab(c));
        assertTrue(LocalTabHelper.isServicePhotos(c));
        assertFalse(PhotoUtils.isNetworkOrLocalActive(c));

        // Writing "local_tab" directly switches the active tab; the starting location is stored
        // under the network tab's key.
        PreferenceManager.getDefaultSharedPreferences(c).edit().putInt("local_tab", LocalTabHelper.TYPE_NETWORK)
                .putString("network_startingLocation", "smb.photos").commit();
        assertTrue(LocalTabHelper.isNetworkPhotos(c));
        assertFalse(LocalTabHelper.isLocalPhotos(c));
        assertTrue(PhotoUtils.isNetworkActive(c));
        // The one-argument form reads the active tab's starting location; with an explicit type
        // that has nothing stored, the given default comes back.
        assertEquals("smb.photos", LocalTabHelper.getLocalStartingLocation(c, "root"));
        assertEquals("root", LocalTabHelper.getLocalStartingLocation(c, LocalTabHelper.TYPE_LOCAL, "root"));

        // List or grid is remembered for the active tab only.
        LocalTabHelper.setList(c, true);
        assertTrue(LocalTabHelper.isList(c));
        // The local tab has no list setting stored, so after the switch isList reports false.
        PreferenceManager.getDefaultSharedPreferences(c).edit().putInt("local_tab", LocalTabHelper.TYPE_LOCAL).commit();
        assertFalse(LocalTabHelper.isList(c));
    }
}
