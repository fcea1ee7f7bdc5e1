/*
 * Sets up ShareMediaProvider through Robolectric, grants a five-byte in-memory picture with
 * ShareMediaProvider.grant, then reads it back through the provider's openFile. The grant gets a
 * MIME type, a length matching the array and a lambda that opens a fresh stream over the bytes. A
 * URI whose token segment the provider never handed out must be refused with
 * FileNotFoundException.
 */
package com.bravazo.gfolio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * A granted URI opens to the media's bytes; a URI the provider never granted is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareMediaProviderTest
{
	@Test
	public void grantedUriOpensAndUngrantedIsRefused() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		// The provider is registered under its authority before the grant so that the granted URI
		// can be opened on it.
		ShareMediaProvider provider = Robolectric.setupContentProvider(ShareMediaProvider.class, ShareMediaProvider.AUTHORITY);
		final byte[] media = { 1, 2, 3, 4, 5 };
		ShareMediaProvider.Grant grant = ShareMediaProvider.grant(context, "IMG_1.jpg", "image/jpeg", media.length,
			c -> new ByteArrayInputStream(media));

		// The MIME type given at grant time comes back from getType.
		assertEquals("image/jpeg", provider.getType(grant.uri));
		ParcelFileDescriptor pfd = provider.openFile(grant.uri, "r");
		// The stream closes the descriptor (pfd.close() needs java.io opened to Robolectric).
		try (InputStream in = new FileInputStream(pfd.getFileDescriptor()))
		{
			// All five bytes must come back in order from the descriptor.
			assertArrayEquals(media, in.readAllBytes());
		}

		// The authority and file name look like a granted URI's, and only the token segment is one
		// grant never returned.
		Uri ungranted = Uri.parse("content://" + ShareMediaProvider.AUTHORITY + "/not-a-token/IMG_1.jpg");
		assertThrows(FileNotFoundException.class, () -> provider.openFile(ungranted, "r"));
	}
}
