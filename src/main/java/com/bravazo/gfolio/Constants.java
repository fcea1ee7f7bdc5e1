/*
 * Holds the app's build switches, device flags, tuning numbers, preference keys and request/result
 * codes, and copies a set of them into the shared library's SharedConstants when the class is
 * first loaded. Its helpers size the on-disk cache reserve from preferences, device type and,
 * during a slideshow, the gallery's item count. They also show toasts and one-button dialogs that
 * swallow display errors, start a chooser to send logs by mail, and clear stored sign-in state
 * when an exception carries a rejected-credential message.
 */
package com.bravazo.gfolio;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.SharedConstants;
import com.bravazo.sharedlibrary.SystemUtils;

public class Constants
{
	/**
	 * Device flags are computed once from Build.MANUFACTURER and Build.MODEL when the class loads,
	 * so they stay fixed for the life of the process.
	 */
	public final static boolean AMAZON = "Amazon".equals(Build.MANUFACTURER);
	public final static boolean AMAZON_DEVICE = "Amazon".equals(Build.MANUFACTURER);
	public final static boolean AMAZON_DEVICE_FIREOS5 = "Amazon".equals(Build.MANUFACTURER);
	public final static boolean AMAZON_FIRE_PHONE = AMAZON_DEVICE && "SD4930UR".equals(Build.MODEL);
	public final static boolean AMAZON_TV = AMAZON_DEVICE && Build.MODEL != null && Build.MODEL.startsWith("AFT");
	public final static boolean AMAZON_NO_GIF = AMAZON_DEVICE && "KFARWI".equals(Build.MODEL);
	public final static boolean AMAZON_STORE = AMAZON_DEVICE;
	/**
	 * Matches either of two exact model strings; any other model spelling leaves this false.
	 */
	public final static boolean WINDOWS = "Subsystem for Android(TM)".equals(Build.MODEL) || "Subsystem for Android".equals(Build.MODEL);
	public static boolean FORCE_DEBUG = false;
	public static boolean DEBUG = false;
	public static boolean DEBUG_NEWACCOUNT = false;
	/**
	 * Evaluated once at class initialization, so setting DEBUG afterwards does not change
	 * DEBUG_HTTP or DEBUG_EMAIL.
	 */
	public static boolean DEBUG_HTTP = false || DEBUG;
	public static boolean DEBUG_EMAIL = false || DEBUG;
	public static boolean NEW_DIRECTORIES = false;
	public final static boolean gFolio = true;
	public final static boolean NFOLIO = false;
	public static boolean TEST_SLIDESHOW = false;
	public final static boolean BLACKBERRY = false;
	public static boolean ALLOW_UPLOADS = true;
	public static boolean POOL_BITMAPS=false;
	public static final boolean CAST_DISABLED = false;
	public static final boolean ENABLE_LOCAL_PHOTOS = true;
	public static final boolean ENABLE_TV_LOGIN = true;
	public final static boolean NOOK = false;
	public final static boolean TRANSPARENT_SYSTEM = false;
	public static final String LOG_TAG="gfolio";
	public static final String PACKAGE="com.bravazo.gfolio";
	public static final String USERAGENT="com.bravazo.gfolio/1.0 (gzip)";
	public static final String BETAAPI="apis.live.net";
	public final static String STARTING = "/";
	public final static long SYNC_DELAY_AC = 40000L;
	
	public final static int MIN_JOB_SCHEDULER = 24;

	public static int MAX_ALBUM_SIZE = 6000;

	public static int WHATS_NEW_VERSION = 585;

	public final static String THUMBNAIL_EXT="-Ti";
	
	public final static int THUMBNAIL_GAP=2;
	public final static int THUMBNAIL_SIZE=180;
	public final static int FREE_IMAGES=40;
	/**
	 * The L suffixes keep the product in long arithmetic; as ints, 1024*1024*1024*15 would
	 * overflow. The value is 15 GiB, 16,106,127,360 bytes, the reserve used on non-TV devices.
	 */
	private static final long PHONE_RESERVE_FREE_SPACE = 1024L * 1024L * 1024L * 15L;
	/**
	 * 1400 MiB, the reserve on TV devices, also subtracted from free space in willItemsFitInCache.
	 */
	public static long TV_RESERVE_FREE_SPACE = 1024L * 1024L * 1400L;
	/**
	 * 50 MiB, the fixed reserve read by SmugMug.ensureSpace.
	 */
	public final static long RESERVE_FREE_SPACE = 1024L * 1024L * 50L;
	
	public final static int ASYNC_THREADPOOL_SIZE=8;
	
	public static final String PROPERTY_IMAGE = "image";
	public static final String PROPERTY_SELECTION = "selection";
	public static final String PROPERTY_ALBUM = "album";
	public static final String PROPERTY_INFO = "info";
	public static final String PROPERTY_ACCOUNT = "account";
	public static final String PROPERTY_PASSWORD = "password";
	public static final String PROPERTY_COMMENTS = "comments";
	public static final String PROPERTY_USER = "user";
	public static final String PROPERTY_SYNCTOGGLE = "syncToggle";
	public static final String PROPERTY_SYNCCONTACTS = "syncContacts";
	public static final String PROPERTY_SYNCALBUMS = "syncAlbums";
	public static final String PROPERTY_SYNCGROUPS = "syncGroups";
	public static final String PROPERTY_SYNCCATEGORIES = "syncCategories";
	public static final String PROPERTY_STATS = "stats";
	public static final String PROPERTY_CASTING = "casting";
	public static final String PROPERTY_SESSIONID = "Session.Id";
	public static final String PROPERTY_ACCOUNTTYPE = "AccountType";
	public static final String PROPERTY_PASSWORDHASH = "PasswordHash";
	public static final String PROPERTY_FILESIZELIMIT = "FileSizeLimit";
	public static final String PROPERTY_MINITOKEN = "miniToken";
	/**
	 * Nineteen minutes is 1,140,000 ms, or 75,000 ms when DEBUG is already true at class load.
	 */
	public static long EXPIRE_SESSION = DEBUG ? 75000L : 19 * 60 * 1000L;
	
	public final static boolean FREE_VERSION = false;
	public static boolean FORCE_CAPTHA = false;
	
	/**
	 * These values come from passing the literals through SystemUtils.de once, at class
	 * initialization; redirect values are percent-encoded with Uri.encode instead.
	 */
	public static String OAUTH_CLIENTID_OLD = SystemUtils.de("b64:WEZcGUFZVURAWl1VAA8VBBJeDkEcCQ0VAhwKFk0BCwAEHh0AEAEM");
	public static String OAUTH_REDIRECT_OLD = Uri.encode("http://localhost");
	public static String OAUTH_SECRET = SystemUtils.de("b64:FCMBfiksWTYEAQRcHiwRMzYEJ1QyCRUi");
	public static String OAUTH_GOOGLE_CLIENTID = SystemUtils.de("b64:WEZcGUFZVURAWl1VAwYAAhQABUhHCQNGBF4NDB4aDgAUGVkYRl8RRxYcClFMQAQEEQNHSRwBBhwSGhwBXA0KGhUVB1pdDQ4d");
	public static String OAUTH_GOOGLE_SECRET = SystemUtils.de("b64:USEreTcPED8gLEIzdhk/DTFAJmUJJCgZ");
	public static String TV_CLIENTID = SystemUtils.de("b64:WEZcGUFZVURAWl1VAwcGFVMAXx8XCBVHR1gCXUZcChhWHQpaAgNUERYKDFNLQAQEEQNHSRwBBhwSGhwBXA0KGhUVB1pdDQ4d");
	public static String TV_SECRET = SystemUtils.de("b64:Jj8qfSM2TEA2MAlTcQkqOAUBMH8nP1k/BAwkO3YFUjlUQzk=");
	
	public static String OAUTH_CLIENTID = SystemUtils.de("b64:WEZcGUFZVURAWl1VAwhRHRIABhYdVgQXRB9XBUABABsTBlkfSwpWA09WXAVcQAQEEQNHSRwBBhwSGhwBXA0KGhUVB1pdDQ4d");
	/**
	 * Uri.encode escapes ':' and '/', so the stored value is
	 * com.bravazo.gfolio%3A%2Foauth%2Fgfolio.
	 */
	public static String OAUTH_REDIRECT = Uri.encode(PACKAGE + ":/oauth/gfolio");
	public static String OAUTH_CLIENTID_TV = SystemUtils.de("b64:WEZcGUFZVURAWl1VAwECEhATChoXAAgcHgMKFkEeD0NXBAUcRwJZFkBaXxFPQAQEEQNHSRwBBhwSGhwBXA0KGhUVB1pdDQ4d");
	public static String OAUTH_SECRET_TV = SystemUtils.de("b64:DxJZXQo6WCZAPhUFfiURNwxAK39HJ1Up");
	
	/**
	 * NOOK is false, so error toasts use Toast.LENGTH_LONG.
	 */
	public static int DURATION_ERROR = NOOK ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG;

	public static final int ACTIVITY_LOGIN=201;
	public static final int ACTIVITY_SETTINGS=202;
	public static final int ACTIVITY_UPLOAD=203;
	public static final int ACTIVITY_CREATE=204;
	public static final int ACTIVITY_DOWNLOADSETTINGS=205;
	public static final int ACTIVITY_SELECT=206;

	public static int RESULT_NEWACCOUNT=0xe19a;
	public static int RESULT_UPLOADED=0xe19b;
	public static int RESULT_CREATED=0xe19c;
	public static int RESULT_REFRESH=0xe19d;
	public static int RESULT_LIGHT_REFRESH=0xe19f;
	public static int RESULT_CASCADING_REFRESH=0xe18f;
	
	public static boolean SMUGMUG_PRETTY=false;
	public static boolean SMUGMUG_EMPTYALBUMS=true;

	// Hand this app's settings over to the shared library
	static
	{
		SharedConstants.DEBUG = DEBUG;
		SharedConstants.DEBUG_NEWACCOUNT = DEBUG_NEWACCOUNT;
		SharedConstants.DEBUG_HTTP = DEBUG_HTTP;
		SharedConstants.DEBUG_EMAIL = DEBUG_EMAIL;
		SharedConstants.DEBUG_BUILD = false;
		SharedConstants.LOG_TAG = LOG_TAG;
		SharedConstants.PACKAGE = PACKAGE;
		SharedConstants.USERAGENT = USERAGENT;
		SharedConstants.AMAZON = AMAZON;
		SharedConstants.AMAZON_DEVICE = AMAZON_DEVICE;
		SharedConstants.AMAZON_DEVICE_FIREOS5 = AMAZON_DEVICE_FIREOS5;
		SharedConstants.AMAZON_FIRE_PHONE = AMAZON_FIRE_PHONE;
		SharedConstants.AMAZON_TV = AMAZON_TV;
		SharedConstants.AMAZON_NO_GIF = AMAZON_NO_GIF;
		SharedConstants.AMAZON_STORE = AMAZON_STORE;
		SharedConstants.GOOGLE_PLAY_REVIEW_SHORT = "https://bit.ly/3JGngjv";
		SharedConstants.GOOGLE_PLAY_REVIEW_LONG = "https://play.google.com/store/apps/details?id=com.bravazo.gfolio";
		SharedConstants.AMAZON_REVIEW_SHORT = "https://amzn.to/3JEjgjA";
		SharedConstants.AMAZON_REVIEW_LONG = "https://www.amazon.com/review/create-review/ref=cm_cr_arp_d_wr_but_lft?ie=UTF8&channel=reviews-product&asin=B00BLKFB9S";
		SharedConstants.FAQ_PACKAGE_NAME = PACKAGE;
		SharedConstants.FAQ_CLASS_NAME = "com.bravazo.gfolio.SettingsPurchaseFAQActivity";
	}

	/**
	 * Passing -1 makes availSpace negative, which skips the slideshow capacity check in the
	 * overload below.
	 */
	public static long getReserveSpace(Context context)
	{
		return getReserveSpace(context, -1);
	}
	
	/**
	 * Returns Long.MAX_VALUE, a reserve that no free-space figure can exceed, in two cases: a
	 * GalleryActivity slideshow whose items will not fit, when availSpace is known, or the
	 * disable_cache preference being set. Otherwise it returns the phone or TV reserve.
	 */
	public static long getReserveSpace(Context context, long availSpace)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (context instanceof GalleryActivity && availSpace >= 0)
		{
			GalleryActivity ga = (GalleryActivity)context;
			if (ga.isSlideshow())
			{
				if (ga.getGallery() != null)
				{
					// The pager adapter's item count is the number of slideshow items to be
					// cached.
					if (!willItemsFitInCache(context, ga.getGallery().getGalleryPagerAdapter().getCount(), availSpace))
						return Long.MAX_VALUE;
				}
			}
		}
		
		if (prefs.getBoolean("disable_cache", false))
			return Long.MAX_VALUE;
		
		return !SDKHelper.isTV(context) ? PHONE_RESERVE_FREE_SPACE : TV_RESERVE_FREE_SPACE;
	}
	
	/**
	 * 43,200,000 ms is 12 × 3,600,000, twelve hours, whatever value hours has.
	 */
	public static long getFrequency(int hours)
	{
		return 43200000;	//12 hours
	}
	
	/**
	 * Only TV devices are checked; every other device returns true. Each item is budgeted 420 KiB
	 * against half the space left above the TV reserve. For example, availSpace 3400 MiB leaves
	 * (3400 − 1400) / 2 = 1000 MiB, or 1,024,000 KiB. That fits 2438 items (1,023,960 KiB), while
	 * 2439 items need 1,024,380 KiB and fail.
	 */
	public static boolean willItemsFitInCache(Context context, long count, long availSpace)
	{
		if (SDKHelper.isTV(context))
		{
			if (count * 1024 * 420 > (availSpace - TV_RESERVE_FREE_SPACE) / 2)
			{
				Bravazo.log("items will not fit into cache: " + count + " in " + (availSpace - TV_RESERVE_FREE_SPACE)/2);
				return false;
			}
			Bravazo.log("items will fit in cache: " + count + " in " + (availSpace - TV_RESERVE_FREE_SPACE)/2);
		}
		return true;
	}
	
	/**
	 * Any Throwable from creating or showing the toast is printed and dropped, so callers never
	 * see a failure.
	 */
	public static void showError(Context context, int msg, int duration)
	{
		try
		{
			Toast.makeText(context, msg, duration).show();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}
	
	public static void showOKDialog(Context context, int title, int message, String status)
	{
		showOKDialog(context, title, message, null, status);
	}
	
	
	public static void showOKDialog(Context context, int title, int message)
	{
		showOKDialog(context, title, message, null, null);
	}
	
	/**
	 * A JSON error message is replaced with the no-internet message when SDKHelper reports no
	 * connection. The optional status text is appended after a blank line.
	 */
	public static void showOKDialog(Context context, int title, int message, DialogInterface.OnClickListener onOK, String status)
	{
		if (message == R.string.error_json)
		{
			if (!SDKHelper.isConnected(context))
				message = R.string.error_internet;
		}
		String body = context.getResources().getString(message);
		if (status != null)
			body += "\n\n" + status;
		showOKDialog(context, title, body, onOK);
	}

	
	/**
	 * Builds a one-button dialog whose positive action forwards to onOK when one is given. Any
	 * failure in building or showing it is printed and swallowed.
	 */
	public static void showOKDialog(Context context, int title, String message, DialogInterface.OnClickListener onOK)
	{
		try
		{
			MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
			.title(title)
			.content(message)
			.positiveText(R.string.dialog_ok)
			.positiveFocus(true)
			.onPositive(new MaterialDialog.SingleButtonCallback() {
			    public void onClick(MaterialDialog dialog, DialogAction which)
			    {
			    	if (onOK != null)
			    		onOK.onClick(dialog, 1);
			    }
			});
			MaterialDialog dialog = builder.build();
			// The window background is set after build() and before show(), so the rounded-corner
			// drawable is in place when the dialog first appears.
			dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);	
			dialog.show();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends the logs as plain-text body under the subject "<app name> Logs". The chooser lets the
	 * user pick the mail app rather than sending directly.
	 */
	public static void sendEmail(Context context, String logs)
	{
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
		    new String[] {"help@support.example"});
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
		    context.getResources().getString(R.string.app_name) + " Logs"); 
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, logs);
		context.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
	}

	/**
	 * Does nothing unless the exception contains one of four rejected-credential substrings, as
	 * checked by SystemUtils.exceptionContains. On a match it sets invalid_grant, removes the
	 * three stored auth entries, and clears the googleAuth and istv session flags.
	 */
	public static void checkInvalidGrant(Context context, Throwable e)
	{
		if (SystemUtils.exceptionContains(e, "invalid credentials") || SystemUtils.exceptionContains(e, "invalid_grant") || SystemUtils.exceptionContains(e, "deleted_client") || SystemUtils.exceptionContains(e, "unauthorized_client"))
		{
			Bravazo.log("Sam - detected invalid grant", e);
			SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
			ed.putBoolean("invalid_grant", true);
			ed.remove("deviceAuth");
			ed.remove("googleAuth");
			ed.remove("2017oauth");
			// apply() writes the preference changes asynchronously. The session flags below are
			// then cleared through the application context, not the caller's context.
			ed.apply();
			SDKHelper.setSessionBoolean(Application.sInstance.getApplicationContext(), "googleAuth", false);
			SDKHelper.setSessionBoolean(Application.sInstance.getApplicationContext(), "istv", false);
		}
	}

}
