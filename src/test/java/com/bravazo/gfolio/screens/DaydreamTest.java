/*
 * Checks the dream flow in two hops: DreamService, once dreaming starts, launches GalleryActivity
 * with a "daydream" extra, and that gallery, built from the intent, starts another gallery intent
 * carrying "finish". The second gallery runs as a slideshow over the three fake MediaStore photos
 * of the local tab. Memory and local album caches are cleared before and after so listings left by
 * other tests cannot change the count.
 */
package com.bravazo.gfolio.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.bravazo.gfolio.DreamService;
import com.bravazo.gfolio.GalleryActivity;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.LoadLocalAlbums;
import com.bravazo.sharedlibrary.LoadLocalAlbumsTest.FakeMediaStore;
import com.bravazo.sharedlibrary.LocalTabHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The daydream opens the gallery for a dream; it collects the slideshow albums of the active tab
 * (here three local photos in DCIM) and starts the slideshow over them.
 */
@RunWith(RobolectricTestRunner.class)
public class DaydreamTest
{
	/** The local listings read stay in memory for the whole run: dropped before and after. */
	@Before
	@After
	public void dropListings()
	{
		Bravazo.clearMemoryCaches();
		LoadLocalAlbums.clearCaches();
	}

	@Test
	public void dreamStartsSlideshowOfLocalPhotos() throws Exception
	{
		android.app.Application app = RuntimeEnvironment.getApplication();
		// The active tab is set to local so the dream collects local albums rather than another
		// tab's.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("local_tab", LocalTabHelper.TYPE_LOCAL).commit();
		shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
		String dcim = Environment.getExternalStorageDirectory() + "/DCIM/";
		int image = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
		// Three images, all directly in DCIM, so every one of them belongs to the same folder.
		FakeMediaStore.rows = new Object[][] { { 1L, image, dcim + "a.jpg", "image/jpeg" }, { 2L, image, dcim + "b.jpg", "image/jpeg" }, { 3L, image, dcim + "c.jpg", "image/jpeg" } };
		Robolectric.buildContentProvider(FakeMediaStore.class).create(MediaStore.AUTHORITY);

		// onDreamingStarted is called directly after create, and it must start the gallery intent
		// read next.
		Robolectric.buildService(DreamService.class).create().get().onDreamingStarted();
		Intent dream = shadowOf(app).getNextStartedActivity();
		assertTrue(dream.getBooleanExtra("daydream", false));
		Robolectric.buildActivity(GalleryActivity.class, dream).setup();
		// The first gallery loads albums asynchronously, so the test waits until it has started
		// the slideshow activity.
		assertTrue(Screens.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null));

		Intent show = shadowOf(app).getNextStartedActivity();
		assertTrue(show.getBooleanExtra("finish", false));
		GalleryActivity slideshow = Robolectric.buildActivity(GalleryActivity.class, show).setup().get();
		// Idling the main looper runs queued work so the slideshow has begun before it is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(slideshow.isSlideshow());
		// All three photos from the fake store are in the slideshow.
		assertEquals(3, slideshow.getGallery().getCount());
	}
}
