/*
 * Builds the settings screen by loading several preference XML resources and then removing entries
 * to suit the store build flags, TV or handheld, review eligibility and the license state reported
 * by IAP. onResume checks the license entries again and refreshes the current-license summary,
 * because purchase flows started from here can change that state while the screen is open.
 * onPreferenceTreeClick sends each click, by key, to a sub-settings activity, a store page, a web
 * link, a purchase dialog or a disconnect confirmation that starts DeleteAccountAsyncTask. The
 * account from the launching intent is passed on to account-related screens, and results from
 * child screens are passed back to this screen's caller.
 */
package com.bravazo.gfolio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.omadahealth.lollipin.lib.managers.LockManager;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.storage.Account;
import com.bravazo.gfolio.tasks.DeleteAccountAsyncTask;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.ReviewUtils;
import com.bravazo.sharedlibrary.SharedConstants;
import com.bravazo.sharedlibrary.TVReviewActivity;
import com.bravazo.sharedlibrary.weather.SnapWeatherOperations;

import java.io.File;
import java.util.Locale;

/**
 * Implements IProgress so a progress dialog can be handed in through setProgress and dismissed
 * through stopProgress; the disconnect flow stores one just before it starts the delete task.
 */
public class SettingsActivity extends AppCompatPreferenceActivity implements IProgress
{
	/**
	 * Read from the "account" intent extra in onCreate and null when that extra is absent; it is
	 * passed unchanged to AccountsActivity, SettingsDownloadActivity and DownloadLocationActivity.
	 */
	private Account m_account = null;
	/**
	 * Set by setProgress and cleared by stopProgress, which onPause calls so the dialog does not
	 * outlive the foreground screen.
	 */
	private MaterialDialog m_progressDialog = null;

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	/**
	 * Builds the preference list and then prunes it. Each removal looks entries up by key, so a
	 * resource must be added before its entries are searched for. Once an entry is removed,
	 * findPreference no longer finds it, which is why some lookups below are null-checked.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings);
		setTitle(R.string.menu_settings);

		// refresh the purchase flags
		IAP.refreshPurchases(this);

		// The toolbar comes from the layout set just above, so setContentView must run first or
		// findViewById returns null.
		Toolbar toolbar = findViewById(R.id.actionbar);
		setSupportActionBar(toolbar);
		enableBackButton();

		m_account = (Account) getIntent().getSerializableExtra("account");

		// The base resource supplies "settingsCategory" and "licenseCategory", which every removal
		// below casts to PreferenceCategory.
		addPreferencesFromResource(R.layout.settings);

		// The connection section is added only when Constants.NFOLIO is false, and
		// evaluateConnection must follow it so that its "connection" entry exists.
		if (!Constants.NFOLIO)
		{
			addPreferencesFromResource(R.layout.connection);
			evaluateConnection();
		}

		// An Amazon build adds the Amazon sibling-app list and drops the Play review entry; any
		// other build does the reverse. Each list uses its own key for the same sibling app
		// ("anfolio" or "nfolio").
		if (Constants.AMAZON_STORE)
		{
			addPreferencesFromResource(R.layout.amazonapps);
			Preference settingsCategory = findPreference("settingsCategory");
			Preference androidMarket = findPreference("androidMarket");
			((PreferenceCategory) settingsCategory).removePreference(androidMarket);
			Preference nfolio = findPreference("anfolio");
			if (nfolio != null)
				nfolio.setTitle(R.string.nfolio_title);
		}
		else
		{
			addPreferencesFromResource(R.layout.apps);
			Preference settingsCategory = findPreference("settingsCategory");
			Preference amazon = findPreference("amazon");
			((PreferenceCategory) settingsCategory).removePreference(amazon);
			Preference nfolio = findPreference("nfolio");
			if (nfolio != null)
				nfolio.setTitle(R.string.nfolio_title);
		}

		// Both review entries go when reviews are not allowed or the user is on trial. One of them
		// is already gone after the store branch above, so each lookup is null-checked.
		if (!ReviewUtils.reviewAllowed(this) || IAP.isTrial(this))
		{
			Preference settingsCategory = findPreference("settingsCategory");
			Preference review = findPreference("amazon");
			if (review != null)
				((PreferenceCategory) settingsCategory).removePreference(review);
			review = findPreference("androidMarket");
			if (review != null)
				((PreferenceCategory) settingsCategory).removePreference(review);
		}

		// On TV or in NFOLIO builds the downloads/uploads and beta entries are removed; these
		// lookups have no null check, so the base resource must contain both keys.
		if (SDKHelper.isTV(this) || Constants.NFOLIO)
		{
			Preference settingsCategory = findPreference("settingsCategory");
			Preference downloadsAndUploads = findPreference(
				"downloadsanduploads");
			((PreferenceCategory) settingsCategory).removePreference(downloadsAndUploads);
			Preference beta = findPreference("iosbeta");
			((PreferenceCategory) settingsCategory).removePreference(beta);
		}

		// The DLNA entry stays only in NFOLIO builds.
		if (!Constants.NFOLIO)
		{
			Preference settingsCategory = findPreference("settingsCategory");
			Preference dlna = findPreference("dlna");
			((PreferenceCategory) settingsCategory).removePreference(dlna);
		}

		// This settingsCategory reference is reused further down for the sync-location and logout
		// removals; the "review" entry is removed in every configuration.
		Preference settingsCategory = findPreference("settingsCategory");
		Preference review = findPreference("review");
		((PreferenceCategory) settingsCategory).removePreference(review);

		// An entitled, non-trial user loses the purchase entry and sees the license name as the
		// summary of "current". Anyone else loses "current" instead. "pcode" is removed in both
		// branches.
		if (IAP.isEntitled(this) && !IAP.isTrial(this))
		{
			Preference licenseCategory = (Preference) findPreference("licenseCategory");
			Preference purchase = (Preference) findPreference("purchase");
			((PreferenceCategory) licenseCategory).removePreference(purchase);
			Preference current = (Preference) findPreference("current");
			current.setSummary(IAP.getCurrentLicense(this));
			Preference pcode = (Preference) findPreference("pcode");
			((PreferenceCategory) licenseCategory).removePreference(pcode);
		}
		else
		{
			Preference licenseCategory = (Preference) findPreference("licenseCategory");
			Preference current = (Preference) findPreference("current");
			((PreferenceCategory) licenseCategory).removePreference(current);
			Preference pcode = (Preference) findPreference("pcode");
			((PreferenceCategory) licenseCategory).removePreference(pcode);
		}

		Bravazo.log("IAP isTrial: " + IAP.isTrial(this));
		Bravazo.log("IAP isEntitled: " + IAP.isEntitled(this));
		Bravazo.log("IAP isSubscription: " + IAP.isSubscription(this));
		Bravazo.log("IAP isLifetime: " + IAP.isLifetime(this));
		Bravazo.log("IAP isBusiness: " + IAP.isBusiness(this));
		Bravazo.log("IAP isLimitedBusiness: " + IAP.isLimitedBusiness(this));

		// Three cases. When IAP.isFree() is false and the user is not business, "lifetime" goes,
		// and "business" also goes unless the remote flag is on, the user has no subscription and
		// the build is not NFOLIO. An entitled, non-trial, non-business user loses "lifetime" only
		// without a subscription. Every other case loses both. Example: with isFree true and a
		// trial user, the first two tests fail and both entries are removed.
		if (!IAP.isFree() && !IAP.isBusiness(this))
		{
			Preference licenseCategory = (Preference) findPreference("licenseCategory");
			Preference lifetime = (Preference) findPreference("lifetime");
			((PreferenceCategory) licenseCategory).removePreference(lifetime);
			if (!RemoteConfig.bool("iap_show_business") || IAP.isSubscription(this) || Constants.NFOLIO)
			{
				Preference business = (Preference) findPreference("business");
				((PreferenceCategory) licenseCategory).removePreference(business);
			}
		}
		else if (!IAP.isBusiness(this) && !IAP.isTrial(this) && IAP.isEntitled(this))
		{
			if (!IAP.isSubscription(this))
			{
				Preference licenseCategory = (Preference) findPreference("licenseCategory");
				Preference lifetime = (Preference) findPreference("lifetime");
				((PreferenceCategory) licenseCategory).removePreference(lifetime);
			}
		}
		else
		{
			Preference licenseCategory = (Preference) findPreference("licenseCategory");
			Preference business = (Preference) findPreference("business");
			((PreferenceCategory) licenseCategory).removePreference(business);
			Preference lifetime = (Preference) findPreference("lifetime");
			((PreferenceCategory) licenseCategory).removePreference(lifetime);
		}

		// "manage" stays if either the stored "lemon_sub" flag or IAP.isSubscription is true.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		if (!prefs.getBoolean("lemon_sub", false) && !IAP.isSubscription(this))
		{
			Preference licenseCategory = (Preference) findPreference("licenseCategory");
			Preference manage = (Preference) findPreference("manage");
			((PreferenceCategory) licenseCategory).removePreference(manage);
		}

		// On handhelds the sync-location entry is always removed. On TV it stays only if a second
		// storage volume exists: from KitKat on, more than one non-null external files directory
		// is needed (for example [primary, null] counts 1, so it is removed); earlier versions
		// need at least one mount from getExternalMounts.
		Preference syncLocation = findPreference("syncLocation");
		if (SDKHelper.isTV(this))
		{
			if (SDKHelper.VERSION >= Build.VERSION_CODES.KITKAT)
			{
				File[] files = SDKHelper.getExternalFilesDirs(this);
				int nonNull = 0;
				if (files != null)
				{
					for (File f : files)
					{
						if (f != null)
						{
							nonNull++;
						}
					}
				}
				if (nonNull <= 1)
				{
					((PreferenceCategory) settingsCategory).removePreference(syncLocation);
				}
			}
			else
			{
				if (DownloadLocationActivity.getExternalMounts().size() <= 0)
				{
					((PreferenceCategory) settingsCategory).removePreference(syncLocation);
				}
			}
		}
		else
		{
			((PreferenceCategory) settingsCategory).removePreference(syncLocation);
		}

		// Null-checked because the logout entry may not be in any loaded resource.
		Preference logout = findPreference("logout");
		if (logout != null)
			((PreferenceCategory) settingsCategory).removePreference(logout);

		// A default weather location is loaded only while none is stored, so later visits keep
		// whatever the user chose.
		if (prefs.getString("weatherLocation", null) == null)
		{
			SnapWeatherOperations.loadDefaultLocation(this);
		}

		ReviewUtils.settings(this, SDKHelper.isTV(this), Constants.AMAZON_STORE);
	}

	/**
	 * Matches the clicked key in a single if/else chain. Branches that return true consume the
	 * click; the rest fall through to super. The whole chain sits in a Throwable catch, so a
	 * failure is logged and super still runs. Such failures include a key-less preference such as
	 * a category making getKey().equals throw, or no app handling an intent.
	 */
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
	{
		try
		{
			if (preference.getKey().equals("dlna"))
			{
				Intent i = new Intent();
				i.setClass(this, SettingsDLNAActivity.class);
				startActivity(i);
				return true;
			}
			else if (preference.getKey().equals("accountSettings"))
			{
				Intent i = new Intent();
				i.setClass(this, AccountsActivity.class);
				// Passes along the same account this screen received, which may be null.
				i.putExtra("account", m_account);
				startActivity(i);
				return true;
			}
			else if (preference.getKey().equals("pcode"))
			{
				IAP.addSupportCode(this);
			}
			else if (preference.getKey().equals("forceSync"))
			{
				Intent i = new Intent();
				i.setClass(this, SyncStatsActivity.class);
				// The startSync extra asks the stats screen to begin a sync as it opens.
				i.putExtra("startSync", true);
				startActivity(i);
			}
			else if (preference.getKey().equals("androidMarket"))
			{
				// Marks the user as reviewed and commits lastReviewTime as 0 before opening the
				// review flow, then overwrites it with the current time once the flow has been
				// launched. If a launch throws, the catch skips the second commit and 0 remains
				// stored.
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("askedReview", true);
				editor.putBoolean("reviewed", true);
				editor.putBoolean("askAgain", false);
				editor.putLong("lastReviewTime", 0);
				SDKHelper.commit(editor);

				if (SDKHelper.isTV(this))
				{
					Intent i = new Intent();
					i.setClass(this, TVReviewActivity.class);
					// TV uses an in-app review screen that shows the short store link for the
					// current build.
					i.putExtra("url_short", Constants.AMAZON_STORE ? SharedConstants.AMAZON_REVIEW_SHORT : SharedConstants.GOOGLE_PLAY_REVIEW_SHORT);
					startActivity(i);
				}
				else
				{
					// Newer Android versions use the in-app review helper; older ones open the
					// store listing, whose package id is the fixed prefix plus Constants.LOG_TAG.
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
					{
						ReviewUtils.askGooglePlay(this);
					}
					else
					{
						String url = "market://details?id=com.bravazo." + Constants.LOG_TAG;
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(url));
						startActivity(i);
					}
				}

				editor.putLong("lastReviewTime", System.currentTimeMillis());
				SDKHelper.commit(editor);
			}
			else if (preference.getKey().equals("amazon"))
			{
				// Unlike the Play branch, the review time is stamped with the current time before
				// anything is launched.
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("askedReview", true);
				editor.putBoolean("reviewed", true);
				editor.putBoolean("askAgain", false);
				editor.putLong("lastReviewTime", System.currentTimeMillis());
				SDKHelper.commit(editor);

				if (SDKHelper.isTV(this))
				{
					Intent i = new Intent();
					i.setClass(this, TVReviewActivity.class);
					i.putExtra("url_short", Constants.AMAZON_STORE ? SharedConstants.AMAZON_REVIEW_SHORT : SharedConstants.GOOGLE_PLAY_REVIEW_SHORT);
					startActivity(i);
				}
				else
				{
					// The store-app scheme fails when no app handles it, and the catch then opens
					// the same listing as a web page.
					try
					{
						Intent amazonIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
							"amzn://apps/android?p=com.bravazo." + Constants.LOG_TAG));
						amazonIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(amazonIntent);
					}
					catch (Throwable e)
					{
						Intent amazonIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
							"http://www.amazon.com/gp/mas/dl/android?p=com.bravazo." + Constants.LOG_TAG));
						amazonIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(amazonIntent);
					}
				}
			}
			else if (preference.getKey().equals("iosbeta"))
			{
				Analytics.logEvent("action_iosbeta");
				// apply() writes the shownBeta flag asynchronously, so the browser launch does not
				// wait on disk.
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("shownBeta", true);
				editor.apply();
				String url = "https://www.app-vendor.example/iphone-ipad-and-apple-tv/";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
			else if (preference.getKey().equals("facebook"))
			{
				String url = "http://www.facebook.com/ExampleVendorPage";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
			else if (preference.getKey().equals("twitter"))
			{
				String url = "https://twitter.com/intent/tweet?text=gFolio is a great Android app for" +
					" my photos on Google Drive!&url=http://bit.ly/example-link&hashtags=Android,gDrive";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
			else if (preference.getKey().equals("flickr"))
			{
				String url = "http://www.flickr.com/services/apps/YOUR_FLICKR_APP_ID/";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
			else if (preference.getKey().equals("flickfolio"))
			{
				// Sibling-app entries open Play store listings through market: URIs; the keys with
				// an "a" prefix further down open the Amazon equivalents through amzn: URIs.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("market://details?id=com.bravazo.flickfolio"));
				startActivity(i);
			}
			else if (preference.getKey().equals("gfolio"))
			{
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("market://details?id=com.bravazo.gfolio"));
				startActivity(i);
			}
			else if (preference.getKey().equals("nfolio"))
			{
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("market://details?id=com.bravazo.nfolio"));
				startActivity(i);
			}
			else if (preference.getKey().equals("fotofolio2"))
			{
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("market://details?id=com.bravazo.fotofolio2"));
				startActivity(i);
			}
			else if (preference.getKey().equals("photofolio"))
			{
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("market://details?id=com.bravazo.photofolio"));
				startActivity(i);
			}
			else if (preference.getKey().equals("picfolio"))
			{
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("market://details?id=com.bravazo.photos2"));
				startActivity(i);
			}
			else if (preference.getKey().equals("simple"))
			{
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("market://details?id=tv.presentations.presentations"));
				startActivity(i);
			}
			else if (preference.getKey().equals("smugfolio"))
			{
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("market://details?id=com.bravazo.smugfolio"));
				startActivity(i);
			}
			else if (preference.getKey().equals("dropfolio"))
			{
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("market://details?id=com.bravazo.dfolio"));
				startActivity(i);
			}
			else if (preference.getKey().equals("skyfolio"))
			{
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("market://details?id=com.bravazo.skyfolio"));
				startActivity(i);
			}
			else if (preference.getKey().equals("zfolio"))
			{
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("market://details?id=com.bravazo.zfolio"));
				startActivity(i);
			}
			else if (preference.getKey().equals("shutterfolio"))
			{
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("market://details?id=com.bravazo.shutterfolio"));
				startActivity(i);
			}
			else if (preference.getKey().equals("aflickfolio"))
			{
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("amzn://apps/android?p=com.bravazo.flickfolio"));
				startActivity(i);
			}
			else if (preference.getKey().equals("anfolio"))
			{
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("amzn://apps/android?p=com.bravazo.nfolio"));
				startActivity(i);
			}
			else if (preference.getKey().equals("apicfolio"))
			{
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("amzn://apps/android?p=com.bravazo.picfolio"));
				startActivity(i);
			}
			else if (preference.getKey().equals("agfolio"))
			{
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("amzn://apps/android?p=com.bravazo.gfolio"));
				startActivity(i);
			}
			else if (preference.getKey().equals("adfolio"))
			{
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("amzn://apps/android?p=com.bravazo.dropfolio"));
				startActivity(i);
			}
			else if (preference.getKey().equals("askyfolio"))
			{
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("amzn://apps/android?p=com.bravazo.skyfolio"));
				startActivity(i);
			}
			else if (preference.getKey().equals("slideshow"))
			{
				// Forwards this screen's "gallery" extra, defaulting to false, so the slideshow
				// settings know which context opened them.
				Intent i = new Intent();
				i.setClass(this, SettingsSlideshowActivity.class);
				i.putExtra("gallery", getIntent().getBooleanExtra("gallery", false));
				startActivity(i);
				return true;
			}
			else if ("slideshowDisplay".equals(preference.getKey()))
			{
				Intent i = new Intent();
				i.setClass(this, SettingsSlideshowDisplayActivity.class);
				i.putExtra("gallery", getIntent().getBooleanExtra("gallery", false));
				startActivity(i);
				return true;
			}
			else if (preference.getKey().equals("support"))
			{
				Intent i = new Intent();
				i.setClass(this, SettingsSupportActivity.class);
				startActivity(i);
				return true;
			}
			else if (preference.getKey().equals("display"))
			{
				Intent i = new Intent();
				i.setClass(this, SettingsDisplayActivity.class);
				// Request codes Constants.ACTIVITY_SETTINGS here and 87 for syncLocation are not
				// checked in onActivityResult; only the result code is acted on.
				startActivityForResult(i, Constants.ACTIVITY_SETTINGS);
				return true;
			}
			else if (preference.getKey().equals("downloadsanduploads"))
			{
				Intent i = new Intent();
				i.setClass(this, SettingsDownloadActivity.class);
				i.putExtra("account", m_account);
				startActivity(i);
				return true;
			}
			else if (preference.getKey().equals("helpTranslate"))
			{
				// Opens a chooser for an email addressed to the help address, with the device's
				// display language written into the body.
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				String[] to = { "help@app-vendor.example" };
				i.putExtra(Intent.EXTRA_EMAIL, to);
				i.putExtra(Intent.EXTRA_SUBJECT, "Help Translate");
				String body = "Send me this email as well as your desired language (" + Locale
					.getDefault().getDisplayLanguage() + ").  I'll contact you on how you can help translate.";
				i.putExtra(Intent.EXTRA_TEXT, body);
				startActivity(Intent.createChooser(i, "Send email..."));
				return true;
			}
			else if (preference.getKey().equals("syncLocation"))
			{
				Intent i = new Intent();
				i.setClass(this, DownloadLocationActivity.class);
				i.putExtra("account", m_account);
				startActivityForResult(i, 87);
				return true;
			}
			else if (preference.getKey().equals("threads"))
			{
				// On TV the click is consumed and nothing is launched.
				if (SDKHelper.isTV(this))
				{
					return true;
				}
				String url = "https://www.threads.net/example_vendor";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
				return true;
			}
			else if (preference.getKey().equals("manage"))
			{
				// This branch and the purchase-related branches below do not return, so super also
				// handles the click afterwards.
				manage();
			}
			else if (preference.getKey().equals("lifetime"))
			{
				Constants.showOKDialog(this, R.string.app_name, com.bravazo.sharedlibrary.R.string.lifetime_directions);
			}
			else if (preference.getKey().equals("business"))
			{
				IAP.show(this, true);
			}
			else if (preference.getKey().equals("purchase"))
			{
				IAP.show(this);
			}
			else if (preference.getKey().equals("current"))
			{
				// Picks an action from the license state in order. Example: a build where isFree
				// is true, with an entitled, non-trial subscriber who has no lifetime license,
				// reaches the last test and opens manage(). A lifetime user who owns a bundle
				// matches the third test and nothing happens.
				if (!IAP.isFree() && !IAP.isBusiness(this))
				{
					IAP.show(this, true);
				}
				else if (IAP.isTrial(this) || !IAP.isEntitled(this))
				{
					IAP.show(this);
				}
				else if (IAP.isLifetime(this) && !IAP.isBusiness(this))
				{
					if (!IAP.isBundle(this))
					{
						IAP.show(this, true);
					}
				}
				else if (IAP.isSubscription(this))
				{
					manage();
				}
			}
			else if(preference.getKey().equals("disconnect"))
			{
				// Asks for confirmation with "no" focused by default. On yes it stores a progress
				// dialog through setProgress, starts the delete task for the stored "currentUser"
				// (null if unset) and sets result 9999 for the caller to see when this screen
				// finishes.
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				MaterialDialog dialog = new MaterialDialog.Builder(this)
					.title(com.bravazo.sharedlibrary.R.string.disconnect_title)
					.content(com.bravazo.sharedlibrary.R.string.disconnect_google_drive_confirm)
					.positiveText(R.string.dialog_yes)
					.onPositive(new MaterialDialog.SingleButtonCallback()
					{
						@Override
						public void onClick(MaterialDialog dialog, DialogAction which)
						{
							setProgress(MyProgressDialog.show(SettingsActivity.this, getString(R.string.app_name), getString(R.string.deleting), true, false));
							String email = prefs.getString("currentUser", null);
							new DeleteAccountAsyncTask(SettingsActivity.this, email).execute();
							setResult(9999);
						}
					})
					.negativeText(R.string.dialog_no).negativeFocus(true)
					.build();

				SharedConstants.roundCorners(dialog);
				dialog.show();
			}
			else if ("slideshowDisplay".equals(preference.getKey()))
			{
				Intent i = new Intent();
				i.setClass(this, SettingsSlideshowDisplayActivity.class);
				i.putExtra("gallery", getIntent().getBooleanExtra("gallery", false));
				startActivity(i);
				return true;
			}
		}
		catch (Throwable e)
		{
			Bravazo.log("", e);
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	/**
	 * Opens the subscription-management page that matches how the purchase was made. "pp_purchase"
	 * is checked first, and "lemon_sub" then chooses the /sub or /billing path on the remotely
	 * configured domain. Next comes the store app on an Amazon device with the Amazon build, then
	 * the Amazon web page, then the Play subscriptions page. On TV, every branch except the Amazon
	 * web page shows an instruction dialog and returns instead of opening a page.
	 */
	public void manage()
	{
		try
		{
			Analytics.logEvent("iap_manage_subscription");
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			if (prefs.getBoolean("pp_purchase", false))
			{
				if (prefs.getBoolean("lemon_sub", false))
				{
					if (SDKHelper.isTV(this))
					{
						Constants.showOKDialog(this, R.string.app_name, com.bravazo.sharedlibrary.R.string.lemon_tv_manage_subscription);
						return;
					}
					String url = RemoteConfig.string("tv_login_domain") + "/sub";
					SharedConstants.openUrlWithPreferredBrowser(this, url);
				}
				else
				{
					if (SDKHelper.isTV(this))
					{
						Constants.showOKDialog(this, R.string.app_name, com.bravazo.sharedlibrary.R.string.pp_tv_manage_subscription);
						return;
					}
					String url = RemoteConfig.string("tv_login_domain") + "/billing";
					SharedConstants.openUrlWithPreferredBrowser(this, url);
				}
			}
			else if (Constants.AMAZON_DEVICE && (Constants.AMAZON_STORE))
			{
				if (SDKHelper.isTV(this))
				{
					Constants.showOKDialog(this, R.string.app_name, com.bravazo.sharedlibrary.R.string.amazon_tv_manage_subscription);
					return;
				}
				startActivity(new Intent("android.intent.action.VIEW", Uri.parse(
					"amzn://apps/library/subscriptions")));
			}
			else if (Constants.AMAZON_STORE)
			{
				String url = "https://www.amazon.com/gp/mas/your-account/myapps/yoursubscriptions";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
			else
			{
				if (SDKHelper.isTV(this))
				{
					Constants.showOKDialog(this, R.string.app_name, com.bravazo.sharedlibrary.R.string.android_tv_manage_subscription);
					return;
				}
				String url = "https://play.google.com/store/account/subscriptions?package=com.bravazo.gfolio";
				SharedConstants.openUrlWithPreferredBrowser(this, url);
			}
		}
		catch (Throwable e)
		{
			Bravazo.log("", e);
		}
	}

	/**
	 * Passes refresh results from any child screen to this screen's own result, ignoring
	 * requestCode. A later child result replaces an earlier one, so REFRESH followed by
	 * LIGHT_REFRESH leaves LIGHT_REFRESH.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (resultCode == Constants.RESULT_REFRESH)
		{
			setResult(Constants.RESULT_REFRESH);
		}
		else if (resultCode == Constants.RESULT_LIGHT_REFRESH)
		{
			setResult(Constants.RESULT_LIGHT_REFRESH);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The toolbar's up arrow simply finishes, so the result set so far goes to the caller.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Dismisses any progress dialog. When the "lock" preference is on, it records the time of
	 * leaving on the library's app lock, if one exists.
	 */
	@Override
	protected void onPause()
	{
		stopProgress();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		if (prefs.getBoolean("lock", false))
		{
			LockManager lockManager = LockManager.getInstance();
			if (lockManager != null)
			{
				if (lockManager.getAppLock() != null)
					lockManager.getAppLock().setLastActiveMillis();
			}
		}

		super.onPause();
	}

	/**
	 * Padding is 4dp plus the stored "calibrate" offset on the sides and bottom; the top gets the
	 * offset, plus 8dp on TV. Example: if 4dp scales to 8px and calibrate is 10, the sides are
	 * 18px, and the top is 26px on TV or 10px elsewhere.
	 */
	@Override
	protected void onResume()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		View layout = findViewById(R.id.mainLayout);
		if (layout != null)
		{
			int padding = SDKHelper.scaleToDPI(this, 4);
			padding += prefs.getInt("calibrate", 0);
			int top = 0;
			if (SDKHelper.isTV(this))
				top += SDKHelper.scaleToDPI(this, 8);
			top += prefs.getInt("calibrate", 0);
			layout.setPadding(padding, top, padding, padding);
		}

		super.onResume();

		// Checks the license entries again on every resume, since purchases or bundle changes may
		// have happened in flows opened from this screen. Each entry is null-checked because
		// onCreate may already have removed it.
		Preference licenseCategory = findPreference("licenseCategory");

		Preference purchase = findPreference("purchase");
		Preference manage = findPreference("manage");
		Preference lifetime = findPreference("lifetime");
		Preference business = findPreference("business");
		Preference current = findPreference("current");

		// An owned bundle of type "business" or "standard" counts as enterprise; the bundle type
		// comes from a stored preference in the isPixfolio case and from an IAP query otherwise.
		boolean enterprise = false;
		if (SharedConstants.isPixfolio())
		{
			String bundle = prefs.getString(IAP.IAP_BUNDLE, null);
			enterprise = (bundle != null) && (bundle.equals("business") || bundle.equals("standard"));
		}
		else
		{
			String bundleType = IAP.queryBundlePurchase(this);
			enterprise = (bundleType != null) && (bundleType.equals("business") || bundleType.equals("standard"));
		}

		// The purchase entry survives onCreate only for trial or unentitled users, so finding it
		// while the user is now entitled and not on trial closes the screen.
		if (purchase != null)
		{
			if (IAP.isEntitled(this) && !IAP.isTrial(this))
				finish();
		}
		// Only IAP.isSubscription is checked here, so a user with the "lemon_sub" flag but no
		// subscription loses "manage" at the first resume even though onCreate kept it.
		if (manage != null)
		{
			if (!IAP.isSubscription(this))
			{
				((PreferenceCategory) licenseCategory).removePreference(manage);
			}
		}
		if (lifetime != null)
		{
			if (!IAP.isSubscription(this) || enterprise)
				((PreferenceCategory) licenseCategory).removePreference(lifetime);
		}
		if (business != null)
		{
			if (IAP.isBusiness(this) || enterprise || Constants.NFOLIO)
				((PreferenceCategory) licenseCategory).removePreference(business);
		}
		if (current != null)
		{
			current.setSummary(IAP.getCurrentLicense(this));
		}
	}

	/**
	 * dismiss runs inside a try and may fail if the window is already gone. Clearing the field
	 * afterwards makes repeated calls do nothing.
	 */
	@Override
	public void stopProgress()
	{
		if (m_progressDialog != null)
		{
			try
			{
				m_progressDialog.dismiss();
			}
			catch (Exception e)
			{
				Bravazo.log("", e);
			}
			m_progressDialog = null;
		}
	}

	@Override
	public void setProgress(MaterialDialog progressDialog)
	{
		m_progressDialog = progressDialog;
	}

	/**
	 * Fills the connection summary with the first stored identity found: "currentUser", then
	 * "currentUserName", then the registered IAP email, then "baseUser". The last lookup falls
	 * back to a resource string, so the not-connected branch runs only if that lookup still
	 * returns null, and in that case the disconnect entry is also removed.
	 */
	public void evaluateConnection()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		PreferenceCategory connectionCategory = (PreferenceCategory) findPreference(
			"connectionCategory");
		String email = prefs.getString("currentUser", null);
		if (email == null)
		{
			email = prefs.getString("currentUserName", null);
		}
		if (email == null)
		{
			email = prefs.getString(IAP.IAP_REGISTERED_EMAIL, null);
		}
		if (email == null)
		{
			email = prefs.getString("baseUser", getResources().getString(com.bravazo.sharedlibrary.R.string.account_default));
		}
		if (email != null)
		{
			Preference p = findPreference("connection");
			p.setTitle("");
			p.setSummary(getResources().getString(com.bravazo.sharedlibrary.R.string.connected_google_drive, email));
		}
		else
		{
			Preference p = findPreference("connection");
			p.setTitle("");
			p.setSummary(getResources().getString(com.bravazo.sharedlibrary.R.string.not_connected));

			Preference disconnect = findPreference("disconnect");
			if (disconnect != null)
				connectionCategory.removePreference(disconnect);
		}
	}
}
