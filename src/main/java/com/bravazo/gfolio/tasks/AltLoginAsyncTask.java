/*
 * Completes an OAuth sign-in off the UI thread. It exchanges the authorization code for access and
 * refresh tokens, requires the granted scope to include Drive, looks up the account email, updates
 * the stored account list and saves the tokens. doInBackground never throws: it records any
 * failure in m_exception, and onPostExecute reads that field on the UI thread to show an error
 * dialog or return to SelectAlbumActivity. The activity passed in must implement IProgress,
 * because onPostExecute casts it. getUserName runs the same email lookup on its own and returns
 * null on any failure.
 */
package com.bravazo.gfolio.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.google.android.gms.security.ProviderInstaller;
import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.IProgress;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.SDKHelper;
import com.bravazo.gfolio.SelectAlbumActivity;
import com.bravazo.gfolio.SyncService;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.http.HttpHelpers;
import com.bravazo.gfolio.operations.SnapBasicOperations;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.storage.Account;
import com.bravazo.gfolio.storage.AccountFile;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.PhotoUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONObject;

public class AltLoginAsyncTask extends AsyncTask<Object, Void, Object> {
	private Activity m_activity = null;
	/**
	 * Null means success; set in doInBackground on any failure and read by onPostExecute to choose
	 * between the error dialog and normal navigation.
	 */
	public UserException m_exception = null;
	private String m_token = null;
	private String m_refreshToken = null;
	/**
	 * The currentUser preference as it was before this login; together with m_editAccount it
	 * decides whether an existing list entry is replaced.
	 */
	private String m_oldUser = null;
	/**
	 * Stays empty unless the add or edit branch fills it with the email returned by the userinfo
	 * lookup.
	 */
	private String m_newUser = "";
	private String m_code = null;
	/**
	 * addAccount appends the new user and editAccount replaces m_oldUser in the list; googleAuth
	 * and tv go to the token exchange and are saved as session flags at the end.
	 */
	private boolean m_addAccount = false, m_editAccount = false, mGoogleAuth, mTV;
	
	public AltLoginAsyncTask(Activity activity, String code, boolean addAccount, boolean editAccount, boolean googleAuth, boolean tv) { 
		super(); 
		this.m_activity = activity;
		this.m_code = code;
		this.m_addAccount = addAccount;
		this.m_editAccount = editAccount;
		this.mGoogleAuth = googleAuth;
		this.mTV = tv;
	}	

	@Override
	public Object doInBackground(Object... params) {
		try {
			// The security provider update is skipped when the store flag is set; a failure is
			// only logged, so login goes on with the existing provider.
			if (!Constants.AMAZON) {
				try {
					ProviderInstaller.installIfNeeded(m_activity.getApplicationContext());
				} catch (Throwable th) {
					Bravazo.log("Unable to update certs", th);
				}
			}
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(m_activity);
			m_oldUser = preferences.getString("currentUser", null);
			Bravazo.log("LoginAsyncTask::currentuser=" + m_oldUser);

			// These flags are applied before any network work, so they are reset and the session
			// time is deleted even if the exchange later fails.
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("2017oauth", true);
			editor.remove("deviceAuth");
			editor.remove("invalid_grant");
			editor.apply();
			SDKHelper.deleteSessionTime(m_activity);

			String jsonData = null;
			// The code "tester" skips the token exchange: the access token is set to a fixed
			// string and the refresh token is read from the session store.
			if ("tester".equals(m_code)) {
				m_token = "token";
				m_refreshToken = SDKHelper.getSessionString(m_activity, "refreshToken");
			} else {
				jsonData = HttpHelpers.getToken(null, m_code, null, false, false, mGoogleAuth, mTV);
				JSONObject json = new JSONObject(jsonData);
				String scope = json.getString("scope");
				// If the granted scope string lacks the Drive scope, the UserException (403,
				// error_scopes) is caught below and shown as a dialog before any tokens are saved.
				if (!scope.contains("https://www.googleapis.com/auth/drive")) {
					throw new UserException(403, R.string.error_scopes, null);
				}
				m_token = json.getString("access_token");
				m_refreshToken = json.getString("refresh_token");
			}
			
			Account account = new Account();
			account.setRefreshToken(m_refreshToken);
			account.setSession(m_token);
			// For "tester", login goes through SnapBasicOperations and the account is then
			// replaced by the one read back from the account file, so the userinfo request below
			// uses those stored credentials.
			if (m_code != null && m_code.equals("tester")) {
				SDKHelper.setSessionBoolean(m_activity, "istv", true);
				SnapBasicOperations.login(m_activity, account);
				account = AccountFile.read(preferences, SDKHelper.openFileInput(m_activity, AccountFile.FILENAME));
			}
			// A plain login only registers the email for in-app purchases. Add, and edit with a
			// known old user, first stop sync and keep the email in m_newUser for the list update.
			// Example: addAccount=true takes the else branch.
			if (!m_addAccount && !(m_editAccount && m_oldUser != null)) {
				String userJson = HttpHelpers.getHTTPGetData(null, "https://www.googleapis.com/oauth2/v1/userinfo?alt=json", account);
				JSONObject userObj = new JSONObject(userJson);
				String email = userObj.getString("email");
				if (email != null && !Constants.AMAZON_STORE && !IAP.isRegistered(m_activity)) {
					IAP.registerGooglePlay(m_activity.getApplicationContext(), email);
				} else if (email != null) {
					IAP.saveGooglePlayUser(m_activity, email);
					if (IAP.needsGooglePlayRegistration(m_activity)) {
						IAP.registerGooglePlay(m_activity.getApplicationContext(), email);
					}
				}
			} else {
				// Sync is told to stop before the account list changes; any failure to start the
				// service is ignored.
				try { // stop sync
					Intent serviceIntent = new Intent();
					serviceIntent.setClass(m_activity, SyncService.class);
					serviceIntent.putExtra("forceoff", true);
					m_activity.startService(serviceIntent);
				} catch (Throwable th) {}
				String userJson = HttpHelpers.getHTTPGetData(null, "https://www.googleapis.com/oauth2/v1/userinfo?alt=json", account);
				JSONObject userObj = new JSONObject(userJson);
				m_newUser = userObj.getString("email");
				if (m_newUser != null && !Constants.AMAZON_STORE && !IAP.isRegistered(m_activity)) {
					IAP.registerGooglePlay(m_activity.getApplicationContext(), m_newUser);
				} else if (m_newUser != null) {
					IAP.saveGooglePlayUser(m_activity, m_newUser);
					if (IAP.needsGooglePlayRegistration(m_activity)) {
						IAP.registerGooglePlay(m_activity.getApplicationContext(), m_newUser);
					}
				}
			}

			// Appends the email with "<&&>" as the separator. Example: "a@x<&&>b@x" plus c@x gives
			// "a@x<&&>b@x<&&>c@x", and currentUser becomes c@x.
			if (m_addAccount) {
				Bravazo.log("After login, add account: " + m_newUser);
				String value = null;
				String userAccounts = preferences.getString("userAccounts", null);
				
				value = m_newUser;
				if (userAccounts != null) {
					value = userAccounts  + "<&&>" + value;
				}
				
				editor = preferences.edit();
				Bravazo.log("userAccounts: " + value);
				editor.putString("userAccounts", value);
				editor.putString("currentUser", m_newUser);
				SDKHelper.commit(editor);
			} else if (m_editAccount && m_oldUser != null) {
				String userAccounts = preferences.getString("userAccounts", null);
				Bravazo.log("After login, edit accounts: " + userAccounts);
				if (userAccounts != null) {
					String value = "";
					editor = preferences.edit();
					StringTokenizer st = new StringTokenizer(userAccounts, "<&&>");
					while (st.hasMoreElements()) {
						String user = st.nextToken();
						if (m_oldUser.equals(user)) {
							if (value.equals("")) {
								value = m_newUser;
							} else {
								value = value  + "<&&>" + m_newUser;
							}
						} else {
							if (value.equals("")) {
								value = user;
							} else {
								value = value  + "<&&>" + user;
							}
						}
					}
					Bravazo.log("userAccounts: " + value);
					editor.putString("userAccounts", value);
					editor.putString("currentUser", m_newUser);
					SDKHelper.commit(editor);
				}
			}
			
			// Writes a one-element account list holding the new tokens and initialises Bravazo
			// with it; a write failure is only logged, so the login still counts as successful.
			if (!"tester".equals(m_code)) {
				List<Account> accounts = new ArrayList<Account>();
				Account a = new Account();
				a.setRefreshToken(m_refreshToken);
				a.setSession(m_token);
				accounts.add(a);
				try {
					AccountFile.write(preferences, SDKHelper.openFileOutput(m_activity, AccountFile.FILENAME, Context.MODE_PRIVATE), accounts);
					Bravazo.getInstance(m_activity, a);
				} catch (Throwable th) {
					Bravazo.log("Error saving account info to '" + AccountFile.FILENAME + "'", th);
				}
			}
			
			// Reached only when nothing above threw, so both session flags reflect a completed
			// login.
			SDKHelper.setSessionBoolean(m_activity, "istv", mTV);
			Bravazo.log("Sam - writing google auth: " + mGoogleAuth);
			SDKHelper.setSessionBoolean(m_activity, "googleAuth", mGoogleAuth);
		} catch (UserException ex) {
			m_exception = ex;
			Bravazo.log("", ex);
		} catch (Throwable ex) {
			m_exception = new UserException(600, R.string.error_json, ex);
			Bravazo.log("", ex);
		}
		// The result is always null; the outcome is passed to onPostExecute through the fields.
		return null;
	}

	/**
	 * Runs on the UI thread. Both outcomes go to SelectAlbumActivity with FLAG_ACTIVITY_CLEAR_TOP
	 * and finish this activity; on error this happens only after the dialog's OK is pressed.
	 */
	@Override
	public void onPostExecute(Object data) { 
		((IProgress) m_activity).stopProgress();

		Intent intent;
		if (m_exception != null) { 
			String msg = PhotoUtils.exceptionMessage(m_activity, m_exception, m_activity.getResources().getString(m_exception.getResourceText()));
			Constants.showOKDialog(m_activity, R.string.dialog_error, msg, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(m_activity, SelectAlbumActivity.class);
		            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		            m_activity.startActivity(intent);
		            m_activity.finish();
				}});
			return;
		}
			intent = new Intent(m_activity, SelectAlbumActivity.class); 
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Mirrors the branch condition in doInBackground: when the account list changed, the
            // album screen is asked to refresh.
            if (m_addAccount || (m_editAccount && m_oldUser != null)) {
            	intent.putExtra("forceRefresh", true);
            }
            m_activity.startActivity(intent); 
            m_activity.finish();
    }
	
	/**
	 * Blocking userinfo lookup for any account; any error is logged and gives null.
	 */
	public static String getUserName(Account account) {
		String user = null;
		try {
			String userJson = HttpHelpers.getHTTPGetData(null, "https://www.googleapis.com/oauth2/v1/userinfo?alt=json", account);
			user = new JSONObject(userJson).getString("email");
		} catch (Throwable th) {
			Bravazo.log("", th);
		}
		return user;
	}
}
