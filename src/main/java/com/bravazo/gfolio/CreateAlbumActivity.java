/*
 * Takes a folder name and starts CreateAlbumAsyncTask to create it under a parent folder, using a
 * Bravazo instance for the passed or stored account. Cancel returns RESULT_CANCELED.
 */
package com.bravazo.gfolio;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.storage.Account;
import com.bravazo.gfolio.tasks.CreateAlbumAsyncTask;

/**
 * Asks for a folder name and creates the folder under the parent (extras "basePath" and
 * "baseTitle", or the "album" extra) with CreateAlbumAsyncTask, which returns RESULT_CREATED
 * with the new "id" and "title". Extras: account, refresh (reload the parent's listing first).
 */
public class CreateAlbumActivity extends ProgressActivity
{
	private Bravazo m_bravazo = null;
	private SnapAlbum m_parent = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.createalbum);
		setTitle(R.string.menu_newalbum);
		// A passed account comes first, then the stored one, and with neither an empty Account, so
		// getInstance always gets an account.
		Account account = (Account) getIntent().getSerializableExtra("account");
		if (account == null)
			account = Account.restore(this);
		m_bravazo = Bravazo.getInstance(this, account != null ? account : new Account());
		// A passed album is used as the parent as it is; without one, a bare album holds only the
		// id and title from basePath and baseTitle.
		m_parent = (SnapAlbum) getIntent().getSerializableExtra("album");
		if (m_parent == null)
		{
			m_parent = new SnapAlbum();
			m_parent.put("id", getIntent().getStringExtra("basePath"));
			m_parent.put("title", getIntent().getStringExtra("baseTitle"));
		}
		((TextView) findViewById(R.id.locationLabel)).setText(getString(R.string.create_in, getIntent().getStringExtra("baseTitle")));

		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		findViewById(R.id.create).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Trimmed, so a name of only spaces becomes "" with length 0, and the tap does
				// nothing.
				String title = ((EditText) findViewById(R.id.create_title)).getText().toString().trim();
				if (title.length() == 0)
					return;
				// The dialog is handed to setProgress, so the activity holds it while the task
				// runs.
				setProgress(MyProgressDialog.show(CreateAlbumActivity.this, getString(R.string.app_name), getString(R.string.loading), true, false));
				new CreateAlbumAsyncTask(CreateAlbumActivity.this, m_bravazo, m_parent, title).execute();
			}
		});
	}
}
