package com.bravazo.gfolio.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.bravazo.gfolio.AccountsActivity;
import com.bravazo.gfolio.AltLoginActivity;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.SelectAlbumActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SignInScreensTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	/** Started as SelectAlbumActivity starts it, the sign-in opens Google's consent page with the app's redirect. */
	@Test
	public void altLoginOpensConsentPage()
	{
		Robolectric.buildActivity(AltLoginActivity.class, new Intent(app, AltLoginActivity.class).putExtra("add", true)).setup();
		Uri page = shadowOf(app).getNextStartedActivity().getData();
		assertEquals("accounts.google.com", page.getHost());
		assertEquals("code", page.getQueryParameter("response_type"));
		assertEquals("com.bravazo.gfolio:/oauth/gfolio", page.getQueryParameter("redirect_uri"));
	}

	/** A redirect without a code (the user declined) ends the sign-in. */
	@Test
	public void declinedRedirectCancels()
	{
		Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse("com.bravazo.gfolio:/oauth/gfolio?error=access_denied"));
		AltLoginActivity login = Robolectric.buildActivity(AltLoginActivity.class, redirect).setup().get();
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** The accounts list checks the current one; choosing another makes it current and reopens the album list. */
	@Test
	public void accountsSwitchUser()
	{
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("userAccounts", "ann@x.example<&&>bob@x.example").putString("currentUser", "ann@x.example").commit();
		ActivityController<AccountsActivity> controller = Robolectric.buildActivity(AccountsActivity.class, new Intent(app, AccountsActivity.class)).setup();
		ListView list = controller.get().findViewById(R.id.list);
		assertEquals(3, list.getCount());
		assertEquals(1, list.getCheckedItemPosition());
		list.performItemClick(null, 2, 2);
		assertEquals("bob@x.example", PreferenceManager.getDefaultSharedPreferences(app).getString("currentUser", null));
		Intent next = shadowOf(app).getNextStartedActivity();
		while (next != null && !SelectAlbumActivity.class.getName().equals(next.getComponent().getClassName()))
			next = shadowOf(app).getNextStartedActivity();
		assertEquals(SelectAlbumActivity.class.getName(), next.getComponent().getClassName());
	}
}
