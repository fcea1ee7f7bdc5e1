package com.bravazo.gfolio;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.UUID;

import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.tasks.AltLoginAsyncTask;
import com.bravazo.sharedlibrary.HttpUtils;
import com.bravazo.sharedlibrary.SharedConstants;

/**
 * Google sign-in through the browser: opens Google's consent page for the app's client, and
 * Google sends the browser back to the redirect com.bravazo.gfolio:/oauth/gfolio?code=... (the
 * manifest's VIEW filter brings it here, single task). The code goes to AltLoginAsyncTask, which
 * exchanges it, saves the account and returns to SelectAlbumActivity.
 *
 * Extras: add (a further account), edit (replace the current one), google_auth (the Google
 * sign-in choice of the wizard; its Sign-In SDK is not available here, so it takes the same
 * browser sign-in, and the code is exchanged as a browser code).
 */
public class AltLoginActivity extends ProgressActivity
{
	static final String AUTH_URL = HttpUtils.google("https://accounts.google.com/o/oauth2/auth");
	static final String SCOPES = "https://www.googleapis.com/auth/drive email";

	private boolean m_add = false;
	private boolean m_edit = false;
	private String m_state = null;

	/**
	 * The consent page of a client; the redirect must be URI-encoded already.
	 */
	static String authUrl(String clientId, String encodedRedirect)
	{
		return AUTH_URL + "?client_id=" + clientId + "&redirect_uri=" + encodedRedirect + "&response_type=code&access_type=offline&scope=" + Uri.encode(SCOPES);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		((TextView) findViewById(R.id.login_text)).setText(R.string.login_browser);
		Button button = findViewById(R.id.login_button);
		button.setText(R.string.login_signin);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				openBrowser();
			}
		});
		if (savedInstanceState != null)
		{
			m_add = savedInstanceState.getBoolean("add");
			m_edit = savedInstanceState.getBoolean("edit");
			m_state = savedInstanceState.getString("state");
		}
		else if (!handleRedirect(getIntent()))
		{
			m_add = getIntent().getBooleanExtra("add", false);
			m_edit = getIntent().getBooleanExtra("edit", false);
			openBrowser();
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		handleRedirect(intent);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean("add", m_add);
		outState.putBoolean("edit", m_edit);
		outState.putString("state", m_state);
	}

	private void openBrowser()
	{
		if (m_state == null)
			m_state = UUID.randomUUID().toString();
		SharedConstants.openUrlWithPreferredBrowser(this, authUrl(Constants.OAUTH_CLIENTID, Constants.OAUTH_REDIRECT) + "&state=" + Uri.encode(m_state));
	}

	/**
	 * Handles the OAuth redirect: a code is signed in with, an error (e.g. access_denied) ends
	 * the sign-in. Returns false for any other intent.
	 */
	private boolean handleRedirect(Intent intent)
	{
		Uri data = intent.getData();
		if (data == null || !getPackageName().equals(data.getScheme()) || !"/oauth/gfolio".equals(data.getPath()))
			return false;
		String code = data.getQueryParameter("code");
		if (code == null)
		{
			Bravazo.log("sign-in ended: " + data.getQueryParameter("error"));
			setResult(RESULT_CANCELED);
			finish();
			return true;
		}
		if (m_state == null || !m_state.equals(data.getQueryParameter("state")))
		{
			Bravazo.log("sign-in redirect not requested here, ignored");
			return true;
		}
		m_state = null;
		setProgress(MyProgressDialog.show(this, getString(R.string.app_name), getString(R.string.loading), true, false));
		new AltLoginAsyncTask(this, code, m_add, m_edit, false, false).execute();
		return true;
	}
}
