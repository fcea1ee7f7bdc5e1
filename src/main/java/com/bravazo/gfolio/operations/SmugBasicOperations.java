/*
 * Supplies the shared login used by the operations classes, plus parsers for error and captcha
 * text in a login response. An OAuth account renews its access token from the refresh token once
 * the stored session time is older than Constants.EXPIRE_SESSION, saves itself to the account file
 * and reloads the Drive client. Any other account reuses a still-fresh stored session key, or
 * posts its email and password to the ClientLogin endpoint and stores the returned Auth value. The
 * session time kept by SDKHelper is the shared state that decides whether a call goes to the
 * network.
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
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SmugBasicOperations
	{
	//----------------------------------------------------------------------------------------------
	public static String getURL()
		{
		return "http://api.smugmug.com/services/api/json/1.2.2/";
		}
	//----------------------------------------------------------------------------------------------
	public synchronized static void login(Context context, Account user) throws UserException
		{
		// Being static synchronized, login locks the SmugBasicOperations class, so concurrent
		// calls from any subclass run one at a time.
		if (user != null && user.isOAuth())
			{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			
			long sessionTime = SDKHelper.getSessionTime(context);
			
			// Example: with the session time at T, the account is marked expired once the clock
			// passes T + EXPIRE_SESSION; it stays marked until a renewal succeeds.
			if (sessionTime + Constants.EXPIRE_SESSION < System.currentTimeMillis()) // time to expire?
				{
				user.setExpired(true);
				}
			if (user.isExpired())
				{
				// The refresh token is exchanged for a new access token; the 2017oauth and
				// deviceAuth preferences are passed through to HttpHelpers.getToken.
				String json = HttpHelpers.getToken(null, null, user.getRefreshToken(), !prefs.getBoolean("2017oauth", false), prefs.getBoolean("deviceAuth", false), false, false);
				try
					{
					JSONObject post = new JSONObject(json);
					SmugMug.log("login json received");
					String accessToken = post.getString("access_token");
					// The new token and session time are set before the account is saved and
					// before the client is rebuilt.
					user.setExpired(false);
					user.setSession(accessToken);

					SDKHelper.setSessionTime(context);
					SmugMug.log("writing new token which won't expire until: " + (new Date(System.currentTimeMillis() + Constants.EXPIRE_SESSION)));
										
					try
						{
						// The file is rewritten holding only this account; a failure to save is
						// logged and does not stop the login.
						FileOutputStream fos = SDKHelper.openFileOutput(context, AccountFile.FILENAME, Context.MODE_PRIVATE);
						List<Account> users = new ArrayList<Account>();
						users.add(user);
						AccountFile.write(prefs, fos, users);
						}
					catch (Throwable t)
						{
						SmugMug.log("Error saving account info to '" + AccountFile.FILENAME + "'", t);
						}
					
					// Both calls run with the renewed account so later Drive requests use the new
					// token.
					SmugMug.getInstance(context, user);
					Account.reloadDrive(context);
					}
				catch (JSONException e)
					{
					// If the response is not valid JSON or lacks access_token, the error is only
					// logged: the account stays marked expired and login returns normally.
					SmugMug.log("", e);
					}
				}
			}
		else
			{
			// Unless captcha testing is forced, a stored session key younger than EXPIRE_SESSION
			// is reused without contacting the server.
			if (!Constants.FORCE_CAPTHA && context != null) // test captchas 
				{
				long sessionTime = SDKHelper.getSessionTime(context);
				if (sessionTime + Constants.EXPIRE_SESSION > System.currentTimeMillis()) // time to expire?
					{
					String sessionkey = SDKHelper.getSessionString(context, "sessionkey");
					user.setSession(sessionkey);
					return;
					}
				}
			SmugMug.log("auth email: " + user.getUser().trim());
			Map<String, String> args = new HashMap<String, String>();
			// With a null context no request is made and the account's session is left unchanged.
			if (context != null)
				{
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				// The altLogin preference limits the account type to GOOGLE; otherwise hosted
				// accounts are accepted too.
				if (prefs.getBoolean("altLogin", false))
					{
					args.put("accountType", "GOOGLE");
					}
				else
					{
					args.put("accountType", "HOSTED_OR_GOOGLE");
					}
				args.put("Email", user.getUser().trim());
				args.put("Passwd", user.getPassword());
				args.put("service", "lh2");
				args.put("source", "snapwoodapps-gfolio-2");
				
				String sessionString = HttpHelpers.getHTTPPostData("https://www.google.com/accounts/ClientLogin", args, null, null, true); 
				SmugMug.log("auth response received");
				// A two-factor rejection is raised as a 403 UserException before the generic
				// checks.
				if (sessionString != null && sessionString.toLowerCase(Locale.ROOT).contains("invalidsecondfactor"))
					throw new UserException(HttpURLConnection.HTTP_FORBIDDEN, R.string.error_twofactor, null);
				// The captcha check has to come first: if a captcha response also begins with
				// Error, processError would report it as unexpected.
				checkCaptcha(sessionString);
				processError(sessionString);
				String sessionkey = null;
				// Example: for SID=x\nAuth=abc\n the key starts five characters after the A,
				// skipping "Auth=", and ends at the next newline, giving abc; without a newline it
				// runs to the end.
				int index = sessionString.indexOf("Auth=");
				if (index != -1)
					{
					int index2 = sessionString.indexOf('\n', index + 1);
					if (index2 != -1)
						sessionkey = sessionString.substring(index + 5, index2);
					else
						sessionkey = sessionString.substring(index + 5);
					}
				// If no Auth= line is found, nothing is stored and the account keeps its old
				// session.
				if (sessionkey != null)
					{
					user.setSession(sessionkey);
					PreferenceManager.getDefaultSharedPreferences(context);
					SDKHelper.setSessionTime(context);
					SDKHelper.setSessionString(context, "sessionkey", sessionkey);
					SmugMug.log("writing new session which won't expire until: " + (new Date(System.currentTimeMillis() + Constants.EXPIRE_SESSION)));
					}
				}
			}
		}
	//----------------------------------------------------------------------------------------------
	public static void logout(String authToken) throws UserException
		{
		}
	//----------------------------------------------------------------------------------------------
	public static boolean ping()
		{
		return false;
		}
	//----------------------------------------------------------------------------------------------
	public static void processError(String response) throws UserException
		{
		// Only a response beginning with Error counts as a failure; the substrings are tested in
		// order, AccountDeleted and AccountDisabled share one message, and any other error maps to
		// error_unexpected.
		if (response.startsWith("Error"))
			{
			if (response.indexOf("BadAuthentication") != -1)
				throw new UserException(R.string.error_login);
			else if (response.indexOf("NotVerified") != -1)
				throw new UserException(R.string.error_verify);
			else if (response.indexOf("TermsNotAgreed") != -1)
				throw new UserException(R.string.error_terms);
			else if (response.indexOf("AccountDeleted") != -1)
				throw new UserException(R.string.error_invaliduser);
			else if (response.indexOf("AccountDisabled") != -1)
				throw new UserException(R.string.error_invaliduser);
			else
				throw new UserException(R.string.error_unexpected);
			}
		}
	//----------------------------------------------------------------------------------------------
	public static void checkCaptcha(String response) throws CaptchaRequiredException
		{
		// Throwing here stops login before any error or Auth parsing of the response.
		if (response.indexOf("CaptchaRequired") != -1)
			{
			// The token is the text between the first '=' and "CaptchaUrl". The URL starts 11
			// characters after "CaptchaUrl", which skips "CaptchaUrl=", and runs up to the next
			// "Error" after it, or to the end. This expects the token before CaptchaUrl.
			int eindex = response.indexOf('=');
			int captchaIndex = response.indexOf("CaptchaUrl");
			int errorIndex = response.indexOf("Error", captchaIndex);
			if (errorIndex == -1)
				errorIndex = response.length();
			String captchaToken = response.substring(eindex + 1, captchaIndex);
			String captchaUrl = response.substring(captchaIndex + 11, errorIndex);
	
			SmugMug.log("CaptchaToken: " + captchaToken);
			SmugMug.log("Captcha Url: " + captchaUrl);
			throw new CaptchaRequiredException(captchaToken, captchaUrl);
			}
		}
	}
