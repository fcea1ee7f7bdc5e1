/*
 * Builds authenticated HTTP requests for the photo service, downloads images to files or streams,
 * exchanges OAuth codes and refresh tokens, and does bitmap and EXIF work on local files. The
 * request methods follow one pattern: take the account from the Bravazo object when one is given,
 * log in through SnapBasicOperations, set User-Agent and Authorization headers, call HttpUtils,
 * and turn failures into a UserException carrying a string resource. getImage adds retry rules per
 * status code and passes the remaining codes to processStatusCode. getToken also calls
 * processStatusCode, after parsing a status out of the postForm error message. A map returned by
 * readExif can be passed straight to writeExif.
 */
package com.bravazo.gfolio.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;

import com.bravazo.gfolio.Application;
import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.SDKHelper;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.operations.SnapBasicOperations;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.storage.Account;
import com.bravazo.sharedlibrary.HttpUtils;
import com.bravazo.sharedlibrary.PhotoStorageUtils;
import com.bravazo.sharedlibrary.tasks.ICancelTask;

import java.util.concurrent.ThreadLocalRandom;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import javax.net.ssl.SSLHandshakeException;

import okhttp3.Response;

/**
 * All members are static, and the only fields are the two retry constants, so calls share no
 * mutable state.
 */
public class HttpHelpers
{
	/**
	 * The wait before getImage's single 429 retry is this base plus a random 0 to
	 * RATE_LIMIT_RETRY_JITTER_MS inclusive, giving 2000 to 3000 ms.
	 */
	private static final long RATE_LIMIT_RETRY_BASE_DELAY_MS = 2000L;
	private static final long RATE_LIMIT_RETRY_JITTER_MS = 1000L;

    /**
     * Sends a GET to adr and returns the body as a string. A non-null sn replaces the account
     * argument with its own account and logs it in first when it has a context; with sn null, the
     * given account is used as is. OAuth sessions are sent as a Bearer token, others in the
     * GoogleLogin form, and no Authorization header is sent without a session. Every failure,
     * including a UserException from login, is rethrown wrapped as a UserException with
     * error_json.
     */
    static public String getHTTPGetData(Bravazo sn, String adr, Account account) throws UserException
    {
        try
        {   
            if (sn != null)
            {
    			account = sn.getAccount();
                Context c = sn.getContext();
                if (c != null)
                {
                    SnapBasicOperations.login(c, account);
                }
            }
            Map<String, String> headers = new HashMap<String, String>();

            headers.put("Content-Type", "text/plain; charset=UTF-8");
            headers.put("User-Agent", "com.bravazo.gfolio/1.0 (gzip)");
            headers.put("GData-Version", "2");
            if (account != null && account.getSession() != null)
            {
                if (account.isOAuth())
                    headers.put("Authorization", "Bearer " + account.getSession());
                else
                    headers.put("Authorization", "GoogleLogin auth=" + account.getSession());
            }
            
            return HttpUtils.getString(adr, headers);
        }
        catch (Throwable e)
        {
            throw new UserException(R.string.error_json, e);
        }
    }

    /**
     * Posts args form-encoded to adr and returns the response body. sn and account are used as in
     * getHTTPGetData. With errorBody, the body of an error response is returned too, for callers
     * that read the error from it (e.g. "Error=CaptchaRequired").
     */
    static public String getHTTPPostData(String adr, Map<String, String> args, Bravazo sn, Account account, boolean errorBody) throws UserException
    {
        try
        {
            // Unlike getHTTPGetData, no login is done here and the session is always sent as a
            // Bearer token, whatever isOAuth returns.
            if (sn != null)
                account = sn.getAccount();
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("Content-Type", "application/x-www-form-urlencoded");
            headers.put("User-Agent", "com.bravazo.gfolio/1.0 (gzip)");
            if (account != null && account.getSession() != null)
                headers.put("Authorization", "Bearer " + account.getSession());
            // Builds the form body by URI-encoding each key and value, so a="x y" and b="1&2" give
            // a=x%20y&b=1%262, with the pairs in the map's iteration order.
            StringBuilder data = new StringBuilder();
            for (Map.Entry<String, String> arg : args.entrySet())
                data.append(data.length() > 0 ? "&" : "").append(Uri.encode(arg.getKey())).append('=').append(Uri.encode(arg.getValue()));
            try
            {
                return HttpUtils.postForm(adr, headers, data.toString());
            }
            catch (IOException e)
            {
                // postForm's message is the status, a space and the body.
                String msg = e.getMessage();
                // Without errorBody, or when the message has no space to split on, the IOException
                // reaches the outer catch and becomes a UserException. Example: with errorBody
                // set, a message "403 Error=CaptchaRequired" returns "Error=CaptchaRequired".
                if (!errorBody || msg == null || msg.indexOf(' ') < 0)
                    throw e;
                return msg.substring(msg.indexOf(' ') + 1);
            }
        }
        catch (Throwable e)
        {
            throw new UserException(R.string.error_json, e);
        }
    }
    
    /**
     * Saves adr into out without returning a stream, with the one 429 retry still available.
     */
    static public void getImage(ICancelTask cancellable, Bravazo sn, File out, String adr) throws UserException
    {
    	getImage(cancellable, sn, out, adr, false);
    }
    
    static public InputStream getImage(ICancelTask cancellable, Bravazo sn, File out, String adr, boolean load) throws UserException
    {
    	return getImage(cancellable, sn, out, adr, load, false);
    }
    
    /**
     * Fetches adr and either saves the body to out or, with load set, returns the open body
     * stream. It returns null without a request when the task is already cancelled or out exists
     * or has content, and also when the task is cancelled later or a wait or transfer is
     * interrupted. Status handling is one delayed retry on 429, one plain retry on 503, auth and
     * captcha checks on 401 and 403, a smaller image size on 404, and processStatusCode for the
     * rest. sn must be non-null because its account and context are read first.
     */
    static public InputStream getImage(ICancelTask cancellable, Bravazo sn, File out, String adr, boolean load, boolean isRetryAfter429) throws UserException
    {
    	String url = adr;
		Account account = sn.getAccount();
        Response con = null;
        Context context = sn.getContext();
        // Login runs before the headers are built, so the Authorization header reads the account's
        // session as it stands after login.
        if (context != null)
        {
            SnapBasicOperations.login(context, account);
        }
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("User-Agent", "com.bravazo.gfolio/1.0 (gzip)");
	    // The GData-Version and Authorization headers are added only when Constants.gFolio is set;
	    // otherwise only User-Agent is sent.
	    if (Constants.gFolio)
	    {
	        headers.put("GData-Version", "2");
	        if (account != null && account.getSession() != null)
	        {
	            if (account.isOAuth())
	                headers.put("Authorization", "Bearer " + account.getSession());
	            else
	                headers.put("Authorization", "GoogleLogin auth=" + account.getSession());
	        } 
	    }
        try
        {
    	    if (cancellable != null && cancellable.isCancelled())
    	        return null;
            // An existing or non-empty out file counts as already downloaded, so no request is
            // made; with load set, this also yields null rather than a stream.
            if (out != null && (out.length() > 0 || out.exists()))
            	return null;
            con = HttpUtils.getResponse(url, headers);		                      
    	    // Cancellation is checked again here, at the body stream and around the 429 wait; on
    	    // each of these null returns, the finally block closes any response still held.
    	    if (cancellable != null && cancellable.isCancelled())
    	        return null;
    	    
    	    int rc = con.code();
            if (Constants.DEBUG_HTTP)
                Bravazo.log("HTTP call status: " + rc + " for url: " + adr);
            // Only the first 429 is retried. The recursive call passes true, so a second 429 falls
            // through to processStatusCode, which throws error_json because 429 is above 404.
            if (rc == 429 && !isRetryAfter429)
            {
                long retryDelay = RATE_LIMIT_RETRY_BASE_DELAY_MS +
                        ThreadLocalRandom.current().nextLong(RATE_LIMIT_RETRY_JITTER_MS + 1);
                Bravazo.log("Image download returned 429; retrying once in " + retryDelay + "ms");
                // The response is closed and cleared before the wait, so it is not held open
                // during the sleep and the finally block does not close it a second time.
                con.close();
                con = null;
                // A cancel before or after the wait gives null. An interrupted wait throws
                // InterruptedIOException, which the catch below also turns into null.
                if (!waitForRateLimitRetry(cancellable, retryDelay))
                    return null;
                return getImage(cancellable, sn, out, adr, load, true);
            }
            
            // On 503 the request is repeated once after two seconds. Any status other than 200 on
            // that second try throws error_nophoto with the status; a 200 continues to the body
            // handling below.
            if (rc == HttpURLConnection.HTTP_UNAVAILABLE)
            {
                try { Thread.sleep(2000); } catch (Throwable e) {}
                con.close();
                con = HttpUtils.getResponse(adr, headers);
                rc = con.code();
                Bravazo.log("HTTP call status: " + rc + " for url: " + adr.replace("=normal", "=small"));
                if (rc != HttpURLConnection.HTTP_OK)
                    throw new UserException(rc, R.string.error_nophoto, null);
            }
            else if (rc == HttpURLConnection.HTTP_UNAUTHORIZED || rc == HttpURLConnection.HTTP_FORBIDDEN)
            {
                Bravazo.log("Experienced bad status code=" + rc);
        		// The whole error body is read into memory and searched for markers in lowercase,
        		// so letter case in the response does not matter.
        		InputStream stream = con.body().byteStream();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buffer = new byte[512];
                int bytesRead;
                while ((bytesRead = stream.read(buffer)) != -1)
                    bos.write(buffer, 0, bytesRead);
                stream.close();
                String response = new String(bos.toByteArray());
                
                // The markers are checked in this order, so a body containing both captcharequired
                // and invalidsecondfactor is handled as a captcha.
                if (response.toLowerCase(Locale.ROOT).contains("captcharequired"))
                {
                    SnapBasicOperations.checkCaptcha(response);
                }
                else if (response.toLowerCase(Locale.ROOT).contains("invalidsecondfactor"))
                {
                    throw new UserException(HttpURLConnection.HTTP_FORBIDDEN, R.string.error_twofactor, null);
                }
                else
                {
            		// mark the session as no longer valid
            		account.setExpired(true);
	                throw new UserException(HttpURLConnection.HTTP_FORBIDDEN, R.string.error_invalidsession, null);
                }
            }
            else if (rc == HttpURLConnection.HTTP_NOT_FOUND)
            {
            	// Sometimes a size isn't available, so retry with a smaller one
            	boolean replaced = false;
                // The three checks run in this order on the current URL, so each 404 steps down
                // one size: =s2048 and =s1920 become =s1600, and =s1600 becomes =s1024 on the next
                // 404. Example: =s1920 returns 404 and is retried at =s1600; another 404 retries
                // at =s1024; a further 404 finds nothing to replace and throws error_nophoto.
                if (url.contains("=s1600"))
                {
                	url = url.replace("=s1600", "=s1024");
                	replaced = true;
                }
                if (url.contains("=s1920"))
                {
                	url = url.replace("=s1920", "=s1600");
                	replaced = true;
                }
                if (url.contains("=s2048"))
                {
                	url = url.replace("=s2048", "=s1600");
                	replaced = true;
                }
                if (!replaced)
                {
                    throw new UserException(rc, R.string.error_nophoto, null);
                }
                Bravazo.log("Dana - replacing resolution and retrying with: " + url);
                try { Thread.sleep(250); } catch (Throwable e) {}
                // The retry passes the rewritten URL as adr and keeps isRetryAfter429 unchanged,
                // so a 429 retry that was already used stays used.
                return getImage(cancellable, sn, out, url, load, isRetryAfter429);
            }
            // Statuses not handled above, including the 200 after a 503 retry, go through
            // processStatusCode. It throws for 400, 401, 404 and anything above 404, and lets the
            // others through to the body handling.
            processStatusCode(account, rc);

            InputStream inputStream = con.body().byteStream();
    	    if (cancellable != null && cancellable.isCancelled())
    	    {
    	        inputStream.close();
    	        return null;
    	    }
    	    if (load)
    	    {
    	        // Cleared so the finally block leaves the returned body stream open.
    	        con = null;
    	        return inputStream;
    	    }
            // If out exists or has content by this point, the body is discarded and the file is
            // left as it is.
            if (out.length() > 0 || out.exists())
            {
                inputStream.close();
            }
            else
            {
                // The parent directory is created first so that FileOutputStream can open the
                // file. The copy uses 1 KB buffers. The inner finally closes the file stream even
                // when a read or write fails; the IOException handling below then deletes the
                // partial file when its directory is writable.
                PhotoStorageUtils.ensureParentDirectory(out);
                FileOutputStream outputStream = new FileOutputStream(out);
                BufferedOutputStream bufos = new BufferedOutputStream(outputStream, 1024);
                try
                {
                int bytesRead;
                byte[] buffer = new byte[1024];
                while ((bytesRead = inputStream.read(buffer)) != -1)
                {
                	bufos.write(buffer, 0, bytesRead);
                }
                bufos.flush();
            	outputStream.flush();
                bufos.close();
                }
                finally
                {
                outputStream.close();
                }
                inputStream.close();
            }
        }
        catch (InterruptedIOException x)
        {
            //need to delete the bad file
            if (out != null && out.exists())
            {
                Bravazo.log("Dana - deleting file: " + out.getName() + " due to interrupted exception");
                out.delete();
            }
            // This catch must stay before the IOException one because InterruptedIOException is a
            // subclass. An interrupted back-off or transfer ends as a null return, not an error; a
            // socket timeout, also one, is an error.
            if (x instanceof SocketTimeoutException)
                throw new UserException(R.string.error_json, x);
            return null;
        }
        catch (IllegalStateException e)
        {
            Bravazo.log("IllegalStateException", e);
            throw new UserException(R.string.error_json, e);
        }
        catch (IOException e)
        {
            // A non-writable parent directory is reported as error_nostorage, with no delete
            // attempted. Otherwise any partial file is removed before the error_json rethrow.
            if (out != null) 
            {
                File testFile = new File(out.getParent());
                if (!testFile.canWrite())
                {
                    throw new UserException(R.string.error_nostorage, e);
                }
                else if (out.exists())
                {
                    Bravazo.log("Dana - deleting file: " + out.getName() + " due to read exception");
                    out.delete();
                }
            }
            Bravazo.log("IOException", e);
            throw new UserException(R.string.error_json, e); 
        }
        catch (Throwable t)
        {
            // This branch also receives the UserExceptions thrown inside the try by the status
            // checks, so those delete any file at out before being rethrown unchanged.
            if (out != null && out.exists())
            {
                Bravazo.log("Dana - deleting file: " + out.getName() + " due to exception");
                out.delete();
            }
            throw t;
        }
        finally
        {
            // With load set, the success path clears con: the caller owns the returned body stream
            // and must close it, and closing the response here would cut that stream off.
            if (con != null)
            {
                try
                {
                    con.close();
                }
                catch (Throwable t)
                {
                    Bravazo.log("", t);
                }
            }
        }
        // Reached after a completed save to out, or after the body was discarded because out
        // already existed.
        return null;
    }

    /**
     * Returns true only when the task is still not cancelled after the full delay. It returns
     * false at once, without sleeping, if the task is already cancelled.
     */
    private static boolean waitForRateLimitRetry(ICancelTask cancellable, long retryDelay) throws InterruptedIOException
    {
        if (cancellable != null && cancellable.isCancelled())
            return false;
        try
        {
            Thread.sleep(retryDelay);
        }
        catch (InterruptedException e)
        {
            // The interrupt flag is set again so that callers further up still see it. The
            // InterruptedIOException lets getImage's interrupted-transfer catch end the download
            // with null instead of an error.
            Thread.currentThread().interrupt();
            InterruptedIOException e2 = new InterruptedIOException("Interrupted while waiting to retry HTTP 429");
            e2.initCause(e);
            throw e2;
        }
        return cancellable == null || !cancellable.isCancelled();
    }
    
    // Logs path diagnostics and creates each directory level of the path
    public static void mkdirs(String albPath)
    {
        File test = new File(albPath);
        Bravazo.log("Does path exist? " + test.exists() + " readable: " + test.canRead() + " writable: " + test.canWrite() + " isDirectory: " + test.isDirectory());

        // When the path already exists, only the first diagnostic line is logged and nothing is
        // created.
        if (!test.exists())
        {
            File test2 = new File("/mnt/emmc");
            Bravazo.log("For /mnt/emmc, exists: " + test2.exists() + " readable: " + test2.canRead() + " writable: " + test2.canWrite() + " isDirectory: " + test2.isDirectory());
            // The second diagnostic covers the prefix up to and including "/files"; for
            // "/x/files/a" that is "/x/files".
            test2 = new File(albPath.substring(0, albPath.indexOf("/files") + 6));
            Bravazo.log("For " + test2 + ", exists: " + test2.exists() + " readable: " + test2.canRead() + " writable: " + test2.canWrite() + " isDirectory: " + test2.isDirectory());
        
            // Each token extends newPath from the root, so "/a/b" tries mkdir on "/a/" and then on
            // "/a/b/". For levels that already exist, mkdir returns false, and that result is only
            // logged.
            StringTokenizer st = new StringTokenizer(albPath, "/");
            String newPath = "/";
            while (st.hasMoreTokens())
            {
                newPath += st.nextToken() + "/";
                File nf = new File(newPath);
                boolean val = nf.mkdir();
                Bravazo.log(" mkdir: " + newPath + " result: " + val);
            }
        }
    }

    /**
     * Null gives an empty string. Example: a<b & 'c' becomes a&lt;b &amp; &#039;c&#039;.
     */
    static public String forXML(String aText)
    {
		if (aText == null)
			return "";
		final StringBuilder result = new StringBuilder();
		final StringCharacterIterator iterator = new StringCharacterIterator(aText);
		char character = iterator.current();
		// For an empty string, current() returns DONE at once, so the loop never runs and an empty
		// result comes back.
		while (character != CharacterIterator.DONE)
		{
			// Only these five characters are replaced; every other character, including non-ASCII
			// ones, is copied unchanged.
			if (character == '<')
				result.append("&lt;");
			else if (character == '>')
				result.append("&gt;");
			else if (character == '\"')
				result.append("&quot;");
			else if (character == '\'')
				result.append("&#039;");
			else if (character == '&')
				result.append("&amp;");
			else
			{//the char is not a special one add it to the result as is
				result.append(character);
			}
			character = iterator.next();
		}
		return result.toString();
	}

    /**
     * Maps a status to an exception or to no action. 400 and any status above 404 give error_json;
     * 401 marks the account expired and gives error_invalidsession; 404 gives error_userunknown.
     * Other statuses, such as 200, 302 or 403, return normally. Each exception carries the status.
     * account is used only for 401 and must then be non-null.
     */
    static public void processStatusCode(Account account, int rc) throws UserException
    {
        Bravazo.log("rc: " + rc);
        if (rc == HttpURLConnection.HTTP_BAD_REQUEST)
        {
            throw new UserException(rc, R.string.error_json, null);
        }
        else if (rc == HttpURLConnection.HTTP_UNAUTHORIZED)
        {
            account.setExpired(true);
            throw new UserException(rc, R.string.error_invalidsession, null);
        }
        else if (rc == HttpURLConnection.HTTP_NOT_FOUND) 
        {
            throw new UserException(rc, R.string.error_userunknown, null);
        }
        else if (rc > HttpURLConnection.HTTP_NOT_FOUND) 
        {
            //400, 401 and 404 are handled above
            throw new UserException(rc, R.string.error_json, null);
        }
    }

	/**
	 * Posts to Google's OAuth token endpoint and returns the raw response body from
	 * HttpUtils.postForm. With refresh non-null, it sends a refresh_token grant. Otherwise it
	 * exchanges code with an authorization_code grant, or with the device grant type when
	 * refreshIsTV is set. The flags choose the client id, secret, redirect and endpoint; they are
	 * applied in order, so a later flag overrides an earlier one.
	 */
	static public String getToken(SharedPreferences preferences, String code, String refresh, boolean refreshIsOld, boolean refreshIsTV, boolean refreshIsGoogle, boolean getIsTV) throws UserException
	{
        Bravazo.log("getToken: refresh: " + (refresh != null));
		try
		{
            String urlString = "https://accounts.google.com/o/oauth2/token";
            String cid = Constants.OAUTH_CLIENTID;
            String redir = "&redirect_uri=" + Constants.OAUTH_REDIRECT;
            String sec = "";
            
            if (refreshIsOld)
            {
                cid = Constants.OAUTH_CLIENTID_OLD;
                sec = "&client_secret=" + Constants.OAUTH_SECRET;
                redir = "&redirect_uri=" + Constants.OAUTH_REDIRECT_OLD;
            }

            if (refreshIsTV)
            {
                cid = Constants.OAUTH_CLIENTID_TV;
                sec = "&client_secret=" + Constants.OAUTH_SECRET_TV;
                redir = "";
            }

            if (refreshIsGoogle)
            {
                urlString = "https://www.googleapis.com/oauth2/v4/token";
                cid = Constants.OAUTH_GOOGLE_CLIENTID;
                sec = "&client_secret=" + Constants.OAUTH_GOOGLE_SECRET;
                redir = "";
            }

            // getIsTV is applied last. With refreshIsTV also set, the request uses the TV_CLIENTID
            // values while the grant type still follows refreshIsTV.
            if (getIsTV)
            {
                cid = Constants.TV_CLIENTID;
                sec = "&client_secret=" + Constants.TV_SECRET;
                redir = "&redirect_uri=https://www.photoapps.example/oauth-callback/";
            }
			Map<String, String> headers = new HashMap<String, String>();
	        headers.put("Content-Type", "application/x-www-form-urlencoded");
	        headers.put("User-Agent", "com.bravazo.gfolio/1.0 (gzip)");
	        headers.put("Accept", "*/*");
			String data;
			// The redirect is sent only with the code grant; a refresh request never includes it.
			if (refresh != null)
                data = "client_id=" + cid + sec + "&refresh_token=" + Uri.encode(refresh) + "&grant_type=refresh_token";
            else
            {
                String gt = "authorization_code";
                if (refreshIsTV)
                    gt =  "http://oauth.net/grant_type/device/1.0";
            	data = "code=" + Uri.encode(code) + "&client_id=" + cid + sec + redir + "&grant_type=" + gt;
            }
            return HttpUtils.postForm(urlString, headers, data);
		}
        catch (SSLHandshakeException x)
        {
            //this may mean the device time is off
            throw new UserException(com.bravazo.sharedlibrary.R.string.device_time_maybe, x);
        }
		catch (Throwable e)
		{
		    // A UserException raised inside the try goes out unchanged instead of being wrapped a
		    // second time.
		    if (e instanceof UserException)
		        throw (UserException)e;
			Bravazo.log(" http helpers throwable", e);
	        if (e instanceof IOException)
	        {
	        	// The IOException message is split into a status, a space and a body. Example: 400
	        	// {"error":"invalid_grant"} gives rc 400 and msg as the JSON. If parsing fails,
	        	// for instance because there is no space or the message is null, rc stays 0, which
	        	// still counts as not OK below.
	        	int rc = 0;
	        	String msg = e.getMessage();
	        	try
	        	{
		        	int index = msg.indexOf(" ");
		        	rc = Integer.parseInt(msg.substring(0, index));
		        	msg = msg.substring(index + 1);
	        	}
	        	catch (Throwable t)
	        	{
	        		
	        	}
	            if (rc != HttpURLConnection.HTTP_OK)
	            {
	                Bravazo.log("HTTP call status: " + rc);                          
	
	            	Bravazo.log("Dana - response: " + msg);
	            	// With preferences given, any listed marker in the lowercased body sets
	            	// invalid_grant, removes the three stored auth keys, and clears the googleAuth
	            	// and istv session flags; failures in this step are ignored. Without
	            	// preferences, the stored state is left alone.
	            	if (preferences != null)
	            	{
		        		try
		        		{
			            	msg = msg.toLowerCase(Locale.ROOT);
			            	if (msg.contains("invalid_grant") || msg.contains("deleted_client") || msg.contains("unauthenticated") || msg.contains("invalid authentication") || msg.contains("invalid credentials") || msg.contains("invalid_client") || msg.contains("autherror"))
			            	{
			                    Bravazo.log("API failed with invalid_grant, setting to true for future notification");
		                		SharedPreferences.Editor editor = preferences.edit();
		                		editor.putBoolean("invalid_grant", true);
		                		editor.remove("deviceAuth");
		                		editor.remove("googleAuth");
		                		editor.remove("2017oauth");
		                		editor.apply();
		                        SDKHelper.setSessionBoolean(Application.sInstance.getApplicationContext(), "googleAuth", false);
		                        SDKHelper.setSessionBoolean(Application.sInstance.getApplicationContext(), "istv", false);
			            	}
		        		}
		        		catch (Throwable t)
		        		{
		        			
		        		}
	            	}
	        		// processStatusCode receives a new Account, so its 401 branch marks only that
	        		// new object expired. It throws for 400, 401, 404 and anything above 404. For
	        		// other statuses, including rc 0, control falls through to the error_json wrap
	        		// below.
	        		processStatusCode(new Account(), rc);
	            }
	        }
			throw new UserException(R.string.error_json, e);
		}
	}
  
    /**
     * Decodes the whole file at full size. When either side exceeds max(target, fallback), it
     * scales the bitmap so the longer side equals target, keeping the aspect ratio. Example: a
     * 4000x3000 file with target 1024 and fallback 800 uses 1024 as the limit and becomes
     * 1024x768. Returns null when the file cannot be decoded. As a static synchronized method, it
     * shares one lock with loadDownsampledBitmap, so only one of them decodes at a time.
     */
    public synchronized static Bitmap loadResizedBitmap(File f, int samplesize, int target, int fallback, boolean isRetry)
    {
        Bitmap bm = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        SDKHelper.setHighQuality(options);
        bm = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
        if (bm != null)
        {
        	if (target > fallback)
        		fallback = target;
        	if (fallback < bm.getWidth() || fallback < bm.getHeight())
        	{
        		// scale the longer side to the target, keeping the aspect ratio
        		int targetWidth = target;
        		int targetHeight = (int)((float)bm.getHeight() * (float)target / bm.getWidth());
        		if (bm.getWidth() < bm.getHeight())
        		{
        			targetWidth = (int)((float)bm.getWidth() * (float)target / bm.getHeight());
        			targetHeight = target;
        		}
           		bm = Bitmap.createScaledBitmap(bm, targetWidth, targetHeight, true);
        	}
        }
        return bm;
    }
	
    // Calculates a sample size that brings the larger side of the image near the target size.
    public static int calculateInSampleSize(BitmapFactory.Options options, int targetSize) 
    {
        // Raw height and width of image 
        final int height = options.outHeight; 
        final int width = options.outWidth; 
        int inSampleSize = 1; 
        // options must already hold outWidth and outHeight from a bounds-only decode. The larger
        // side divided by targetSize, plus one, is rounded: for 4000x3000 and target 1000 that is
        // round(4 + 1) = 5. When both sides are within targetSize, the result is 1.
        if (height > targetSize || width > targetSize) 
        { 
            // Calculate ratios of height and width to requested height and width 
            if (width > height)
            	inSampleSize = Math.round((float)width / (float)targetSize + 1.0f);
            else
            	inSampleSize = Math.round((float)height / (float)targetSize + 1.0f);
        }
        return inSampleSize; 
    }
    
    /**
     * Reads only the bounds first and picks a sample size against max(target, fallback) with
     * calculateInSampleSize. It then decodes at that sample size and, when this shrinks the image,
     * scales it so the shorter side becomes min(target, fallback). Returns null when the file
     * cannot be decoded.
     */
    public synchronized static Bitmap loadDownsampledBitmap(File f, int samplesize, int target, int fallback, boolean isRetry)
    {
        Bitmap bm = null;
        BitmapFactory.Options options;

        int sampleTarget = target;
        if (sampleTarget < fallback)
        	sampleTarget = fallback;
        
        // First decode with inJustDecodeBounds=true to check dimensions 
        options = new BitmapFactory.Options(); 
        options.inJustDecodeBounds = true; 
        BitmapFactory.decodeFile(f.getAbsolutePath(), options); 

        // Calculate inSampleSize 
        options.inSampleSize = calculateInSampleSize(options, sampleTarget); 
        
        // Decode bitmap with inSampleSize set 
        options.inJustDecodeBounds = false;
        SDKHelper.setHighQuality(options);
        bm = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
        
        // targetWidth and targetHeight both start as min(target, fallback). The shorter side is
        // set to that value and the longer side is scaled by the same factor. Example: a bitmap
        // decoded at 1200x1000 with target 1000 and fallback 800 gives scale 0.8 and a 960x800
        // result. A bitmap already at or below the computed size is returned unscaled.
        int targetWidth = target;
        int targetHeight = target;
        if (targetWidth >= fallback)
        	targetWidth = fallback;
    	if (targetHeight >= fallback)
        	targetHeight = fallback;
        if (bm != null)
        {
        	int width = bm.getWidth();
        	int height = bm.getHeight();
        	if (width < height)
        	{
        		float scale = (float)targetWidth / (float)width;
        		targetHeight = (int)((float)height * scale);
        	}
        	else
        	{
        		float scale = (float)targetWidth / (float)height;
        		targetWidth = (int)((float)width * scale);
        	}
			if (targetWidth < bm.getWidth() || targetHeight < bm.getHeight())
    		{
           		bm = Bitmap.createScaledBitmap(bm, targetWidth, targetHeight, true);
    		}
        }
        return bm;
    }
    
    /**
     * Reads 19 fixed tags from the file at path into a map keyed by tag name; a tag the file lacks
     * maps to null. Any failure, such as an unreadable file, is logged, and the entries gathered
     * so far are returned instead of an exception.
     */
    public static Map<String,String> readExif(String path) throws IOException
    {
        Map<String,String> exif = new HashMap<String,String>();
        try
        {
	        ExifInterface exifInterface = new ExifInterface(path);
	        String[] tags = new String[] {
	            ExifInterface.TAG_F_NUMBER,
	            ExifInterface.TAG_COPYRIGHT,
	            ExifInterface.TAG_DATETIME,
	            ExifInterface.TAG_EXPOSURE_TIME,
	            ExifInterface.TAG_EXPOSURE_BIAS_VALUE,
	            ExifInterface.TAG_FLASH,
	            ExifInterface.TAG_FOCAL_LENGTH,
	            ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM,
	            ExifInterface.TAG_GPS_LATITUDE,
	            ExifInterface.TAG_GPS_LONGITUDE,
	            ExifInterface.TAG_IMAGE_DESCRIPTION,
	            ExifInterface.TAG_ISO_SPEED_RATINGS,
	            ExifInterface.TAG_MAKE,
	            ExifInterface.TAG_METERING_MODE,
	            ExifInterface.TAG_MODEL,
	            ExifInterface.TAG_SATURATION, 
	            ExifInterface.TAG_SOFTWARE,
	            ExifInterface.TAG_COLOR_SPACE,
	            ExifInterface.TAG_WHITE_BALANCE,
	        };
	        
			for (String attr: tags)
			{
				String value = exifInterface.getAttribute(attr);
				exif.put(attr, value);
			}
        }
        catch (Throwable t)
        {
        	Bravazo.log("", t);
        }
        return exif;
    }
    
    /**
     * Sets each non-null value from exif on the file at path and saves once at the end. Null
     * entries, which readExif produces for absent tags, are skipped and leave the file's value
     * unchanged. Any failure is logged and swallowed, so callers cannot tell from the call whether
     * the save happened.
     */
    public static void writeExif(String path, Map<String,String> exif)
    {
    	try
    	{
	        ExifInterface exifInterface = new ExifInterface(path);
			for (String attr: exif.keySet())
			{
				String value = exif.get(attr);
				if (value != null)
					exifInterface.setAttribute(attr, value);
			}
			exifInterface.saveAttributes();
    	}
    	catch (Throwable t)
    	{
    		Bravazo.log("", t);
    	}
    }
}
