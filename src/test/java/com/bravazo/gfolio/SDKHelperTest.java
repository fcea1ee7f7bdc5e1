/*
 * Exercises SDKHelper's storage helpers under Robolectric, changing the current user and the
 * "synchronize" setting in the default SharedPreferences between calls. The first test shows
 * private files moving into a per-user folder once currentUser is set, while the file written
 * before stays where it was. The second shows where offline and cached photo paths are placed and
 * which of them a lookup picks. The third shows cache trimming removing a file by its age alone.
 * Each preference is written through SDKHelper.commit before the lookups that depend on it.
 */
package com.bravazo.gfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Per-account private files, where pictures are looked up, and the photo cache trimming.
 */
@RunWith(RobolectricTestRunner.class)
public class SDKHelperTest {
    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Test
    public void privateFilesBelongToTheCurrentAccount() throws Exception {
        // With no currentUser stored yet, the helper resolves F1 to the app's own file stream
        // path.
        FileOutputStream out = SDKHelper.openFileOutput(context, "F1", Context.MODE_PRIVATE);
        out.write(1);
        out.close();
        assertEquals(context.getFileStreamPath("F1"), SDKHelper.getFileStreamPath(context, "F1"));

        // Once currentUser is set, F1 resolves into a folder named USER_ plus the Uri-encoded
        // name, so "a/b@x" stays one folder name instead of being split at the slash.
        SDKHelper.commit(prefs.edit().putString("currentUser", "a/b@x"));
        File userFile = SDKHelper.getFileStreamPath(context, "F1");
        assertFalse(userFile.exists());
        assertEquals("USER_" + android.net.Uri.encode("a/b@x"), userFile.getParentFile().getName());
        // Two appends of one byte each must leave the user's file at length 2, so the second open
        // keeps the first byte.
        out = SDKHelper.openFileOutput(context, "F1", Context.MODE_APPEND);
        out.write(2);
        out.close();
        out = SDKHelper.openFileOutput(context, "F1", Context.MODE_APPEND);
        out.write(3);
        out.close();
        assertEquals(2, userFile.length());
        // Only the user's copy is deleted; the F1 written before currentUser was set still exists
        // at the plain path.
        assertTrue(SDKHelper.deleteFile(context, "F1"));
        assertTrue(context.getFileStreamPath("F1").exists());
    }

    @Test
    public void picturePaths() throws Exception {
        SDKHelper.commit(prefs.edit().putString("currentUser", "ann"));
        // With no data directory stored, the property falls back to the default directory.
        String base = SDKHelper.getDataDirectoryProperty(context);
        assertEquals(SDKHelper.getDefaultDataDirectory(context), base);
        // The storage location is relative to the data directory, so an offline photo lives at
        // base + location + the photo's relative path.
        assertEquals("gfolio/files/USER_ann/", SDKHelper.getStorageLocation(context));

        String rel = ".a1/.p1/p1-Ti.jpg";
        File offline = new File(base + "gfolio/files/USER_ann/" + rel);
        assertEquals(offline, SDKHelper.getOfflinePhotoFile(context, rel));

        // Offline sync off: viewed pictures go to the cache folder, an offline copy still wins.
        SDKHelper.commit(prefs.edit().putBoolean("synchronize", false));
        assertTrue(SDKHelper.usesPhotoCacheStorage(context));
        File cached = SDKHelper.getPhotoFile(context, rel);
        assertTrue(cached.getAbsolutePath().startsWith(context.getExternalCacheDir().getAbsolutePath()));
        // With no copy on disk anywhere, the existing-photo lookup falls back to the cache path.
        assertEquals(cached, SDKHelper.getExistingPhotoFile(context, rel));
        offline.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(offline);
        out.write(7);
        out.close();
        // Once the offline copy exists it is preferred over the cache path, and the directory
        // lookup points at its folder too.
        assertEquals(offline, SDKHelper.getExistingPhotoFile(context, rel));
        assertEquals(offline.getParentFile(), SDKHelper.getExistingPhotoDirectory(context, ".a1/.p1"));

        // Offline sync on: pictures go with the offline copies.
        SDKHelper.commit(prefs.edit().putBoolean("synchronize", true));
        assertEquals(offline, SDKHelper.getPhotoFile(context, rel));
    }

    @Test
    public void photoCacheDropsOldFiles() throws Exception {
        SDKHelper.commit(prefs.edit().putBoolean("synchronize", false));
        File old = SDKHelper.getPhotoFile(context, ".a/.old/old.jpg");
        File recent = SDKHelper.getPhotoFile(context, ".a/.new/new.jpg");
        old.getParentFile().mkdirs();
        recent.getParentFile().mkdirs();
        new FileOutputStream(old).close();
        new FileOutputStream(recent).close();
        // The old file is ten minutes old and the limit passed below is one minute (60 * 1000 ms),
        // so only it is past the age limit; the recent file was just written.
        old.setLastModified(System.currentTimeMillis() - 10 * 60 * 1000L);
        // Plenty of free space, so only the age rule deletes.
        ShadowStatFs.registerStats(context.getExternalCacheDir(), 4000000, 4000000, 4000000);

        SDKHelper.ensurePhotoCacheSize(context, 60 * 1000L);
        assertFalse(old.exists());
        assertTrue(recent.exists());
    }
}
