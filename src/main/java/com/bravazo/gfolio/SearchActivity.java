/*
 * Reads a search text and opens its results. The search button and the keyboard's search key both
 * lead into search.
 */
package com.bravazo.gfolio;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.bravazo.gfolio.data.SnapAlbum;

/**
 * Searches the Google account: the text becomes a search album ("SEARCH" + encoded text, as the
 * album list's search button builds it), shown by ThumbnailActivity. Extra: account.
 */
public class SearchActivity extends SnapCompatLockActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		setTitle(R.string.menu_search);
		final EditText field = findViewById(R.id.searchField);
		findViewById(R.id.searchButton).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				search(field.getText().toString());
			}
		});
		field.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Other editor actions return false, so the field handles them as usual.
				if (actionId != EditorInfo.IME_ACTION_SEARCH)
					return false;
				search(field.getText().toString());
				return true;
			}
		});
	}

	void search(String query)
	{
		// Blank or whitespace-only text does nothing.
		if (query.trim().length() == 0)
			return;
		SnapAlbum album = new SnapAlbum();
		album.put("search", true);
		// Id and path both carry the encoded text. For example, "cats & dogs" becomes
		// "SEARCHcats%20%26%20dogs", while the title keeps the raw text.
		album.put("id", "SEARCH" + Uri.encode(query));
		album.put("path", "SEARCH" + Uri.encode(query));
		album.put("title", query);
		Intent intent = new Intent();
		intent.setClass(this, ThumbnailActivity.class);
		// The account extra is passed on unchanged to the results screen.
		intent.putExtra("account", getIntent().getSerializableExtra("account"));
		intent.putExtra("album", album);
		startActivityForResult(intent, 202);
	}
}
