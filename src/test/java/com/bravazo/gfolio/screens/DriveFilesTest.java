package com.bravazo.gfolio.screens;

import static com.bravazo.gfolio.screens.Screens.DRIVE;
import static com.bravazo.gfolio.screens.Screens.album;
import static com.bravazo.gfolio.screens.Screens.position;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.ActionBarContextView;
import androidx.appcompat.widget.ActionMenuView;

import com.afollestad.materialdialogs.DialogAction;
import com.bravazo.gfolio.AlbumSelector;
import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.CreateAlbumActivity;
import com.bravazo.gfolio.MoveActivity;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.ThumbnailActivity;
import com.bravazo.gfolio.WallpaperManager;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.operations.SnapAlbumOperations;
import com.bravazo.gfolio.operations.SnapImageOperations;
import com.bravazo.gfolio.storage.Account;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWallpaperManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

/**
 * The Drive photo and folder jobs, run from the screens that offer them on a signed-in account,
 * against the Drive replacement (.ci/servers.sh); each reads the result on the replacement's folder.
 * Tests that change the Drive work in a folder of their own, which they remove at the end.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DriveFilesTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private Account account;
	private String ownFolder;

	@Before
	public void signIn() throws Exception
	{
		Screens.signIn(app);
		account = Account.restore(app);
	}

	@After
	public void removeOwnFolder()
	{
		try
		{
			if (ownFolder != null)
				SnapAlbumOperations.delete(app, account, ownFolder);
		}
		catch (UserException gone)
		{
		}
	}

	/** New folder from the album list (at the root), then from that folder's grid (inside it). */
	@Test
	public void createFolderAtRootAndInAlbum() throws Exception
	{
		String title = "create-" + System.nanoTime();
		Intent intent = new Intent(app, CreateAlbumActivity.class).putExtra("account", account).putExtra("basePath", "root").putExtra("baseTitle", "/");
		ownFolder = create(intent, title);
		assertTrue(Files.isDirectory(DRIVE.resolve("mydrive/" + title)));

		ThumbnailActivity grid = open(album(ownFolder, title), 0);
		sheet(grid, R.id.action_new_folder);
		IntentForResult started = shadowOf(grid).getNextStartedActivityForResult();
		create(started.intent, "inner");
		assertTrue(Files.isDirectory(DRIVE.resolve("mydrive/" + title + "/inner")));
		shadowOf(grid).receiveResult(started.intent, Constants.RESULT_CREATED, null);
		assertTrue(Screens.idleUntil(() -> ((GridView) grid.findViewById(R.id.grid)).getCount() == 1));
	}

	/** An empty name creates nothing: the screen stays, with no progress shown. */
	@Test
	public void emptyFolderNameIsRefused()
	{
		Intent intent = new Intent(app, CreateAlbumActivity.class).putExtra("account", account).putExtra("basePath", "root").putExtra("baseTitle", "/");
		CreateAlbumActivity create = Robolectric.buildActivity(CreateAlbumActivity.class, intent).setup().get();
		Dialog before = ShadowDialog.getLatestDialog();
		((TextView) create.findViewById(R.id.create_title)).setText("  ");
		create.findViewById(R.id.create).performClick();
		assertFalse(create.isFinishing());
		assertSame(before, ShadowDialog.getLatestDialog());
	}

	/** The selection's "Save" and the album's "Export" put the photo's bytes into MediaStore's DCIM/<album>. */
	@Test
	public void savesSelectedPhotosAndAlbum() throws Exception
	{
		ByteArrayOutputStream selected = new ByteArrayOutputStream(), exported = new ByteArrayOutputStream();
		shadowOf(app.getContentResolver()).registerOutputStream(Uri.parse(Media.EXTERNAL_CONTENT_URI + "/1"), selected);
		shadowOf(app.getContentResolver()).registerOutputStream(Uri.parse(Media.EXTERNAL_CONTENT_URI + "/2"), exported);
		ThumbnailActivity grid = open(album(id("mydrive/Family"), "Family"), 1);
		select(grid, "orange.jpg", R.id.exportMultiple);
		finished();
		sheet(grid, R.id.action_export);
		confirm();
		finished();
		byte[] orange = Files.readAllBytes(DRIVE.resolve("mydrive/Family/orange.jpg"));
		assertArrayEquals(orange, selected.toByteArray());
		assertArrayEquals(orange, exported.toByteArray());
		for (ShadowContentResolver.InsertStatement insert : shadowOf(app.getContentResolver()).getInsertStatements())
		{
			assertEquals("DCIM/Family", insert.getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
			assertEquals("orange.jpg", insert.getContentValues().getAsString(Media.DISPLAY_NAME));
			assertEquals(insert.getContentValues().getAsLong(Media.DATE_ADDED) * 1000, insert.getContentValues().getAsLong(Media.DATE_TAKEN), 1000); // ms, added in s
		}
	}

	/** The selection's "Send" offers content URIs that stream the photo's bytes from the Drive. */
	@Test
	public void sharesSelectedPhotos() throws Exception
	{
		ThumbnailActivity grid = open(album(id("mydrive/Family"), "Family"), 1);
		select(grid, "orange.jpg", R.id.shareMultiple);
		finished();
		Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		Uri shared = send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
		try (InputStream in = app.getContentResolver().openInputStream(shared))
		{
			assertArrayEquals(Files.readAllBytes(DRIVE.resolve("mydrive/Family/orange.jpg")), in.readAllBytes());
		}
	}

	/**
	 * "Set as wallpaper" sets the photo fetched from the Drive. No screen shows the grid's per-item
	 * menu that offers it (m_position is never set), so this calls it as onSetWallpaperPermission does.
	 */
	@Test
	public void setsWallpaper() throws Exception
	{
		SnapAlbum family = album(id("mydrive/Family"), "Family");
		ThumbnailActivity grid = open(family, 1);
		SnapImage orange = (SnapImage) ((GridView) grid.findViewById(R.id.grid)).getAdapter().getItem(0);
		grid.setProgress(WallpaperManager.setWallpaper(grid, grid.getBravazo(), family, orange));
		ShadowWallpaperManager wallpaper = shadowOf(android.app.WallpaperManager.getInstance(app));
		assertTrue(Screens.idleUntil(() -> wallpaper.getBitmap(android.app.WallpaperManager.FLAG_SYSTEM) != null));
		Bitmap set = wallpaper.getBitmap(android.app.WallpaperManager.FLAG_SYSTEM);
		int centre = set.getPixel(set.getWidth() / 2, set.getHeight() / 2);
		assertTrue(Math.abs(Color.red(centre) - 0xf5) + Math.abs(Color.green(centre) - 0x7c) + Color.blue(centre) < 24); // orange.jpg
	}

	/** Deleting the selected photo, then the folder: gone from the Drive, from the grid, and the grid closes. */
	@Test
	public void deletesPhotosAndFolder() throws Exception
	{
		SnapAlbum folder = ownFolder();
		ThumbnailActivity grid = open(folder, 1);
		select(grid, "orange.jpg", R.id.deleteMultiple);
		confirm();
		GridView view = grid.findViewById(R.id.grid);
		assertTrue(Screens.idleUntil(() -> view.getAdapter().getCount() == 0));
		assertFalse(Files.exists(DRIVE.resolve("mydrive/" + folder.get("title") + "/orange.jpg")));

		sheet(grid, R.id.action_delete);
		confirm();
		assertTrue(Screens.idleUntil(grid::isFinishing));
		assertEquals(Constants.RESULT_REFRESH, shadowOf(grid).getResultCode());
		assertFalse(Files.exists(DRIVE.resolve("mydrive/" + folder.get("title"))));
	}

	/** Copy into a folder picked in the folder selector, then move into the remembered one: copy, then delete. */
	@Test
	public void copiesAndMovesPhotos() throws Exception
	{
		SnapAlbum folder = ownFolder();
		Path dir = DRIVE.resolve("mydrive/" + folder.get("title"));
		String to = SnapAlbumOperations.create(app, account, ownFolder, "to");
		ThumbnailActivity grid = open(folder, 2);
		select(grid, "orange.jpg", R.id.copyMultiple);
		MoveActivity copy = Robolectric.buildActivity(MoveActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		copy.findViewById(R.id.galleries).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		Intent pick = shadowOf(copy).getNextStartedActivityForResult().intent;
		AlbumSelector selector = Robolectric.buildActivity(AlbumSelector.class, pick).setup().get();
		assertTrue(Screens.idleUntil(() -> "root".equals(selector.m_newFolder)));
		tap(selector.getListView(), (String) folder.get("title"));
		assertTrue(Screens.idleUntil(() -> ownFolder.equals(selector.m_newFolder)));
		tap(selector.getListView(), "to");
		assertTrue(Screens.idleUntil(() -> to.equals(selector.m_newFolder)));
		selector.findViewById(R.id.selector_choose).performClick();
		shadowOf(copy).receiveResult(pick, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
		copy.findViewById(R.id.move).performClick();
		assertTrue(Screens.idleUntil(copy::isFinishing));
		assertTrue(Files.exists(dir.resolve("orange.jpg")));
		assertTrue(Files.exists(dir.resolve("to/orange.jpg")));

		select(grid, "orange.jpg", R.id.moveMultiple);
		IntentForResult started = shadowOf(grid).getNextStartedActivityForResult();
		MoveActivity move = Robolectric.buildActivity(MoveActivity.class, started.intent).setup().get();
		move.findViewById(R.id.move).performClick();
		assertTrue(Screens.idleUntil(move::isFinishing));
		assertFalse(Files.exists(dir.resolve("orange.jpg")));
		assertTrue(Files.exists(dir.resolve("to/orange (2).jpg")));
		shadowOf(grid).receiveResult(started.intent, shadowOf(move).getResultCode(), null);
		assertTrue(Screens.idleUntil(() -> ((GridView) grid.findViewById(R.id.grid)).getCount() == 1)); // only "to" is left
	}

	/** "Rename" in the grid's sheet renames the folder on the Drive and in the title. */
	@Test
	public void renamesFolder() throws Exception
	{
		SnapAlbum folder = ownFolder();
		ThumbnailActivity grid = open(folder, 1);
		sheet(grid, R.id.action_rename);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		Path before = DRIVE.resolve("mydrive/" + folder.get("title"));
		String title = folder.get("title") + "-renamed";
		((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setText(title);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Screens.idleUntil(() -> title.equals(grid.getTitle().toString())));
		assertTrue(Files.isDirectory(DRIVE.resolve("mydrive/" + title)));
		assertFalse(Files.exists(before));
	}

	/** A folder of the test's own at the root, with a copy of Family/orange.jpg, through the app's Drive calls. */
	private SnapAlbum ownFolder() throws Exception
	{
		String title = "files-" + System.nanoTime();
		ownFolder = SnapAlbumOperations.create(app, account, "root", title);
		SnapImage orange = new SnapImage();
		orange.put("description", "orange.jpg");
		SnapImageOperations.copy(app, account, ownFolder, id("mydrive/Family/orange.jpg"), orange);
		return album(ownFolder, title);
	}

	/** Types the name into the new-folder screen of that intent and creates it; returns the new id. */
	private String create(Intent intent, String title) throws Exception
	{
		CreateAlbumActivity create = Robolectric.buildActivity(CreateAlbumActivity.class, intent).setup().get();
		((TextView) create.findViewById(R.id.create_title)).setText(title);
		create.findViewById(R.id.create).performClick();
		assertTrue(Screens.idleUntil(create::isFinishing));
		assertEquals(Constants.RESULT_CREATED, shadowOf(create).getResultCode());
		return shadowOf(create).getResultIntent().getStringExtra("id");
	}

	/** An album's grid as the album list opens it, once it shows that many items. */
	private ThumbnailActivity open(SnapAlbum album, int items) throws Exception
	{
		Intent intent = new Intent(app, ThumbnailActivity.class).putExtra("account", account).putExtra("album", album);
		ThumbnailActivity grid = Robolectric.buildActivity(ThumbnailActivity.class, intent).setup().visible().get();
		GridView view = grid.findViewById(R.id.grid);
		assertTrue(Screens.idleUntil(() -> view.getAdapter() != null && view.getAdapter().getCount() == items));
		return grid;
	}

	/** A long press on the item starts the selection with it; then the action of the selection's bar. */
	private static void select(ThumbnailActivity grid, String title, int action)
	{
		GridView view = grid.findViewById(R.id.grid);
		view.getChildAt(position(view, title) - view.getFirstVisiblePosition()).performLongClick();
		selectionBar(grid.getWindow().getDecorView()).getMenu().performIdentifierAction(action, 0);
	}

	private static ActionMenuView selectionBar(View view)
	{
		if (view instanceof ActionMenuView && view.getParent() instanceof ActionBarContextView)
			return (ActionMenuView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			ActionMenuView bar = selectionBar(((ViewGroup) view).getChildAt(i));
			if (bar != null)
				return bar;
		}
		return null;
	}

	private static void tap(ListView list, String title)
	{
		int position = position(list, title);
		list.performItemClick(null, position, position);
	}

	/** Yes on the question shown. */
	private static void confirm()
	{
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag(DialogAction.POSITIVE).performClick();
	}

	/** Waits until the progress shown is closed (the task has ended). */
	private static void finished() throws Exception
	{
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(Screens.idleUntil(() -> !progress.isShowing()));
	}

	/** A row of the grid's overflow sheet. */
	private static void sheet(ThumbnailActivity grid, int row)
	{
		shadowOf(grid).clickMenuItem(R.id.overflow);
		ShadowDialog.getLatestDialog().findViewById(row).performClick();
	}

	/** The replacement's id of a path under its folder. */
	private static String id(String path)
	{
		return Base64.getUrlEncoder().withoutPadding().encodeToString(path.getBytes(StandardCharsets.UTF_8));
	}
}
