/*
 * Checks that writing a list of accounts to the account file and restoring it for the current user
 * gives back the first account. The test stores a current user in the default shared preferences
 * and writes two accounts through AccountFile.write. It then reads the account back with
 * Account.restore, switches the user and expects that user's file path not to exist.
 */
package com.bravazo.gfolio.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.bravazo.gfolio.SDKHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The account file holds one account per user: the first of the list is written, and restore
 * reads back the current user's.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountFileTest {

    @Test
    public void saveAndRestore() throws Throwable {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Set before both the write and the restore; the final assertion shows that the file's
        // location follows this preference.
        SDKHelper.commit(prefs.edit().putString("currentUser", "ann"));

        Account first = new Account();
        first.setSession("tok1");
        first.setRefreshToken("ref1");
        Account second = new Account();
        second.setSession("tok2");
        second.setRefreshToken("ref2");
        List<Account> accounts = new ArrayList<Account>();
        accounts.add(first);
        accounts.add(second);
        AccountFile.write(prefs, SDKHelper.openFileOutput(context, AccountFile.FILENAME, Context.MODE_PRIVATE), accounts);

        Account restored = Account.restore(context);
        assertEquals("tok1", restored.getSession());
        assertEquals("ref1", restored.getRefreshToken());
        // Comparing toString covers the whole restored account, not only the two fields checked
        // above.
        assertEquals(first.toString(), restored.toString());

        // Another user has a file of its own.
        SDKHelper.commit(prefs.edit().putString("currentUser", "bob"));
        // FILENAME is unchanged, but with another user stored the resolved path differs, so the
        // file written for ann is not found.
        assertFalse(SDKHelper.getFileStreamPath(context, AccountFile.FILENAME).exists());
    }
}
