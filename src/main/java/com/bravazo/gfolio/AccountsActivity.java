package com.bravazo.gfolio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;


import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.storage.Account;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * The Google accounts: "Default" (stored as no "currentUser") and the added ones of the pref
 * "userAccounts" (separated by "<&&>"). Choosing one makes it current and reopens the album list
 * for it; the button signs in a further account.
 */
public class AccountsActivity extends SnapCompatLockActivity
{
	/**
	 * True while the sign-in of a further account runs (set by whoever starts it).
	 */
	public static boolean ADDING = false;

	private List<String> m_users = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.accounts);
		setToolbar(getText(R.string.menu_accounts));

		ListView list = findViewById(R.id.list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				switchTo(m_users.get(position));
			}
		});
		findViewById(R.id.accounts_add).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ADDING = true;
				Intent intent = new Intent();
				intent.putExtra("add", true);
				intent.setClass(AccountsActivity.this, SDKHelper.isTV(AccountsActivity.this) ? TVLoginActivity.class : AltLoginActivity.class);
				startActivityForResult(intent, Constants.ACTIVITY_LOGIN);
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		populate();
	}

	/**
	 * Lists "Default" and the stored accounts, with the current one checked.
	 */
	void populate()
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		m_users = new ArrayList<String>();
		m_users.add("Default");
		String userAccounts = preferences.getString("userAccounts", null);
		if (userAccounts != null)
		{
			StringTokenizer st = new StringTokenizer(userAccounts, "<&&>");
			while (st.hasMoreElements())
				m_users.add(st.nextToken());
		}
		String currentUser = preferences.getString("currentUser", null);
		ListView list = findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, m_users));
		int current = currentUser == null ? 0 : m_users.indexOf(currentUser);
		if (current >= 0)
			list.setItemChecked(current, true);
	}

	/**
	 * Stops sync, makes the user current and reopens the album list for it.
	 */
	void switchTo(String user)
	{
		try
		{
			Intent syncIntent = new Intent();
			syncIntent.setClass(this, SyncService.class);
			syncIntent.putExtra("forceoff", true);
			startService(syncIntent);
		}
		catch (Throwable ignore)
		{
		}
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
		if (!user.equals("Default"))
			edit.putString("currentUser", user);
		else
			edit.remove("currentUser");
		SDKHelper.commit(edit);
		SDKHelper.deleteSessionTime(this);
		Bravazo.clearMemoryCaches();
		Account account = Account.restore(this);
		if (account != null)
			Bravazo.getInstance(this, account);
		Account.reloadDrive(this);
		Intent intent = new Intent(this, SelectAlbumActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == Constants.ACTIVITY_LOGIN)
			ADDING = false;
		super.onActivityResult(requestCode, resultCode, data);
	}
}
