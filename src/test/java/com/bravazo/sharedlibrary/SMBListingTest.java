package com.bravazo.sharedlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The shares of the Samba server that .ci/servers.sh starts on 127.0.0.1:445 (browsed in
 * screens/BrowseNetworkTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SMBListingTest
{
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void listsDiskSharesAndRefusesWrongPassword()
	{
		// The connection for listing has an empty share name, and the expected list holds exactly
		// one name, so no share other than photos may come back.
		assertEquals(java.util.Collections.singletonList("photos"), LoadSMBPhotos.listShares(new SMBConnection("127.0.0.1", "", "gfoliotest", "gfoliotest")));
		assertFalse(new SMBConnection("127.0.0.1", "photos", "gfoliotest", "wrong").connect());
	}

	@Test
	public void disconnectMakesAnotherSavedShareActive()
	{
		SMBConnection first = new SMBConnection("127.0.0.1", "photos", "gfoliotest", "gfoliotest");
		// second is only saved and made active here, never connected.
		SMBConnection second = new SMBConnection("127.0.0.1", "other", "", "");
		LoadSMBPhotos.makeActiveConnection(context, first);
		LoadSMBPhotos.makeActiveConnection(context, second);
		LoadSMBPhotos.disconnectActiveConnection(context);
		// Equality holds if SMBConnection.equals matches them or the very same instance comes
		// back.
		assertEquals(first, LoadSMBPhotos.activeConnection(context));
		LoadSMBPhotos.disconnectActiveConnection(context);
		assertEquals(null, LoadSMBPhotos.activeConnection(context));
	}
}
