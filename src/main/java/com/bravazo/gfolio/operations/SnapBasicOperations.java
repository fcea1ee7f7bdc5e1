/*
 * Shared session and response-checking steps for the operation classes. login renews an expired
 * OAuth session by exchanging the stored refresh token, then saves the account and rebuilds client
 * state. It is synchronized, so concurrent callers cannot renew at the same time. processError and
 * checkCaptcha inspect a text response body and turn recognised failures into exceptions. The
 * image operations call login before each remote request.
 */
package com.bravazo.gfolio.operations;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.SDKHelper;
import com.bravazo.gfolio.exceptions.CaptchaRequiredException;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.http.HttpHelpers;
import com.bravazo.gfolio.storage.Account;
import com.bravazo.gfolio.storage.AccountFile;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SnapBasicOperations {
	
	static public String getURL() {
		return("http://api.smugmug.com/services/api/json/1.2.2/");
	}
	
	public static synchronized void login(Context context, Account account) throws UserException {
		// When the NFOLIO flag is set, login returns at once and nothing is renewed.
		if (Constants.NFOLIO)
			return;
		if (account != null && account.isOAuth()) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			try {
				String userName = account.getUser();
				String current = Bravazo.INSTANCE.getAccount().getUser();
				// The renewal is skipped when the given account's user differs from the active
				// one, with one null and one non-null counted as a mismatch. An error while
				// reading the active account is ignored, and the renewal goes on.
				if ((userName != null && current == null) || (userName == null && current != null) || (userName != null && !userName.equals(current))) {
					Bravazo.log("login returning, accounts do not match");
					return;
				}
			} catch (Throwable t) {
				
			}
			long now = System.currentTimeMillis();
			long time = SDKHelper.getSessionTime(context);
			// The session is marked expired once the saved session time is more than
			// EXPIRE_SESSION old, even if the account itself did not say so.
			if (time + Constants.EXPIRE_SESSION < now) {
				account.setExpired(true);
			}
			if (account.isExpired()) {
				boolean tv = SDKHelper.getSessionBoolean(context, "istv", false);
				
				String refreshToken = account.getRefreshToken();
				// The response is parsed as JSON below. A body without access_token throws
				// JSONException, which is only logged, so the account stays expired and nothing is
				// saved.
				String token = HttpHelpers.getToken(pref, null, refreshToken, !pref.getBoolean("2017oauth", false), pref.getBoolean("deviceAuth", false), SDKHelper.getSessionBoolean(context, "googleAuth", false), tv);
				try {
					JSONObject json = new JSONObject(token);
					String accessToken = json.getString("access_token");
					account.setExpired(false);
					account.setSession(accessToken);
					SDKHelper.setSessionTime(context);
					Date extime = new Date(System.currentTimeMillis() + Constants.EXPIRE_SESSION);
					Bravazo.log("writing new token which won't expire until: " + extime);
					SharedPreferences.Editor edit = pref.edit();
					edit.remove("invalid_grant");
					edit.apply();
		        	try {
		        		// Writes the account file with a list holding only this account. A write
		        		// failure is logged and does not undo the new session.
		        		FileOutputStream fos = SDKHelper.openFileOutput(context, AccountFile.FILENAME, Context.MODE_PRIVATE);
		        		List<Account> list = new ArrayList<Account>();
		        		list.add(account);
		        		AccountFile.write(pref, fos, list);
		        	} catch (Throwable e) { 
		        		Bravazo.log("Error saving account info to '" + AccountFile.FILENAME + "'", e); 
		        	}
		    		Bravazo.getInstance(context, account);
		    		Account.reloadDrive(context);
				} catch (JSONException e) {
					Bravazo.log("", e);
				}
			}
		}
	}
	
	/**
	 * Only bodies that start with "Error" are checked, and the first matching keyword picks the
	 * message. Any other Error body gets the generic unexpected-error text, and non-error bodies
	 * return without effect.
	 */
	public static void processError(String body) throws UserException {
		if (body.startsWith("Error")) {
			if (body.indexOf("BadAuthentication") != -1) {
				throw new UserException(R.string.error_login);
			}
			else if (body.indexOf("NotVerified") != -1) {
				throw new UserException(R.string.error_verify);
			}
			else if (body.indexOf("TermsNotAgreed") != -1) {
				throw new UserException(R.string.error_terms);
			}
			else 
				throw new UserException(R.string.error_unexpected);
		}
	}

	/**
	 * Expects the token after the first '=' and before "CaptchaUrl", and the URL up to the next
	 * "Error" after it, or to the end.
	 * The 11 skips "CaptchaUrl=", so with "CaptchaUrl" at 40 the URL starts at 51.
	 */
	public static void checkCaptcha(String body) throws CaptchaRequiredException {
		// Bodies without CaptchaRequired return normally; otherwise this method always ends by
		// throwing.
		if (body.indexOf("CaptchaRequired") == -1)
			return;
		int start = body.indexOf('=');
		int end = body.indexOf("CaptchaUrl");
		int errorIndex = body.indexOf("Error", end);
		if (errorIndex == -1)
			errorIndex = body.length();
		String token = body.substring(start+1, end);
		// skip past "CaptchaUrl="
		String url = body.substring(end+11, errorIndex);
		Bravazo.log("CaptchaToken: " + token);
		Bravazo.log("Captcha Url: " + url);
		throw new CaptchaRequiredException(token, url);
	}
	
	/**
	 * Always reports false.
	 */
	public static boolean ping() {
		return(false);
	}
	public static void logout(String session) throws UserException {
	}
}
