package com.bravazo.gfolio;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bravazo.gfolio.tasks.AltLoginAsyncTask;

/**
 * Sign-in on a TV, which has no browser to come back from: the screen shows the address of the
 * TV client's consent page to open on another device. Its redirect page shows the code, which is
 * typed in here and handed to AltLoginAsyncTask as a TV code (TV client and redirect in
 * HttpHelpers.getToken). Extra: add.
 */
public class TVLoginActivity extends ProgressActivity
{
	static final String TV_REDIRECT = "https://www.photoapps.example/oauth-callback/";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		((TextView) findViewById(R.id.login_text)).setText(getString(R.string.login_tv, signInUrl()));
		final EditText code = findViewById(R.id.login_code);
		code.setVisibility(View.VISIBLE);
		Button button = findViewById(R.id.login_button);
		button.setText(R.string.login_signin);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String value = code.getText().toString().trim();
				if (value.length() == 0)
					return;
				setProgress(MyProgressDialog.show(TVLoginActivity.this, getString(R.string.app_name), getString(R.string.loading), true, false));
				new AltLoginAsyncTask(TVLoginActivity.this, value, getIntent().getBooleanExtra("add", false), false, false, true).execute();
			}
		});
	}

	static String signInUrl()
	{
		return AltLoginActivity.authUrl(Constants.TV_CLIENTID, android.net.Uri.encode(TV_REDIRECT));
	}
}
