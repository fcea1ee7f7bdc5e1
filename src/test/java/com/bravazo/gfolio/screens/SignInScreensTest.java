package com.bravazo.gfolio.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.gfolio.AccountsActivity;
import com.bravazo.gfolio.AltLoginActivity;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.SDKHelper;
import com.bravazo.gfolio.SelectAlbumActivity;
import com.bravazo.gfolio.SettingsActivity;
import com.bravazo.gfolio.TVLoginActivity;
import com.bravazo.gfolio.storage.Account;
import com.bravazo.gfolio.storage.AccountFile;
import com.bravazo.sharedlibrary.WizardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

	/**
	 * A redirect this sign-in didn't ask for (no state of its own) is ignored; a code the sign-in
	 * service never issued ends in the app's sign-in error, and no account is stored.
	 */
	@Test
	public void unknownCodeShowsError() throws Exception
	{
		ActivityController<AltLoginActivity> login = Robolectric.buildActivity(AltLoginActivity.class, new Intent(app, AltLoginActivity.class)).setup();
		String state = shadowOf(app).getNextStartedActivity().getData().getQueryParameter("state");
		login.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com.bravazo.gfolio:/oauth/gfolio?code=never-issued")));
		assertNull(ShadowDialog.getLatestDialog());
		login.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com.bravazo.gfolio:/oauth/gfolio?code=never-issued&state=" + state)));
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(Screens.idleUntil(() -> ShadowDialog.getLatestDialog() != progress));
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

	/** On a TV the screen shows the consent page's address; the code that page shows after "Allow", typed in, signs in with the TV client. */
	@Test
	public void tvCodeSignsIn() throws Exception
	{
		TVLoginActivity tv = Robolectric.buildActivity(TVLoginActivity.class).setup().get();
		Matcher page = Pattern.compile("http\\S+").matcher(((TextView) tv.findViewById(R.id.login_text)).getText());
		assertTrue(page.find());
		((EditText) tv.findViewById(R.id.login_code)).setText(Screens.approve(page.group()));
		tv.findViewById(R.id.login_button).performClick();
		assertTrue(Screens.idleUntil(() -> tv.isFinishing()));
		assertNotNull(Account.restore(app).getRefreshToken());
		assertTrue(SDKHelper.getSessionBoolean(app, "istv"));
	}

	/**
	 * A second account added from the accounts list becomes current; choosing "Default" switches
	 * back to the first one's tokens and reopens the album list, which refreshes the session that
	 * the switch ended with the refresh token and loads the Drive; disconnecting in the settings
	 * signs out.
	 */
	@Test
	public void accountsAddSwitchLogOut() throws Exception
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		Screens.signIn(app);
		Account first = Account.restore(app);
		Robolectric.buildActivity(AccountsActivity.class).setup().get().findViewById(R.id.accounts_add).performClick();
		ActivityController<AltLoginActivity> login = Robolectric.buildActivity(AltLoginActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		login.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(Screens.approve(shadowOf(app).getNextStartedActivity().getDataString()))));
		assertTrue(Screens.idleUntil(() -> login.get().isFinishing()));
		assertEquals("gfoliotest@example.com", prefs.getString("currentUser", null));
		assertNotEquals(first.getRefreshToken(), Account.restore(app).getRefreshToken());

		ListView list = Robolectric.buildActivity(AccountsActivity.class).setup().get().findViewById(R.id.list);
		assertEquals(2, list.getCount());
		assertEquals(1, list.getCheckedItemPosition());
		list.performItemClick(null, 0, 0);
		assertNull(prefs.getString("currentUser", null));
		assertEquals(first.getRefreshToken(), Account.restore(app).getRefreshToken());
		SelectAlbumActivity albums = Robolectric.buildActivity(SelectAlbumActivity.class, Screens.next(app, SelectAlbumActivity.class)).setup().get();
		assertTrue(Screens.idleUntil(() -> albums.getListAdapter() != null && albums.getListAdapter().getCount() >= 2));
		assertNotEquals(first.getSession(), Account.restore(app).getSession());

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.onPreferenceTreeClick(settings.getPreferenceScreen(), settings.findPreference("disconnect"));
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag(DialogAction.POSITIVE).performClick();
		assertTrue(Screens.idleUntil(() -> Account.restore(app) == null));
	}

	/** A refresh token the sign-in service refuses sets invalid_grant; back on the album list, the user is asked to sign in again. */
	@Test
	public void refusedRefreshAsksToSignInAgain() throws Throwable
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		Screens.signIn(app);
		Account account = Account.restore(app);
		account.setRefreshToken("revoked");
		AccountFile.write(prefs, SDKHelper.openFileOutput(app, AccountFile.FILENAME, Context.MODE_PRIVATE), Collections.singletonList(account));
		SDKHelper.deleteSessionTime(app);
		ActivityController<SelectAlbumActivity> albums = Robolectric.buildActivity(SelectAlbumActivity.class).setup();
		assertTrue(Screens.idleUntil(() -> prefs.getBoolean("invalid_grant", false)));
		shadowOf(app).clearNextStartedActivities();
		albums.pause().resume();
		WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class, Screens.next(app, WizardActivity.class)).setup().get();
		assertEquals(app.getString(com.bravazo.sharedlibrary.R.string.relogin), ((TextView) wizard.findViewById(com.bravazo.sharedlibrary.R.id.wizard_text)).getText().toString());
	}
}
