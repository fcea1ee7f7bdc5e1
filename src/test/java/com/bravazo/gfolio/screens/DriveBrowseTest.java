package com.bravazo.gfolio.screens;

import static com.bravazo.gfolio.screens.Screens.click;
import static com.bravazo.gfolio.screens.Screens.idleUntil;
import static com.bravazo.gfolio.screens.Screens.position;
import static com.bravazo.gfolio.screens.Screens.scrollTo;
import static com.bravazo.gfolio.screens.Screens.shows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.DialogAction;
import com.bravazo.gfolio.AlbumSelector;
import com.bravazo.gfolio.GalleryActivity;
import com.bravazo.gfolio.InfoActivity;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.SelectAlbumActivity;
import com.bravazo.gfolio.SettingsSlideshowActivity;
import com.bravazo.gfolio.ThumbnailActivity;
import com.bravazo.gfolio.VideoActivity;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.operations.SnapAlbumOperations;
import com.bravazo.gfolio.storage.Account;
import com.bravazo.sharedlibrary.HttpUtils;
import com.bravazo.sharedlibrary.WizardActivity;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.ParentReference;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Browsing and viewing the Drive tab of a signed-in account, from the app's start, against the
 * Drive replacement (stubs/drive) on loopback: its fixed folders Holidays and Family, and folders
 * each test makes for itself.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class DriveBrowseTest
{
	private static final int RED = 0xd32f2f, GREEN = 0x388e3c, ORANGE = 0xf57c00, BLUE = 0x1976d3;
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void signIn() throws Exception
	{
		Bravazo.clearMemoryCaches();
		Screens.signIn(app);
	}

	/** A long press hides an album of the list; with hidden albums shown it is back, and can be shown again for good. */
	@Test
	public void albumListHidesAndShowsHidden() throws Exception
	{
		SelectAlbumActivity albums = albums();
		longPress(albums, "Family", R.string.menu_hide);
		assertTrue(idleUntil(() -> position(albums.getListView(), "Family") < 0 && position(albums.getListView(), "Holidays") >= 0));
		albums.handleOptionSelected(R.id.hide);
		assertTrue(idleUntil(() -> position(albums.getListView(), "Family") >= 0));
		longPress(albums, "Family", R.string.menu_unhide);
		albums.handleOptionSelected(R.id.hide);
		assertTrue(idleUntil(() -> position(albums.getListView(), "Family") >= 0 && shows(albums, ORANGE)));
	}

	/** A photo in the Drive's root, long-pressed in the album list, is saved to the device by itself. */
	@Test
	public void albumListSavesRootPhoto() throws Exception
	{
		String title = "root " + System.nanoTime() + ".jpg", id = upload("root", title, Files.readAllBytes(Paths.get("src/test/resources/photos/tiny.jpg")));
		try
		{
			SelectAlbumActivity albums = albums();
			assertTrue(idleUntil(() -> position(albums.getListView(), title) >= 0));
			assertTrue(scrollTo(albums.getListView(), position(albums.getListView(), title)).performLongClick());
			shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
			ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag(DialogAction.POSITIVE).performClick();
			assertTrue(idleUntil(() -> !shadowOf(app.getContentResolver()).getInsertStatements().isEmpty()));
			assertEquals(title, shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues().get(MediaStore.MediaColumns.DISPLAY_NAME));
		}
		finally
		{
			SnapAlbumOperations.delete(app, Account.restore(app), id);
		}
	}

	/** A long press on the album of the list, then the item of the menu it shows. */
	private static void longPress(SelectAlbumActivity albums, String title, int item) throws Exception
	{
		assertTrue(idleUntil(() -> position(albums.getListView(), title) >= 0));
		assertTrue(scrollTo(albums.getListView(), position(albums.getListView(), title)).performLongClick());
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(albums.getString(item), menu.getListView().getAdapter().getItem(0).toString());
		shadowOf(menu).clickOnItem(0);
	}

	/**
	 * The start wizard after sign-in: "The Photos folder" makes the Drive root's folder so titled
	 * the album list's start (the test makes that folder, with a folder of its own in it).
	 */
	@Test
	public void wizardPicksPhotosFolder() throws Exception
	{
		String photos = SnapAlbumOperations.create(app, Account.restore(app), "root", "Photos"), album = "Album " + System.nanoTime();
		try
		{
			SnapAlbumOperations.create(app, Account.restore(app), photos, album);
			SelectAlbumActivity albums = albums();
			WizardActivity wizard = open(WizardActivity.class);
			tap(wizard, com.bravazo.sharedlibrary.R.string.wizard_continue);
			assertTrue(idleUntil(() -> tap(wizard, com.bravazo.sharedlibrary.R.string.wizard_pick_photos)));
			assertTrue(idleUntil(() -> position(albums.getListView(), album) >= 0));
		}
		finally
		{
			SnapAlbumOperations.delete(app, Account.restore(app), photos);
		}
	}

	/**
	 * A photo of the grid, sorted by file name, opens at the screen's size (not the thumbnail's
	 * 220), paging shows the one before it, and the toolbar's Details show its EXIF (the date, and
	 * the size read from the file).
	 */
	@Test
	public void viewerShowsFullPhotoPagesAndDetails() throws Exception
	{
		ThumbnailActivity holidays = album(albums(), "Holidays");
		GridView grid = holidays.findViewById(R.id.grid);
		assertTrue(idleUntil(() -> grid.getCount() == 4));
		holidays.findViewById(R.id.sort_button).performClick(); // by file name: Beach, clip.mp4, green.jpg, red.jpg
		ShadowDialog.getLatestDialog().findViewById(R.id.sort_filename).performClick();
		assertTrue(idleUntil(() -> position(grid, "red.jpg") == 3));
		click(grid, 3);
		GalleryActivity gallery = open(GalleryActivity.class);
		assertTrue(idleUntil(() -> shows(gallery, RED)));
		ImageView photo = gallery.getGallery().getSelectedView().findViewById(gallery.getGallery().getSelectedItemPosition());
		assertEquals(480, photo.getDrawable().getIntrinsicWidth());
		gallery.findViewById(R.id.left).performClick();
		assertTrue(idleUntil(() -> shows(gallery, GREEN)));

		((Toolbar) gallery.findViewById(R.id.actionbar)).getMenu().performIdentifierAction(R.id.details, 0);
		assertTrue(idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null));
		InfoActivity info = open(InfoActivity.class);
		ArrayList<View> rows = new ArrayList<>();
		info.getWindow().getDecorView().findViewsWithText(rows, "2019", View.FIND_VIEWS_WITH_TEXT);
		info.getWindow().getDecorView().findViewsWithText(rows, "480 × 360", View.FIND_VIEWS_WITH_TEXT);
		assertEquals(2, rows.size());
	}

	/** In the list layout (the album list's layout button) typing in the album's search field filters its items by name. */
	@Test
	public void albumListLayoutFiltersByText() throws Exception
	{
		SelectAlbumActivity albums = albums();
		albums.findViewById(R.id.layout_button).performClick();
		ThumbnailActivity holidays = album(albums, "Holidays");
		GridView grid = holidays.findViewById(R.id.grid);
		assertTrue(idleUntil(() -> grid.getCount() == 4));
		holidays.handleOptionSelected(R.id.search);
		((EditText) holidays.findViewById(R.id.searchField)).setText("GRE");
		assertEquals(1, grid.getCount());
		assertEquals("green.jpg", ((SnapImage) grid.getItemAtPosition(0)).get("title"));
	}

	/** A search from the album list lists the items whose title has the text, from any folder (blue.jpg is in Holidays/Beach). */
	@Test
	public void searchListsMatches() throws Exception
	{
		SelectAlbumActivity albums = albums();
		albums.handleOptionSelected(R.id.search);
		EditText field = albums.findViewById(R.id.searchField);
		field.setText("BLUE");
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ThumbnailActivity found = open(ThumbnailActivity.class);
		GridView grid = found.findViewById(R.id.grid);
		assertTrue(idleUntil(() -> grid.getCount() == 1 && shows(found, BLUE)));
		assertEquals("blue.jpg", ((SnapImage) grid.getItemAtPosition(0)).get("title"));
	}

	/** A search for nothing (blank) is no search: nothing opens and the list stays. */
	@Test
	public void blankSearchOpensNothing() throws Exception
	{
		SelectAlbumActivity albums = albums();
		while (shadowOf(app).getNextStartedActivity() != null)
			;
		albums.handleOptionSelected(R.id.search);
		EditText field = albums.findViewById(R.id.searchField);
		field.setText("  ");
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(position(albums.getListView(), "Holidays") >= 0);
	}

	/**
	 * A Drive video plays in VideoActivity with the account's authorization; one for an external
	 * player (.avi, the test's own) goes to it through the local proxy, which adds the authorization
	 * to Drive's addresses only.
	 */
	@Test
	public void videoPlaysWithAuthorizationAndThroughProxy() throws Exception
	{
		byte[] clip = getClass().getResourceAsStream("/drive/mydrive/Holidays/clip.mp4").readAllBytes();
		String folder = "Video " + System.nanoTime(), id = SnapAlbumOperations.create(app, Account.restore(app), "root", folder);
		try
		{
			upload(id, "clip.avi", clip);
			SelectAlbumActivity albums = albums();
			play(album(albums, "Holidays"), "clip.mp4");
			VideoActivity video = open(VideoActivity.class);
			VideoView view = (VideoView) ((ViewGroup) ((ViewGroup) video.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
			assertTrue(idleUntil(() -> ReflectionHelpers.getField(view, "mHeaders") != null));
			assertArrayEquals(clip, fetch(ReflectionHelpers.getField(view, "mUri").toString(), ReflectionHelpers.getField(view, "mHeaders")));

			play(album(albums, folder), "clip.avi");
			Intent player = shadowOf(app).getNextStartedActivity();
			assertEquals("org.videolan.vlc", player.getPackage());
			assertArrayEquals(clip, fetch(player.getDataString(), Map.of()));
			String elsewhere = Uri.parse(player.getDataString()).buildUpon().clearQuery()
					.appendQueryParameter("url", HttpUtils.GOOGLE_ROOT + "oauth2/v1/userinfo").toString();
			assertThrows(IOException.class, () -> fetch(elsewhere, Map.of()));
		}
		finally
		{
			SnapAlbumOperations.delete(app, Account.restore(app), id);
		}
	}

	/**
	 * A Drive folder (the test's own, with a tune) chosen in the slideshow settings is the music of
	 * an album's slideshow, played from Drive with the account's authorization.
	 */
	@Test
	@Config(shadows = HeaderPlayer.class)
	public void slideshowPlaysDriveMusic() throws Exception
	{
		byte[] tune = { 'I', 'D', '3', 4, 0, 0, 0, 0, 0, 0 };
		String folder = "Music " + System.nanoTime(), id = SnapAlbumOperations.create(app, Account.restore(app), "root", folder);
		try
		{
			upload(id, "tune.mp3", tune);
			ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
			SettingsSlideshowActivity settings = Robolectric.buildActivity(SettingsSlideshowActivity.class).setup().get();
			settings.onPreferenceTreeClick(null, settings.findPreference("musicFolder"));
			Intent pick = shadowOf(app).peekNextStartedActivity();
			AlbumSelector selector = open(AlbumSelector.class);
			assertTrue(idleUntil(() -> position(selector.getListView(), folder) >= 0));
			click(selector.getListView(), position(selector.getListView(), folder));
			assertTrue(idleUntil(() -> id.equals(selector.m_newFolder)));
			selector.findViewById(R.id.selector_choose).performClick();
			shadowOf(settings).receiveResult(pick, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());

			ThumbnailActivity holidays = album(albums(), "Holidays");
			assertTrue(idleUntil(() -> ((GridView) holidays.findViewById(R.id.grid)).getCount() > 0));
			assertTrue(((Toolbar) holidays.findViewById(R.id.actionbar)).getMenu().performIdentifierAction(R.id.slideshow, 0));
			assertTrue(idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null));
			GalleryActivity slideshow = open(GalleryActivity.class);
			assertTrue(idleUntil(slideshow::isPlayingMusic));
			assertArrayEquals(tune, fetch(HeaderPlayer.uri.toString(), HeaderPlayer.headers));
		}
		finally
		{
			SnapAlbumOperations.delete(app, Account.restore(app), id);
		}
	}

	/** The framework's player as Robolectric shadows it; it keeps the address and headers it was given. */
	@Implements(MediaPlayer.class)
	public static class HeaderPlayer extends ShadowMediaPlayer
	{
		static Uri uri;
		static Map<String, String> headers;

		@Implementation
		@Override
		protected void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException
		{
			HeaderPlayer.uri = uri;
			HeaderPlayer.headers = headers;
			super.setDataSource(context, uri, headers);
		}
	}

	/** Taps the video in the album's grid, then the viewer's play button. */
	private void play(ThumbnailActivity album, String title) throws Exception
	{
		GridView grid = album.findViewById(R.id.grid);
		assertTrue(idleUntil(() -> position(grid, title) >= 0));
		click(grid, position(grid, title));
		GalleryActivity gallery = open(GalleryActivity.class);
		assertTrue(idleUntil(() -> gallery.getGallery().getSelectedView() != null));
		gallery.getGallery().getSelectedView().findViewById(R.id.button).performClick();
		assertTrue(idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null));
	}

	/** Puts a file of the test's own into the Drive folder; returns its id. */
	private String upload(String folder, String title, byte[] data) throws Exception
	{
		Drive.Files.Insert insert = Account.getDrive(app).files().insert(new File().setTitle(title).setParents(List.of(new ParentReference().setId(folder))), new ByteArrayContent(null, data));
		insert.getMediaHttpUploader().setDirectUploadEnabled(true);
		return insert.execute().getId();
	}

	/** GETs the address as a player does, with those headers. */
	private static byte[] fetch(String url, Map<String, String> headers) throws Exception
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		headers.forEach(connection::setRequestProperty);
		return connection.getInputStream().readAllBytes();
	}

	/** Opens the album of the list. */
	private ThumbnailActivity album(SelectAlbumActivity albums, String title) throws Exception
	{
		assertTrue(idleUntil(() -> position(albums.getListView(), title) >= 0));
		click(albums.getListView(), position(albums.getListView(), title));
		return open(ThumbnailActivity.class);
	}

	/** The signed-in start: the launcher's album list with the replacement's folders. */
	private SelectAlbumActivity albums() throws Exception
	{
		SelectAlbumActivity albums = Robolectric.buildActivity(SelectAlbumActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().visible().get();
		assertTrue(idleUntil(() -> position(albums.getListView(), "Holidays") >= 0));
		return albums;
	}

	/** Taps the button with that text; false when the screen shows none. */
	private static boolean tap(Activity activity, int text)
	{
		ArrayList<View> found = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
		found.forEach(View::performClick);
		return !found.isEmpty();
	}

	/** Opens the activity of the last one started for that class. */
	private <T extends Activity> T open(Class<T> c) throws Exception
	{
		Intent intent = null;
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
			if (i.getComponent() != null && c.getName().equals(i.getComponent().getClassName()))
				intent = i;
		assertTrue(c.getName(), intent != null);
		return Robolectric.buildActivity(c, intent).setup().visible().get();
	}
}
