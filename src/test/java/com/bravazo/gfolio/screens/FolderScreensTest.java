/*
 * Robolectric tests for four screens: the folder selector, the slideshow album chooser, search and
 * the contact list. They work against the app's default shared preferences. Each test builds its
 * activity through Robolectric and, where loading is involved, waits with Screens.idleUntil for
 * the result to reach the main looper. It then taps views and checks the stored preferences, the
 * activity's result, or the next intent the application started.
 */
package com.bravazo.gfolio.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.bravazo.gfolio.AlbumSelector;
import com.bravazo.gfolio.ContactListActivity;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.SDKHelper;
import com.bravazo.gfolio.SearchActivity;
import com.bravazo.gfolio.SlideshowAlbumsActivity;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.storage.Account;
import com.bravazo.sharedlibrary.LocalTabHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FolderScreensTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	/** As starting-folder picker (local tab) the folder shown becomes the tab's starting folder and is returned. */
	@Test
	public void selectorSetsStartingFolder() throws Exception
	{
		// Written with commit so the local tab type is already stored when the activity reads it
		// during setup.
		prefs.edit().putInt("local_tab", LocalTabHelper.TYPE_LOCAL).commit();
		Intent intent = new Intent(app, AlbumSelector.class).putExtra("action", AlbumSelector.ACTION_SET_STARTING_FOLDER);
		AlbumSelector selector = Robolectric.buildActivity(AlbumSelector.class, intent).setup().get();
		// The choose button is only tapped once the selector holds a folder; idleUntil pumps the
		// main looper up to 2000 rounds with a 10 ms sleep each.
		assertTrue(Screens.idleUntil(() -> selector.m_newFolder != null));
		selector.findViewById(R.id.selector_choose).performClick();
		// The tap must have stored the shown folder as the local tab's starting location, and the
		// result below must carry the same id.
		assertEquals("root", LocalTabHelper.getLocalStartingLocation(app, LocalTabHelper.TYPE_LOCAL, null));
		assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
		assertEquals("root", shadowOf(selector).getResultIntent().getStringExtra("id"));
	}

	/** Select all shows every album in slideshows (mode 0); deselect all switches to the (empty) choice. */
	@Test
	public void slideshowAlbumsSelection() throws Exception
	{
		prefs.edit().putInt("local_tab", LocalTabHelper.TYPE_LOCAL).commit();
		SlideshowAlbumsActivity screen = Robolectric.buildActivity(SlideshowAlbumsActivity.class).setup().get();
		ListView list = screen.findViewById(R.id.list);
		assertTrue(Screens.idleUntil(() -> list.getAdapter() != null));
		// Both assertions read the preference under the key this call returns for the local tab.
		String mode = LocalTabHelper.selectAlbumVariable(app, LocalTabHelper.TYPE_LOCAL);
		screen.findViewById(R.id.deselectall).performClick();
		// The default passed to getInt is the opposite of the expected value, 0 against 1, so a
		// missing key fails instead of passing by default.
		assertEquals(1, prefs.getInt(mode, 0));
		screen.findViewById(R.id.selectAll).performClick();
		// Same trick in reverse: default 1, expected 0 after select all.
		assertEquals(0, prefs.getInt(mode, 1));
	}

	/** A search opens the search album in ThumbnailActivity. */
	@Test
	public void searchOpensSearchAlbum()
	{
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, new Intent(app, SearchActivity.class).putExtra("account", new Account())).setup().get();
		((TextView) search.findViewById(R.id.searchField)).setText("red car");
		search.findViewById(R.id.searchButton).performClick();
		// The search tap starts an activity; its serialized "album" extra carries the search
		// album.
		SnapAlbum album = (SnapAlbum) shadowOf(app).getNextStartedActivity().getSerializableExtra("album");
		// The id is "SEARCH" followed by the query with its space percent-encoded, so "red car"
		// becomes "SEARCHred%20car".
		assertEquals("SEARCHred%20car", album.get("id"));
	}

	/** The contacts of a signed-in account (here from their cache file) are listed. */
	@Test
	public void contactsListed() throws Exception
	{
		// Signing in first stores an account, so Account.restore below returns one to pass to the
		// screen.
		Screens.signIn(app);
		// The contact cache is gzip-compressed JSON; closing the stream in try-with-resources
		// writes the gzip trailer before the activity reads the file.
		try (OutputStream out = new GZIPOutputStream(SDKHelper.openFileOutput(app, "CONTACTLIST", Context.MODE_PRIVATE)))
		{
			out.write("[{\"user_id\":\"u1\",\"name\":\"Ann\"}]".getBytes("UTF-8"));
		}
		ContactListActivity contacts = Robolectric.buildActivity(ContactListActivity.class, new Intent(app, ContactListActivity.class).putExtra("account", Account.restore(app))).setup().get();
		assertTrue(Screens.idleUntil(() -> contacts.getListAdapter() != null));
		// The contact's "name" field is expected to show as the first item's "title".
		assertEquals("Ann", ((SnapAlbum) contacts.getListAdapter().getItem(0)).get("title"));
	}
}
