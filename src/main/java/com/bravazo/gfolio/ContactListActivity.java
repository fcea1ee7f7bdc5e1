package com.bravazo.gfolio;

import com.bravazo.gfolio.tasks.GetContactsAsyncTask;

/**
 * The contacts of the account as a list of albums (GetContactsAsyncTask loads them into a
 * ContactListAdapter); a contact opens in ThumbnailActivity. Extra: account.
 */
public class ContactListActivity extends BaseGroupActivity
{
	@Override
	public void launchAsyncLoad(boolean bForce)
	{
		new GetContactsAsyncTask(this, bForce).execute();
	}

	@Override
	public void displayIntroDialog()
	{
	}
}
