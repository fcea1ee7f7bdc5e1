package com.bravazo.gfolio.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.bravazo.gfolio.R;
import com.bravazo.gfolio.SDKHelper;
import com.bravazo.gfolio.SelectAlbumActivity;
import com.bravazo.gfolio.SettingsPurchaseFAQActivity;
import com.bravazo.gfolio.ThumbnailActivity;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.storage.Account;
import com.bravazo.gfolio.storage.AccountFile;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.IAPActivity;
import com.bravazo.sharedlibrary.LoadSMBPhotos;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.SMBConnection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The trial and the purchase screen, from the album list (of the network share of .ci/servers.sh). */
@RunWith(RobolectricTestRunner.class)
public class PaywallTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	/** With the trial over, an album of the list opens the purchase screen, which leads to the purchase questions. */
	@Test
	public void trialOverAlbumOpensPurchaseScreen() throws Throwable
	{
		Intent started = tapAlbum(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(RemoteConfig.number("trial_days")) - 60000);
		assertEquals(IAPActivity.class.getName(), started.getComponent().getClassName());
		IAPActivity purchase = Robolectric.buildActivity(IAPActivity.class, started).setup().get();
		ArrayList<View> faq = new ArrayList<>();
		purchase.getWindow().getDecorView().findViewsWithText(faq, app.getString(R.string.faq_title), View.FIND_VIEWS_WITH_TEXT);
		faq.get(0).performClick();
		assertEquals(SettingsPurchaseFAQActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	/** A clock set back before the first start gives the trial and no more: the album opens, with the trial's time left. */
	@Test
	public void clockBeforeFirstStartGivesOnlyTheTrial() throws Throwable
	{
		Intent started = tapAlbum(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(30));
		assertEquals(ThumbnailActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(TimeUnit.DAYS.toMillis(RemoteConfig.number("trial_days")), IAP.trialRemaining(app));
	}

	/** Starts the app (a new process) first seen at the time, and taps an album of the list; returns what that starts. */
	private Intent tapAlbum(long firstSeen) throws Throwable
	{
		Bravazo.clearMemoryCaches();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		prefs.edit().putLong("first_seen_time", firstSeen).putInt("local_tab", LocalTabHelper.TYPE_NETWORK).commit();
		LoadSMBPhotos.makeActiveConnection(app, new SMBConnection("127.0.0.1", "photos", "gfoliotest", "gfoliotest"));
		AccountFile.write(prefs, SDKHelper.openFileOutput(app, AccountFile.FILENAME, Context.MODE_PRIVATE), Collections.singletonList(new Account()));
		SelectAlbumActivity select = Robolectric.buildActivity(SelectAlbumActivity.class).setup().get();
		assertTrue(Screens.idleUntil(() -> select.getListAdapter() != null && select.getListAdapter().getCount() > 0));
		while (shadowOf(app).getNextStartedActivity() != null)
			;
		int album = 0;
		while (!((SnapImage) select.getListAdapter().getItem(album)).isAlbum())
			album++;
		select.getListView().performItemClick(new View(select), album, album);
		return shadowOf(app).getNextStartedActivity();
	}
}
