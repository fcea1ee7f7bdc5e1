/*
 * Reads and writes the account file, which holds one serialized Account per line. The
 * single-account read/write pair works in plain text, and the last line read wins. The list forms
 * add optional encryption: an RSA key pair in the Android Keystore, under an alias built from the
 * currentUser preference, wraps a random AES key. AES-GCM then encrypts all lines into one Base64
 * line, and the wrapped key and IV are kept in the session strings keystore_aes and
 * keystore_aes_iv, gated by the use_keystore flag. The list read decrypts, parses and sorts the
 * accounts, then rewrites the file through the list write.
 */
package com.bravazo.gfolio.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.SDKHelper;
import com.bravazo.gfolio.operations.Bravazo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AccountFile {
  public static String FILENAME = "ACCOUNTS";
  /**
   * The Amazon store build flag turns keystore encryption off completely, and every keystore
   * branch checks this flag first.
   */
  public static boolean KEYSTORE = !Constants.AMAZON_STORE;


  public static final Account read(SharedPreferences sPrefs, FileInputStream fis) throws Throwable {
    // read the token lines; the last one wins
    Account account = null;
    InputStreamReader isr = null;
    // Without the utf8Account flag, the reader uses the platform default charset.
    if (sPrefs.getBoolean("utf8Account", false)) {
      isr = new InputStreamReader(fis, "UTF-8");
    }
    else {
      isr = new InputStreamReader(fis);
    }
    BufferedReader br = new BufferedReader(isr, 8192);
    try {
      // Each line replaces the previous result, so a file with several accounts yields the last
      // one and an empty file yields null.
      while (br.ready()) {
        String data = br.readLine();
        if (data != null) {
          account = Account.fromData(data);
        }
      }
    }
    finally {
      br.close();
      fis.close();
    }
    return account;
  }
  
  /**
   * Keeps only the first account; an empty list throws IndexOutOfBoundsException.
   */
  public static final void write(SharedPreferences sPrefs, FileOutputStream output, List<Account> accounts) throws Throwable {
    write(sPrefs, output, accounts.get(0));
  }
  
  /**
   * Commits utf8Account before writing, so a later read decodes the file as UTF-8.
   */
  public static final void write(SharedPreferences sPrefs, FileOutputStream output, Account account) throws Throwable {
    final SharedPreferences.Editor edit = sPrefs.edit();
    edit.putBoolean("utf8Account", true);
    SDKHelper.commit(edit);
    
    BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(output));
    bw.write(account+"\n");
    bw.flush();
    bw.close();
  }

  /**
   * Joins all lines with "\n" first, because an encrypted file must be decrypted as a whole before
   * it is split back into lines.
   */
  public static final synchronized List<Account> read(Context context, SharedPreferences sPrefs, FileInputStream fis) throws Throwable {
    // read the whole account file, possibly encrypted
    String data = "";
    InputStreamReader isr = null;
    if (sPrefs.getBoolean("utf8Account", false)) {
      isr = new InputStreamReader(fis, "UTF-8");
    }
    else {
      isr = new InputStreamReader(fis);
    }
    BufferedReader br = new BufferedReader(isr, 8192);
    while (br.ready()) {
      String line = br.readLine();
      if (line != null)
        data += line+"\n";
    }
    br.close();
    fis.close();
    boolean need_to_write = false;

    final String aes_key = SDKHelper.getSessionString(context, "keystore_aes", null);
    final String aes_iv = SDKHelper.getSessionString(context, "keystore_aes_iv", null);
    
    try {
      // Decryption runs only when keystore use is on and both the wrapped key and the IV are
      // stored; otherwise the text is parsed as plain lines.
      if (KEYSTORE && SDKHelper.getSessionBoolean(context, "use_keystore", false) && aes_key != null && aes_iv != null) {
        Bravazo.log("Using keystore...");
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        final String currentUser = sPrefs.getString("currentUser", null);
        // This must be the same alias that write used; with currentUser "u1" it is
        // OAuthTokenKeyAliasu1.
        String alias = "OAuthTokenKeyAlias";
        if (currentUser != null)
          alias += currentUser;
        Bravazo.log("using alias: "+alias);

        // Get the private key
        final Key privateKey = ks.getKey(alias, null);
        final Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        rsa.init(Cipher.DECRYPT_MODE, privateKey);
        // keystore_aes holds the AES key wrapped with the keystore RSA public key, and the private
        // key unwraps it back to raw AES key bytes.
        final byte[] wrapped = Base64.decode(aes_key, Base64.DEFAULT);
        final byte[] aes = rsa.doFinal(wrapped);
        final byte[] iv = Base64.decode(aes_iv, Base64.DEFAULT);
        final SecretKeySpec aesKey = new SecretKeySpec(aes, 0, aes.length, "AES");
        
        final Cipher aes_cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // GCM uses a 128-bit tag, so doFinal throws if the ciphertext, key or IV do not match, and
        // control moves to the catch.
        final GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(128, iv);
        aes_cipher.init(Cipher.DECRYPT_MODE, aesKey, gcmParameterSpec);
        final byte[] bytes = aes_cipher.doFinal(Base64.decode(data, Base64.NO_WRAP));
        data = new String(bytes, StandardCharsets.UTF_8);
        Bravazo.log("Successfully decrypted accounts");
      }
    }
    catch (Throwable e) {
      // On any failure the stored key material is dropped, keystore use is turned off, and
      // need_to_write blocks the rewrite below. data keeps the file text as read and is parsed as
      // it is.
      Bravazo.log("Unable to read decrypted", e);
      SDKHelper.setSessionString(context, "keystore_aes", null);
      SDKHelper.setSessionString(context, "keystore_aes_iv", null);
      SDKHelper.setSessionBoolean(context, "use_keystore", false);
      need_to_write = true;
    }
    List<Account> accounts = new ArrayList<>();

    // Each line becomes one Account; Account.fromData sets the two accepted formats.
    br = new BufferedReader(new StringReader(data), 8192);
    while (br.ready()) {
      String line = br.readLine();
      if (line == null)
        break;
      accounts.add(Account.fromData(line));
    }
    br.close();
    // The sort uses Account.compareTo, so OAuth accounts come before user/password ones.
    Collections.sort(accounts);

    // When no accounts were read, the googleAuth preference and the googleAuth and istv session
    // flags are cleared.
    if (accounts.size() == 0) {
      SharedPreferences.Editor edit = sPrefs.edit();
      edit.remove("googleAuth");
      SDKHelper.commit(edit);
      SDKHelper.setSessionBoolean(context, "googleAuth", false);
      SDKHelper.setSessionBoolean(context, "istv", false);
    }
    Bravazo.log("returning accounts: " + accounts.size());
    // The file is rewritten only when decryption did not fail in this call and Bravazo.INSTANCE
    // has a context. The write encrypts again only if use_keystore is still set.
    if (KEYSTORE && need_to_write == false && Bravazo.INSTANCE != null && Bravazo.INSTANCE.getContext() != null) {
      Bravazo.log("Going to migrate "+accounts.size()+" accounts to android keystore");
      // The rewrite goes to FILENAME through Bravazo.INSTANCE's context, not through the context
      // argument.
      FileOutputStream fos = SDKHelper.openFileOutput(Bravazo.INSTANCE.getContext(), FILENAME, Context.MODE_PRIVATE);
      write(context, sPrefs, fos, accounts);
      Bravazo.log("Migrated accounts to android keystore");
    }
    return accounts;
  }
  
  /**
   * Writes the list as plain lines, or as one encrypted Base64 line when use_keystore is set. Any
   * failure on the encrypted path clears the keystore state, and the accounts are then written as
   * plain lines instead.
   */
  public static final synchronized void write(Context context, SharedPreferences sPrefs, FileOutputStream output, List<Account> accounts) throws Throwable {
    final SharedPreferences.Editor edit = sPrefs.edit();
    edit.putBoolean("utf8Account", true);
    SDKHelper.commit(edit);

    String data = "";
    
    if (KEYSTORE && SDKHelper.getSessionBoolean(context, "use_keystore")) {
      try {
        Bravazo.log("Writing "+accounts.size()+" accounts to keystore");
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);

        final String currentUser = sPrefs.getString("currentUser", null);
        String alias = "OAuthTokenKeyAlias";
        if (currentUser != null)
          alias += currentUser;

        // Generates a new RSA key pair under the alias on every encrypted write, replacing any key
        // already stored under that alias.
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        final KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setBlockModes(KeyProperties.BLOCK_MODE_ECB)
                .setKeySize(2048)
                .build();

        generator.initialize(keyGenParameterSpec);
        generator.generateKeyPair();

        ks.getKey(alias, null);
        final Certificate certificate = ks.getCertificate(alias);
        final PublicKey publicKey = certificate.getPublicKey();
        final Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, publicKey);

        final KeyGenerator aes_generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES);
        // A new 128-bit AES key is made for each write; the cipher picks a random IV at init,
        // which is read back below.
        aes_generator.init(128);
        final SecretKey secretKey = aes_generator.generateKey();

        final Cipher aes_cipher = Cipher.getInstance("AES/GCM/NoPadding");
        aes_cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        // The old key and IV are cleared here, and new ones are stored only after the round-trip
        // check passes.
        SDKHelper.setSessionString(context, "keystore_aes", null);
        SDKHelper.setSessionString(context, "keystore_aes_iv", null);
        
        final byte[] iv = aes_cipher.getIV();
        final byte[] wrapped = rsa.doFinal(secretKey.getEncoded());
        // The session strings use DEFAULT Base64, while the ciphertext uses NO_WRAP so it stays on
        // one line in the file.
        final String wrapped_string = Base64.encodeToString(wrapped, Base64.DEFAULT);

        for (Account account : accounts) {
          data += account+"\n";
        }
        
        String encrypted = Base64.encodeToString(aes_cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        
        {
          // Decrypts the new ciphertext through the keystore before anything is stored; a mismatch
          // throws and sends the write down the plain-text path.
          String decrypted = readEncrypted(sPrefs, encrypted, wrapped, iv);
          
          if (!decrypted.equals(data)) {
            throw new Exception("Decrypt did not match");
          }
        }
        
        Bravazo.log("Writing "+accounts.size()+" accounts to keystore");
        // KEYSTORE is true on this path, so this keeps use_keystore on.
        SDKHelper.setSessionBoolean(context, "use_keystore", KEYSTORE);
        SDKHelper.setSessionString(context, "keystore_aes", wrapped_string);
        SDKHelper.setSessionString(context, "keystore_aes_iv", Base64.encodeToString(iv, Base64.DEFAULT));
        data = encrypted;
      }
      catch (Throwable e)  {
        Bravazo.log("Unable to write to keystore", e);
        data = "";
        SDKHelper.setSessionString(context, "keystore_aes", null);
        SDKHelper.setSessionString(context, "keystore_aes_iv", null);
        SDKHelper.setSessionBoolean(context, "use_keystore", false);
      }
    }

    BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(output, "UTF-8"));
    // data is non-empty only after encryption succeeded; an empty string means the accounts are
    // written as plain lines.
    if (data.length() > 0) {
      Bravazo.log("writing out encrypted accounts");
      bw.write(data+"\n");
    }
    else {
      Bravazo.log("writing out ::RT:: accounts");
      for (Account account : accounts) {
        bw.write(account+"\n");
      }
    }
    bw.flush();
    bw.close();
  }

  /**
   * Repeats the decryption of the list read, but takes the wrapped key and the IV as raw bytes.
   * write uses it to check a new ciphertext before storing its key material. It throws if the
   * alias has no key or GCM authentication fails.
   */
  public static String readEncrypted(SharedPreferences sPrefs, String encrypted, byte[] wrapped, byte[] iv) throws Throwable {
    KeyStore ks;
    ks = KeyStore.getInstance("AndroidKeyStore");
    ks.load(null);
    final String currentUser = sPrefs.getString("currentUser", null);
    String alias = "OAuthTokenKeyAlias";
    if (currentUser != null)
      alias += currentUser;

    final Key privateKey = ks.getKey(alias, null);

    final Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
    rsa.init(Cipher.DECRYPT_MODE, privateKey);

    final byte[] aes = rsa.doFinal(wrapped);

    final SecretKeySpec aesKey = new SecretKeySpec(aes, 0, aes.length, "AES");

    final Cipher aes_cipher = Cipher.getInstance("AES/GCM/NoPadding");
    final GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(128, iv);
    aes_cipher.init(Cipher.DECRYPT_MODE, aesKey, gcmParameterSpec);
    final byte[] decrypt = aes_cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP));

    return new String(decrypt, StandardCharsets.UTF_8);
  }

}
