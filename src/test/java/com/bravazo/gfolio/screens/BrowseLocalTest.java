/*
 * Drives the local tab end to end under Robolectric with native graphics. A FakeMediaStore
 * provider serves rows of id, media type, path, MIME type and an optional date taken, and real
 * one-colour JPEGs are written at those paths. Each screen is built from the intent the previous
 * one started: localTab grants media permissions, registers the fake store, clears album caches,
 * picks the local tab and writes one account before starting SelectAlbumActivity, and open clicks
 * the first album and builds ThumbnailActivity. Loading is asynchronous, so every check waits
 * through Screens.idleUntil.
 */
package com.bravazo.gfolio.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.bravazo.gfolio.GalleryActivity;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.SDKHelper;
import com.bravazo.gfolio.SelectAlbumActivity;
import com.bravazo.gfolio.ThumbnailActivity;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.storage.Account;
import com.bravazo.gfolio.storage.AccountFile;
import com.bravazo.sharedlibrary.LoadLocalAlbums;
import com.bravazo.sharedlibrary.LoadLocalAlbumsTest.FakeMediaStore;
import com.bravazo.sharedlibrary.LocalTabHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowseLocalTest
{
	/** Local tab: the device's photo folders are listed, an album shows its photos (grid cells drawn), a photo opens in the gallery at its page, drawn. */
	@Test
	public void albumThenPhotoOpensGallery() throws Throwable
	{
		Application app = RuntimeEnvironment.getApplication();
		String root = Environment.getExternalStorageDirectory().getAbsolutePath();
		int image = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
		// Two photos in DCIM/Camera and one in Pictures/Trips give two folders, so the album list
		// must show two albums.
		FakeMediaStore.rows = new Object[][] { { 1L, image, root + "/DCIM/Camera/a.jpg", "image/jpeg" },
				{ 2L, image, root + "/DCIM/Camera/b.jpg", "image/jpeg" }, { 3L, image, root + "/Pictures/Trips/c.jpg", "image/jpeg" } };
		// Each file gets its own colour so a drawn cell can be matched to the photo it should
		// show.
		Map<String, Integer> colours = Map.of("a.jpg", Color.RED, "b.jpg", Color.GREEN, "c.jpg", Color.BLUE);
		for (Object[] row : FakeMediaStore.rows)
			photo((String) row[2], colours.get(new File((String) row[2]).getName()));
		SelectAlbumActivity select = localTab(app, 2);
		assertEquals("Camera", ((SnapImage) select.getListAdapter().getItem(0)).get("title"));
		ThumbnailActivity thumbs = open(app, select, 2);
		GridView grid = thumbs.findViewById(R.id.grid);
		// The colour is looked up from the name of the item at position 1, so the check holds
		// whichever of a.jpg or b.jpg sorts second.
		int colour = colours.get(((SnapImage) grid.getAdapter().getItem(1)).get("name"));
		assertTrue(Screens.idleUntil(() -> shows(grid.getChildAt(1), colour)));
		// Clicking position 1 must open the gallery on that same photo, which the id comparison
		// below checks.
		grid.performItemClick(new View(thumbs), 1, 1);
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, Screens.next(app, GalleryActivity.class)).setup().get();
		// The gallery holds just the two Camera photos, not the one from Trips.
		assertTrue(Screens.idleUntil(() -> gallery.getGallery().getCount() == 2));
		assertEquals(((SnapImage) grid.getAdapter().getItem(1)).get("id"), ((SnapImage) gallery.getGallery().getSelectedItem()).get("id"));
		assertTrue(Screens.idleUntil(() -> shows(gallery.getGallery().getSelectedView(), colour)));
	}

	/**
	 * Sorted by date taken, newest first, a photo without one (b.jpg, between the two in the
	 * folder) goes after the dated ones, which keep their order.
	 */
	@Test
	public void albumSortedByDateTaken() throws Throwable
	{
		Application app = RuntimeEnvironment.getApplication();
		String camera = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/Camera/";
		int image = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
		// a.jpg has 1600000000000 ms and c.jpg 1500000000000 ms, b.jpg has no date, so newest
		// first gives a then c, with b after them as "acb".
		FakeMediaStore.rows = new Object[][] { { 1L, image, camera + "a.jpg", "image/jpeg", 1600000000000L },
				{ 2L, image, camera + "b.jpg", "image/jpeg" }, { 3L, image, camera + "c.jpg", "image/jpeg", 1500000000000L } };
		for (Object[] row : FakeMediaStore.rows)
			photo((String) row[2], Color.GRAY);
		// The value 1 in the local tab's thumbnail sort setting selects the date-taken order this
		// test expects.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(LocalTabHelper.sortThumbnailsVariable(app, LocalTabHelper.TYPE_LOCAL), 1).commit();
		// All three photos are in Camera, so there is one album holding three photos.
		GridView grid = open(app, localTab(app, 1), 3).findViewById(R.id.grid);
		for (int i = 0; i < 3; ++i)
			assertEquals("acb".charAt(i) + ".jpg", ((SnapImage) grid.getAdapter().getItem(i)).get("name"));
	}

	/** The local tab's album list, with albums as its photos' folders in the fake MediaStore. */
	private static SelectAlbumActivity localTab(Application app, int albums) throws Throwable
	{
		// Permissions are granted before the activity starts, since it reads the media store when
		// it loads.
		shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
		// Registering under MediaStore's authority makes the app's media queries reach
		// FakeMediaStore and its rows.
		Robolectric.buildContentProvider(FakeMediaStore.class).create(MediaStore.AUTHORITY);
		// Clearing the album caches keeps folders listed by an earlier test out of this one.
		LoadLocalAlbums.clearCaches();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		prefs.edit().putInt("local_tab", LocalTabHelper.TYPE_LOCAL).commit();
		// One default Account is written to the per-user account file through SDKHelper before
		// SelectAlbumActivity is built.
		AccountFile.write(prefs, SDKHelper.openFileOutput(app, AccountFile.FILENAME, Context.MODE_PRIVATE), Collections.singletonList(new Account()));
		SelectAlbumActivity select = Robolectric.buildActivity(SelectAlbumActivity.class).setup().get();
		assertTrue(Screens.idleUntil(() -> select.getListAdapter() != null && select.getListAdapter().getCount() == albums));
		return select;
	}

	/** The first album of the list opened, its grid holding the photos. */
	private static ThumbnailActivity open(Application app, SelectAlbumActivity select, int photos) throws Throwable
	{
		// Position 0 with id 0 is the first album in the list.
		select.getListView().performItemClick(new View(select), 0, 0);
		ThumbnailActivity thumbs = Robolectric.buildActivity(ThumbnailActivity.class, Screens.next(app, ThumbnailActivity.class)).setup().get();
		GridView grid = thumbs.findViewById(R.id.grid);
		assertTrue(Screens.idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == photos));
		return thumbs;
	}

	/** A JPEG of one colour at the path. */
	private static void photo(String path, int colour) throws Exception
	{
		// A 64 by 48 bitmap is filled with the colour and saved as a JPEG at quality 95, so its
		// centre decodes close to that colour.
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colour);
		// Parent folders are created first, since the DCIM and Pictures paths may not exist yet.
		new File(path).getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(path))
		{
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
	}

	/** The grid cell's or gallery page's image (the first view of its frame) holds a photo with this colour at its centre. */
	private static boolean shows(View cell, int colour)
	{
		// A cell not laid out yet, or an image with no bitmap, gives false, so idleUntil keeps
		// waiting.
		Drawable drawable = cell == null ? null : ((ImageView) ((ViewGroup) cell).getChildAt(0)).getDrawable();
		Bitmap bitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
		if (bitmap == null)
			return false;
		int centre = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
		// The channel differences are summed and must stay under 30 to allow for JPEG error: red
		// (255,0,0) decoded as (250,3,2) gives 5 + 3 + 2 = 10 and passes.
		return Math.abs(Color.red(centre) - Color.red(colour)) + Math.abs(Color.green(centre) - Color.green(colour)) + Math.abs(Color.blue(centre) - Color.blue(colour)) < 30;
	}
}
