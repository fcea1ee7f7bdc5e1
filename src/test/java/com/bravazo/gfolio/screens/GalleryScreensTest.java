/*
 * Robolectric tests for the gallery's slideshow and the video screen. The slideshow test stores
 * one album and opens GalleryActivity in multi-slideshow mode. It then advances the main looper's
 * clock and taps to stop the show. The video test captures the intent VideoActivity.startActivity
 * sends and opens the screen with it.
 */
package com.bravazo.gfolio.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.bravazo.gfolio.GalleryActivity;
import com.bravazo.gfolio.VideoActivity;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.storage.Account;
import com.bravazo.sharedlibrary.PhotoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GalleryScreensTest
{
	/** The stored slideshow albums open as pages (as StartSlideshowTask starts it); the slideshow moves on after its delay, a tap stops it. */
	@Test
	public void slideshowPagesThroughStoredAlbums() throws Exception
	{
		SnapAlbum album = new SnapAlbum();
		album.put("id", "local2.album.x");
		album.put(PhotoUtils.getPROP_LOCAL_TYPE(), PhotoUtils.TYPE_LOCAL);
		// Three photos; the gallery count asserted below must match this number.
		album.put("sphotos", 3);
		// The same one-album array is passed as both arguments.
		GalleryActivity.storeSlideshowAlbums(RuntimeEnvironment.getApplication(), new SnapAlbum[] { album }, new SnapAlbum[] { album });
		SnapAlbum slideshow = new SnapAlbum();
		slideshow.put("id", "slideshow");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GalleryActivity.class)
			.putExtra("album", slideshow).putExtra("selection", 0).putExtra("multiSlideshow", true);
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();

		assertTrue(gallery.isSlideshow());
		assertEquals(3, gallery.getGallery().getCount());
		// Advancing the clock 6 seconds runs the delayed slideshow step; the next assertion
		// expects exactly one advance within that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertEquals(1, gallery.getGallery().getSelectedItemPosition());
		// A single tap ends the slideshow.
		gallery.onSingleTapUp();
		assertFalse(gallery.isSlideshow());
	}

	/** VideoActivity opens from the intent its startActivity builds; a share item ("network") has no playable URL and closes. */
	@Test
	public void videoWithoutPlayableUrlCloses()
	{
		// The url is "network", which the screen is expected to treat as not playable.
		VideoActivity.startActivity(RuntimeEnvironment.getApplication(), new Account(), "network", false, true, false, new SnapImage());
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// startActivity must pass the url through unchanged as the "url" extra.
		assertEquals("network", started.getStringExtra("url"));
		VideoActivity video = Robolectric.buildActivity(VideoActivity.class, started).setup().get();
		// Setup with that url already finishes the activity.
		assertTrue(video.isFinishing());
	}
}
