/*
 * Stand-in for the billing and licence services (Google Play Billing, Amazon IAP, web purchases
 * and the vendor's licence server), which can't be reached here. The billing store answers
 * "unpaid": it holds no purchase. The licence server refuses every registration and support
 * code. The trial is the library's own rule and stays in force:
 * it lasts RemoteConfig "trial_days" from "first_seen_time", stored at the first start.
 */
package com.bravazo.sharedlibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Licence state: what the store says was bought, and the trial.
 */
public class IAP {

    /**
     * The app sets this flag for users of its paid store build. It grants nothing here: only a
     * purchase in the billing store or the running trial entitles.
     */
    public static final String ENTITLEMENT_STANDARD = "entitlement_standard";
    /** The bundle bought with a business licence: "business" or "standard". */
    public static final String IAP_BUNDLE = "iap_bundle";
    /** The e-mail the licence server registered the purchases to. */
    public static final String IAP_REGISTERED_EMAIL = "iap_registered_email";

    static final String PRODUCT_SUBSCRIPTION = "subscription";
    static final String PRODUCT_LIFETIME = "lifetime";
    static final String PRODUCT_BUSINESS = "business";
    static final String PRODUCT_LIMITED_BUSINESS = "limited_business";
    static final String PRODUCT_BUNDLE_STANDARD = "bundle_standard";
    static final String PRODUCT_BUNDLE_BUSINESS = "bundle_business";

    private static final String PREF_FIRST_SEEN = "first_seen_time";
    private static final String PREF_HAS_BEEN_SUBSCRIBER = "has_been_subscriber";
    private static final String PREF_GOOGLE_PLAY_USER = "iap_google_play_user";
    private static final String PREF_SLIDESHOWS = "iap_slideshows";
    /** Trial users start this many slideshows before one shows the purchase screen instead. */
    private static final int SLIDESHOWS_BEFORE_PROMPT = 5;

    /** The billing store's own record of purchases; nothing writes it here. */
    private static final String STORE_FILE = "iap_billing_store";
    private static final String STORE_PURCHASES = "purchases";

    private static final String TAG = "IAP";

    private static boolean sStarted = false;

    /**
     * Sets up the store connection (Amazon or Google Play, with the app's store key; there is
     * no store to connect to here) and records the first start, from which the trial runs.
     */
    public static void init(Context context, String key, boolean amazon) {
        sStarted = true;
        firstSeen(context);
    }

    private static Set<String> purchases(Context context) {
        SharedPreferences store = context.getSharedPreferences(STORE_FILE, Context.MODE_PRIVATE);
        return store.getStringSet(STORE_PURCHASES, Collections.<String>emptySet());
    }

    private static boolean hasPurchase(Context context) {
        return !purchases(context).isEmpty();
    }

    /**
     * The time of the first start; a start without one records the current time.
     */
    private static long firstSeen(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long first = prefs.getLong(PREF_FIRST_SEEN, 0);
        if (first == 0) {
            first = System.currentTimeMillis();
            prefs.edit().putLong(PREF_FIRST_SEEN, first).apply();
        }
        return first;
    }

    /**
     * Milliseconds left of the trial, 0 once it has ended, and never more than the trial (a
     * clock set before the first start gives the whole trial, no more).
     */
    public static long trialRemaining(Context context) {
        long trial = TimeUnit.DAYS.toMillis(RemoteConfig.number("trial_days"));
        return Math.max(0, Math.min(trial, firstSeen(context) + trial - System.currentTimeMillis()));
    }

    /**
     * Nothing bought, and the trial still running.
     */
    public static boolean isTrial(Context context) {
        return !hasPurchase(context) && trialRemaining(context) > 0;
    }

    public static boolean isEntitled(Context context) {
        return hasPurchase(context) || isTrial(context);
    }

    public static boolean isSubscription(Context context) {
        return purchases(context).contains(PRODUCT_SUBSCRIPTION);
    }

    public static boolean isLifetime(Context context) {
        return purchases(context).contains(PRODUCT_LIFETIME);
    }

    public static boolean isBusiness(Context context) {
        Set<String> purchases = purchases(context);
        return purchases.contains(PRODUCT_BUSINESS) || purchases.contains(PRODUCT_BUNDLE_BUSINESS);
    }

    public static boolean isLimitedBusiness(Context context) {
        return purchases(context).contains(PRODUCT_LIMITED_BUSINESS);
    }

    public static boolean isBundle(Context context) {
        return queryBundlePurchase(context) != null;
    }

    /**
     * "business" or "standard" for a bundle purchase, else null.
     */
    public static String queryBundlePurchase(Context context) {
        Set<String> purchases = purchases(context);
        if (purchases.contains(PRODUCT_BUNDLE_BUSINESS))
            return "business";
        if (purchases.contains(PRODUCT_BUNDLE_STANDARD))
            return "standard";
        return null;
    }

    /**
     * Whether this build is the free one that sells its licence in the app (with a trial).
     */
    public static boolean isFree() {
        return RemoteConfig.bool("iap_free");
    }

    /**
     * A limited business licence is asked to upgrade before it opens an album.
     */
    public static boolean promptBusinessUpgrade(Context context) {
        return isLimitedBusiness(context);
    }

    /**
     * The purchase screen can be shown once the store was set up.
     */
    public static boolean canShow() {
        return sStarted;
    }

    /**
     * A summary of the licence for the settings screen.
     */
    public static String getCurrentLicense(Context context) {
        int id;
        if (isBusiness(context))
            id = R.string.iap_license_business;
        else if (isLimitedBusiness(context))
            id = R.string.iap_license_limited_business;
        else if (isLifetime(context) || isBundle(context))
            id = R.string.iap_license_lifetime;
        else if (isSubscription(context))
            id = R.string.iap_license_subscription;
        else if (isTrial(context))
            id = R.string.iap_license_trial;
        else
            id = R.string.iap_license_none;
        return context.getResources().getString(id);
    }

    /**
     * Asks the store again for the purchases and keeps what the app reads from them.
     */
    public static void refreshPurchases(Activity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = prefs.edit();
        if (isSubscription(activity))
            editor.putBoolean(PREF_HAS_BEEN_SUBSCRIBER, true);
        String bundle = queryBundlePurchase(activity);
        if (bundle != null)
            editor.putString(IAP_BUNDLE, bundle);
        else
            editor.remove(IAP_BUNDLE);
        editor.apply();
    }

    public static boolean isRegistered(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(IAP_REGISTERED_EMAIL, null) != null;
    }

    /**
     * Would confirm the registration kept from before with the licence server, which refuses.
     */
    public static void registerExisting(Context context) {
        Log.i(TAG, "No licence server here; existing registration not confirmed");
    }

    /**
     * Would register the Google Play purchases to this user with the licence server, which
     * refuses, so nothing is registered. Called off the UI thread.
     */
    public static void registerGooglePlay(Context context, String user) {
        Log.i(TAG, "No licence server here; Google Play registration refused");
    }

    public static void registerAmazon(Context context) {
        Log.i(TAG, "No licence server here; Amazon registration refused");
    }

    /**
     * Keeps the signed-in user, to whom the purchases should be registered.
     */
    public static void saveGooglePlayUser(Context context, String user) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(PREF_GOOGLE_PLAY_USER, user);
        editor.apply();
    }

    /**
     * The saved user is not the one the purchases are registered to.
     */
    public static boolean needsGooglePlayRegistration(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String user = prefs.getString(PREF_GOOGLE_PLAY_USER, null);
        return user != null && !user.equals(prefs.getString(IAP_REGISTERED_EMAIL, null));
    }

    public static void logout(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.remove(IAP_REGISTERED_EMAIL);
        editor.remove(PREF_GOOGLE_PLAY_USER);
        editor.remove(IAP_BUNDLE);
        editor.apply();
    }

    public static void show(Activity activity) {
        show(activity, false);
    }

    public static void show(Activity activity, boolean business) {
        show(activity, business, false);
    }

    /**
     * Opens the purchase screen ("onboarding" when it follows the start wizard's trial page; the
     * stand-in screen shows the same either way).
     */
    public static void show(Activity activity, boolean business, boolean onboarding) {
        Intent intent = new Intent(activity, IAPActivity.class);
        intent.putExtra(IAPActivity.BUSINESS, business);
        activity.startActivity(intent);
    }

    public static void incrementSlideshow(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putInt(PREF_SLIDESHOWS, prefs.getInt(PREF_SLIDESHOWS, 0) + 1).apply();
    }

    public static boolean canShowOnSlideshow(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_SLIDESHOWS, 0) >= SLIDESHOWS_BEFORE_PROMPT;
    }

    /**
     * Shows the purchase screen in place of a slideshow and starts the count again.
     */
    public static void showOnSlideshow(Activity activity) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt(PREF_SLIDESHOWS, 0).apply();
        show(activity);
    }

    /**
     * Asks for a support code, which the licence server would turn into a licence; it refuses.
     */
    public static void addSupportCode(final Activity activity) {
        final EditText code = new EditText(activity);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.iap_support_code_title)
                .setView(code)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(activity, R.string.iap_support_code_refused, Toast.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
