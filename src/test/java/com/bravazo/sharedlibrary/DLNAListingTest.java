/*
 * Integration tests for DLNA discovery and browsing against a MiniDLNA server on loopback. The
 * server is described from its root description URL, then browsed from the root container down
 * into a folder, its photo and an album. It is also found by a search over loopback and made to
 * fail with an unknown container id. Browse results come back as JSON arrays of entries, which
 * entry() searches by one property.
 */
package com.bravazo.sharedlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.util.List;

/**
 * Finds and browses the MiniDLNA server that .ci/servers.sh starts on loopback (port 8200).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DLNAListingTest
{
	/**
	 * Root description URL of the loopback server; describe() turns it into the DLNAConnection
	 * that the browse calls take.
	 */
	private static final String DESCRIPTION = "http://127.0.0.1:8200/rootDesc.xml";
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Returns the first element whose property key equals value. optString keeps a missing key
	 * from throwing, and a miss fails the test with the whole array in the message.
	 */
	private static JSONObject entry(JSONArray array, String key, String value) throws Exception
	{
		for (int i = 0; i < array.length(); ++i)
		{
			if (value.equals(array.getJSONObject(i).optString(key)))
				return array.getJSONObject(i);
		}
		throw new AssertionError(value + " not in " + array);
	}

	@Test
	public void browsesFoldersPhotosAndThumbnails() throws Exception
	{
		DLNAConnection server = DLNADiscoverConnections.describe(DESCRIPTION);
		assertEquals("gfolio test", server.getTitle());
		assertEquals("http://127.0.0.1:8200/ctl/ContentDir", server.getControlUrl());

		// The root container is "0". The picked entry's id goes through DLNAItem.stripId before
		// being browsed, while the album further down is browsed by its DLNA id property directly.
		JSONObject browseFolders = entry(DLNALoadMedia.loadJSON(context, server, "0", "root"), DLNAItem.PROP_DLNA_ID, "64");
		assertEquals("folder", browseFolders.getString("type"));
		JSONArray media = DLNALoadMedia.loadJSON(context, server, DLNAItem.stripId(browseFolders.getString("id")), "Browse Folders");
		JSONObject album = entry(media, "title", "album");
		assertEquals("folder", album.getString("type"));
		JSONObject photo = entry(media, "name", "a.jpg");
		assertEquals("photo", photo.getString("type"));
		assertEquals(PhotoUtils.TYPE_DLNA, photo.getInt(PhotoUtils.getPROP_LOCAL_TYPE()));
		// 663 bytes and 16 pixels wide are what the server reports for a.jpg; the URL and
		// thumbnail URL also come from its answer.
		assertEquals(663L, photo.getLong(PhotoUtils.getPROP_SIZE()));
		assertEquals(16, photo.getInt(PhotoUtils.getPROP_WIDTH()));
		assertTrue(photo.getString(PhotoUtils.getPROP_URL()).startsWith("http://127.0.0.1:8200/"));
		assertTrue(photo.has(PhotoUtils.getPROP_THUMBNAIL_URL()));

		JSONObject inner = entry(DLNALoadMedia.loadJSON(context, server, album.getString(DLNAItem.PROP_DLNA_ID), "album"), "name", "b.jpg");
		DLNAItem item = DLNAItem.fromMap(PhotoUtils.fromJSON(inner));
		// For this photo item, transcodedVideoUrl gives back the item's own URL unchanged.
		assertEquals(inner.getString(PhotoUtils.getPROP_URL()), DLNALoadMedia.transcodedVideoUrl(context, item));

		// MiniDLNA's views by kind are "other" albums, its disk folders are not
		long type = server.getType();
		// isOtherAlbum takes the server type as well as the id, so the type is read once from the
		// connection.
		assertTrue(DLNAItem.isOtherAlbum(type, "dlna.3$B"));
		assertFalse(DLNAItem.isOtherAlbum(type, album.getString("id")));
	}

	@Test
	public void discoversServerOverLoopbackMulticast() throws Exception
	{
		// Passes only if discovery yields a connection equal to the one described directly, so it
		// relies on DLNAConnection equality.
		List<DLNAConnection> found = DLNADiscoverConnections.discover(InetAddress.getByName("127.0.0.1"), 2000);
		assertTrue(found.contains(DLNADiscoverConnections.describe(DESCRIPTION)));
	}

	@Test
	public void readsLocationOfSearchAnswersOnly()
	{
		// A search reply with status line HTTP/1.1 200 OK yields its location, even though the
		// header name is lower case.
		assertEquals("http://127.0.0.1:8200/rootDesc.xml", DLNADiscoverConnections.parseLocation(
				"HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=130\r\nlocation: http://127.0.0.1:8200/rootDesc.xml\r\nST: upnp:rootdevice\r\n\r\n"));
		// A NOTIFY announcement yields null, although it carries a LOCATION header.
		assertNull(DLNADiscoverConnections.parseLocation("NOTIFY * HTTP/1.1\r\nLOCATION: http://127.0.0.1:8200/rootDesc.xml\r\n\r\n"));
	}

	@Test
	public void browseErrorNamesTheStatus()
	{
		try
		{
			DLNALoadMedia.loadJSON(context, DLNADiscoverConnections.describe(DESCRIPTION), "nosuch", "nosuch");
			// Reached only if loadJSON returns. It is thrown as an AssertionError, an Error, so
			// the RuntimeException catch below does not swallow it.
			throw new AssertionError("no error");
		}
		catch (RuntimeException e)
		{
			// The refusal surfaces as an unchecked exception whose message must begin with the
			// expected prefix ending in 500; the message doubles as the assertion text so a
			// mismatch shows it.
			assertTrue(e.getMessage(), e.getMessage().startsWith("dlna_null_connect500"));
		}
	}
}
