/*
 * Holds one set of Drive credentials and turns it into a single text line that AccountFile reads
 * and writes. The credentials are either an OAuth session token with a refresh token, or a
 * user/password pair. The static getDrive builds a Drive client from the account restored from the
 * account file and adds the session as a Bearer header on every request. reloadDrive clears the
 * static DRIVE and ACCOUNT first, so the next build starts from current credentials.
 */
package com.bravazo.gfolio.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.bravazo.gfolio.SDKHelper;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.HttpUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Account implements Comparable, Serializable {
  private String          m_user          = null;
  private String          m_password      = null;
  /**
   * Defaults to true, and only the user/password constructor turns it off; it decides which of the
   * two line formats toString writes.
   */
  private boolean         m_oauth         = (true);
  private boolean         m_expired       = (false);
  private String          m_refreshToken  = null;

  private String          m_session       = null;
  private String          m_accountType   = null;
  private String          m_fileSizeLimit = null;
  /**
   * The client and the account it was built for, cached by getDrive and cleared by reloadDrive.
   */
  private static Drive DRIVE;
  public static Account ACCOUNT;

  public Account() {
    this.m_oauth = true;
  }
  
  public Account(String user, String password) {
    this.m_oauth = false;
    m_user = user;
    m_password = password;
  }
  
  /**
   * Clearing both statics before calling getDrive forces a new client even if the restored account
   * would match the cached one.
   */
  public static synchronized void reloadDrive(final Context context) {
    DRIVE = null;
    ACCOUNT = null;
    getDrive(context);
  }
  
  /**
   * Restores the account from disk on every call. The cached DRIVE is returned only when
   * ACCOUNT.equals the restored account; otherwise both statics are replaced with the new account
   * and a newly built client.
   */
  public static synchronized Drive getDrive(final Context context) {
    final Account account = restore(context);
    if (ACCOUNT != null && ACCOUNT.equals(account)) {
      return DRIVE;
    }
    ACCOUNT = account;
    // The initializer captures this account, so each request reads its session at send time. With
    // a null account or a null session, the request gets empty headers and no Authorization
    // header.
    Drive.Builder builder = new Drive.Builder(new NetHttpTransport(), new GsonFactory(), new HttpRequestInitializer() {
      @Override
      public void initialize(HttpRequest httpRequest) throws IOException {
        final HttpHeaders headers = new HttpHeaders();
        if (account != null && account.getSession() != null) {
          final List<String> values = new ArrayList<String>();
          values.add("Bearer "+account.getSession());
          headers.put("Authorization", values);
        }
        // setHeaders replaces whatever headers the request already had.
        httpRequest.setHeaders(headers);
      }
    });
    // An empty GOOGLE_ROOT keeps the library's default root URL.
    if (!HttpUtils.GOOGLE_ROOT.isEmpty()) {
      builder.setRootUrl(HttpUtils.GOOGLE_ROOT);
    }
    DRIVE = builder.build();
    return DRIVE;
  }
  
  /**
   * Logs and returns null when the file is missing or reading fails for any reason, so callers of
   * restore and getDrive must accept a null account. AccountFile.read keeps only the last line of
   * the file.
   */
  public static synchronized Account restore(final Context context) {
    try {
      final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
      final FileInputStream fis = SDKHelper.openFileInput(context, AccountFile.FILENAME);
      return AccountFile.read(prefs, fis);
    }
    catch (FileNotFoundException e) {
      Bravazo.log("Account file "+AccountFile.FILENAME+" was not found.");
    }
    catch (Throwable e) {
      Bravazo.log("Error opening account file '"+AccountFile.FILENAME+"'", e);
    }
    return (null);
  }

  public boolean isOAuth() {
    return (m_oauth);
  }

  public boolean isExpired() {
    return (m_expired);
  }

  public void setExpired(boolean expired) {
    m_expired = expired;
  }
  
  public void setUser(String _user) {
    m_user = _user;
  }
  
  public String getUser() {
    return (m_user);
  }
  
  public String getRefreshToken() {
    return m_refreshToken;
  }
  
  public void setRefreshToken(String token) {
    m_refreshToken = token;
  }
  
  /**
   * Needs a non-null user. Cuts at the first '@', so "user@host" gives "user"; a name without '@'
   * comes back unchanged.
   */
  public String getBaseUser() {
    String _user = getUser();
    int index = _user.indexOf('@');
    if (index != -1)
      _user = _user.substring(0, index);
    return (_user);
  }

  public String getPassword() {
    return m_password;
  }

  public void setPassword(String _password) {
    m_password = _password;
  }

  public void setSession(String _session) {
    m_session = _session;
  }

  public String getSession() {
    return m_session;
  }

  public void setFileSizeLimit(String _fileSizeLimit) {
    m_fileSizeLimit = _fileSizeLimit;
  }
  
  public String getFileSizeLimit() {
    return m_fileSizeLimit;
  }

  public void setAccountType(String _accountType) {
    m_accountType = _accountType;
  }
  
  public String getAccountType() {
    return m_accountType;
  }
  
  /**
   * Reverses toString. A line containing ::RT:: becomes an OAuth account: for "::T::abc::RT::xyz"
   * the session is "abc", the text between the markers, and the refresh token is "xyz". Any other
   * line is parsed as ::U::user::PW::password, and the first marker must come before the second or
   * substring throws.
   */
  public static Account fromData(String data) {
    if (data.indexOf("::RT::") != -1) {
      int index = data.indexOf("::T::");
      int index2 = data.indexOf("::RT::");
      String session = data.substring(index+5, index2);
      String refreshToken = data.substring(index2+6, data.length());
      Account account = new Account();
      account.setSession(session);
      account.setRefreshToken(refreshToken);
      return account;
    }
    int index = data.indexOf("::U::");
    int index2 = data.indexOf("::PW::");
    String user = data.substring(index+5, index2);
    String password = data.substring(index2+6, data.length());
    return new Account(user, password);
  }
  
  /**
   * A null field is written as the text "null", and fromData reads it back as that string.
   */
  public String toString() {
    if (isOAuth()) {
      return "::T::"+m_session+"::RT::"+m_refreshToken;
    }
    return "::U::"+m_user+"::PW::"+m_password;
  }

  /**
   * Compares the serialized lines, so a sort puts OAuth lines ("::T::") before password lines
   * ("::U::") because 'T' comes before 'U'. A null argument compares as equal.
   */
  @Override
  public int compareTo(Object o) {
    if (o == null)
      return (0);
    return (toString().compareTo(o.toString()));
  }
}
