package com.bravazo.gfolio.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.gfolio.AccountsActivity;
import com.bravazo.gfolio.AltLoginActivity;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.SelectAlbumActivity;
import com.bravazo.gfolio.storage.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SignInScreensTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Adding an account as AccountsActivity starts it: the browser gets the consent page (the Drive
	 * replacement's), its approval comes back through the manifest's redirect filter into the same
	 * sign-in screen, the code is exchanged, the account stored and the user is userinfo's email.
	 */
	@Test
	public void addAccountSignsIn() throws Exception
	{
		ActivityController<AltLoginActivity> login = Robolectric.buildActivity(AltLoginActivity.class, new Intent(app, AltLoginActivity.class).putExtra("add", true)).setup();
		Uri page = shadowOf(app).getNextStartedActivity().getData();
		assertEquals("http://127.0.0.1:8300/o/oauth2/auth", page.buildUpon().clearQuery().toString());
		Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(Screens.approve(page.toString()))).addCategory(Intent.CATEGORY_BROWSABLE);
		assertEquals(AltLoginActivity.class.getName(), app.getPackageManager().resolveActivity(redirect, 0).activityInfo.name);
		login.newIntent(redirect);
		assertTrue(Screens.idleUntil(() -> login.get().isFinishing()));
		assertEquals("gfoliotest@example.com", PreferenceManager.getDefaultSharedPreferences(app).getString("currentUser", null));
		assertNotNull(Account.restore(app).getRefreshToken());
	}

	/** A code the sign-in service never issued ends in the app's sign-in error, and no account is stored. */
	@Test
	public void unknownCodeShowsError() throws Exception
	{
		Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse("com.bravazo.gfolio:/oauth/gfolio?code=never-issued"));
		Robolectric.buildActivity(AltLoginActivity.class, redirect).setup();
		assertTrue(Screens.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog));
		assertEquals(app.getString(R.string.error_json), ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
		assertNull(Account.restore(app));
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
