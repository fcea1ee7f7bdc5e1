package com.bravazo.gfolio.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.bravazo.gfolio.GalleryActivity;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.SDKHelper;
import com.bravazo.gfolio.SelectAlbumActivity;
import com.bravazo.gfolio.ThumbnailActivity;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.storage.Account;
import com.bravazo.gfolio.storage.AccountFile;
import com.bravazo.sharedlibrary.LoadSMBPhotos;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.SMBConnection;
import com.bravazo.sharedlibrary.WizardActivity;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The network tab on the Samba server of .ci/servers.sh (127.0.0.1:445, share "photos"). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowseNetworkTest
{
	/** The colour of the share's album/green.jpg (src/test/resources/photos/green.jpg). */
	private static final int GREEN = 0x00ff00;
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	/** A new user taps the network tab, adds the share on the wizard's SMB page, then opens its album and a photo, each drawn. */
	@Test
	public void shareAddedFromTabThenAlbumThenPhoto() throws Throwable
	{
		shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
		SelectAlbumActivity select = start(LocalTabHelper.TYPE_LOCAL);
		tap(select.findViewById(R.id.local_tab_bar), app.getString(R.string.tab_network));
		select.findViewById(R.id.account_toolbar).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.action_addaccount).performClick();
		WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		ViewGroup page = wizard.findViewById(R.id.wizard_choices);
		String[] fields = { "127.0.0.1", "photos", "gfoliotest", "gfoliotest" };
		for (int i = 0; i < fields.length; i++)
			((EditText) page.getChildAt(i)).setText(fields[i]);
		page.getChildAt(fields.length).performClick();
		assertTrue(Screens.idleUntil(() -> titles(select.getListAdapter()).contains("album")));

		int album = titles(select.getListAdapter()).indexOf("album");
		select.getListView().performItemClick(new View(select), album, album);
		ThumbnailActivity thumbs = Robolectric.buildActivity(ThumbnailActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		GridView grid = thumbs.findViewById(R.id.grid);
		assertTrue(Screens.idleUntil(() -> titles(grid.getAdapter()).contains("green.jpg")));
		assertTrue(Screens.idleUntil(() -> Screens.shows(thumbs, GREEN)));
		int photo = titles(grid.getAdapter()).indexOf("green.jpg");
		grid.performItemClick(new View(thumbs), photo, photo);
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		assertTrue(Screens.idleUntil(() -> gallery.getGallery().getSelectedItem() != null));
		assertEquals("green.jpg", ((SnapImage) gallery.getGallery().getSelectedItem()).get("title"));
		assertTrue(Screens.idleUntil(() -> Screens.shows(gallery, GREEN)));
	}

	/** Switching shares in the account sheet lists the new share's own (cached) list; after a refresh (tap on the tab) the next plain load lists what the refresh found. */
	@Test
	public void switchedShareRefreshedThenListedAgain() throws Throwable
	{
		// the same share saved a second time under the server's name, its list cached when the share held a folder now gone
		SMBConnection second = new SMBConnection("localhost", "photos", "gfoliotest", "gfoliotest");
		LoadSMBPhotos.makeActiveConnection(app, second);
		try (OutputStream out = new GZIPOutputStream(app.openFileOutput(LocalTabHelper.albumFileVariable(app, LocalTabHelper.TYPE_NETWORK), Context.MODE_PRIVATE)))
		{
			out.write("[{\"local_type\":2,\"id\":\"gone\",\"type\":\"folder\",\"title\":\"gone\"}]".getBytes("UTF-8"));
		}
		LoadSMBPhotos.makeActiveConnection(app, new SMBConnection("127.0.0.1", "photos", "gfoliotest", "gfoliotest"));
		SelectAlbumActivity select = start(LocalTabHelper.TYPE_NETWORK);
		assertTrue(Screens.idleUntil(() -> titles(select.getListAdapter()).contains("album")));

		assertEquals(Arrays.asList("gone"), listed(select, () -> pickShare(select, second)));
		assertTrue(listed(select, () -> tap(select.findViewById(R.id.local_tab_bar), app.getString(R.string.tab_network))).contains("album"));
		assertTrue(listed(select, () -> pickShare(select, second)).contains("album"));
	}

	/** Starts the app, in a new process, on the tab. */
	private SelectAlbumActivity start(int tab) throws Throwable
	{
		Bravazo.clearMemoryCaches();
		prefs.edit().putInt("local_tab", tab).commit();
		AccountFile.write(prefs, SDKHelper.openFileOutput(app, AccountFile.FILENAME, Context.MODE_PRIVATE), Collections.singletonList(new Account()));
		SelectAlbumActivity select = Robolectric.buildActivity(SelectAlbumActivity.class).setup().get();
		while (shadowOf(app).getNextStartedActivity() != null)
			;
		return select;
	}

	/** Picks the share in the account sheet's share list. */
	private static void pickShare(SelectAlbumActivity select, SMBConnection share)
	{
		select.findViewById(R.id.account_toolbar).performClick();
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.accounts), share.toDisplayName());
	}

	/** Taps the shown view with the text (or the row holding it). */
	private static void tap(View root, String text)
	{
		ArrayList<View> found = new ArrayList<>();
		root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		View view = found.get(0);
		assertTrue(text, view.isShown());
		while (!view.hasOnClickListeners())
			view = (View) view.getParent();
		view.performClick();
	}

	/** The titles of the album list that the action loads. */
	private static List<String> listed(SelectAlbumActivity select, Runnable action) throws InterruptedException
	{
		ListAdapter before = select.getListAdapter();
		action.run();
		assertTrue(Screens.idleUntil(() -> select.getListAdapter() != before));
		return titles(select.getListAdapter());
	}

	private static List<String> titles(ListAdapter adapter)
	{
		List<String> titles = new ArrayList<>();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			titles.add((String) ((SnapImage) adapter.getItem(i)).get("title"));
		return titles;
	}
}
