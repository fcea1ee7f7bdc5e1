package com.bravazo.sharedlibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Lists the share of the Samba server that .ci/servers.sh starts on 127.0.0.1:445.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SMBListingTest
{
	private final Context context = RuntimeEnvironment.getApplication();

	private static Map<String, Object> entry(JSONArray array, String name) throws Exception
	{
		for (int i = 0; i < array.length(); ++i)
		{
			if (name.equals(array.getJSONObject(i).getString("name")))
				return PhotoUtils.fromJSON(array.getJSONObject(i));
		}
		throw new AssertionError(name + " not listed in " + array);
	}

	@Test
	public void listsFoldersAndPhotosAndReadsFiles() throws Exception
	{
		SMBConnection connection = new SMBConnection("127.0.0.1", "photos", "gfoliotest", "gfoliotest");
		assertTrue(connection.connect());
		LoadSMBPhotos.makeActiveConnection(context, connection);
		assertEquals(connection, LoadSMBPhotos.activeConnection(context));

		JSONArray root = LoadSMBPhotos.loadJSON(context, null);
		assertEquals(2, root.length());
		Map<String, Object> album = entry(root, "album");
		assertEquals("folder", album.get("type"));
		assertTrue(album.toString(), PhotoUtils.isNetwork(album));
		Map<String, Object> photo = entry(root, "a.jpg");
		assertEquals("photo", photo.get("type"));
		assertEquals("image/jpeg", photo.get(PhotoUtils.getPROP_MIMETYPE()));

		// a folder is listed from its id, as the app keeps it as a starting location
		Map<String, Object> start = new HashMap<>();
		start.put("id", album.get("id"));
		LoadSMBPhotos.loadIntoAlbumMap(context, start);
		Map<String, Object> inner = entry(LoadSMBPhotos.loadJSON(context, start), "b.jpg");
		assertEquals("/album/b.jpg", inner.get(SMBFile.PROP_PATH));

		SMBFile file = SMBFile.fromMap(inner);
		assertArrayEquals(bytes(getClass().getResourceAsStream("/photos/tiny.jpg")),
				bytes(LoadSMBPhotos.inputStream(context, file.getServer(), file.getShare(), file.getPath())));
		assertEquals(663L, inner.get(PhotoUtils.getPROP_SIZE()));
	}

	@Test
	public void listsDiskSharesAndRefusesWrongPassword()
	{
		assertEquals(java.util.Collections.singletonList("photos"), LoadSMBPhotos.listShares(new SMBConnection("127.0.0.1", "", "gfoliotest", "gfoliotest")));
		assertFalse(new SMBConnection("127.0.0.1", "photos", "gfoliotest", "wrong").connect());
	}

	@Test
	public void disconnectMakesAnotherSavedShareActive()
	{
		SMBConnection first = new SMBConnection("127.0.0.1", "photos", "gfoliotest", "gfoliotest");
		SMBConnection second = new SMBConnection("127.0.0.1", "other", "", "");
		LoadSMBPhotos.makeActiveConnection(context, first);
		LoadSMBPhotos.makeActiveConnection(context, second);
		LoadSMBPhotos.disconnectActiveConnection(context);
		assertEquals(first, LoadSMBPhotos.activeConnection(context));
		LoadSMBPhotos.disconnectActiveConnection(context);
		assertEquals(null, LoadSMBPhotos.activeConnection(context));
	}

	private static byte[] bytes(InputStream in) throws Exception
	{
		try (InputStream input = in)
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = input.read(buffer)) != -1)
				out.write(buffer, 0, n);
			return out.toByteArray();
		}
	}
}
