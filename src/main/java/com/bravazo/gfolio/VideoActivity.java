package com.bravazo.gfolio;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.operations.SnapBasicOperations;
import com.bravazo.gfolio.storage.Account;
import com.bravazo.sharedlibrary.HttpUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays one video full screen in the framework's VideoView. Extras: account, url (http(s), a
 * content URI or a file provider URI), slideshow (no controls; when the video ends or fails the
 * gallery's slideshow goes on), mute, image. The URL "network" (a share item) has no URL a
 * VideoView can open, so it ends like a failed video.
 */
public class VideoActivity extends SnapCompatLockActivity
{
	/** True while a video is on screen. */
	public static boolean mShowingVideo = false;
	/** The gallery whose slideshow waits for the video (set by GalleryActivity.onVideoActivity). */
	public static GalleryActivity sGalleryActivity = null;

	private VideoView m_videoView;
	private boolean m_slideshow = false;

	public static void startActivity(Context context, Account account, String url, boolean slideshow, boolean useSurfaceView, boolean mute, SnapImage image)
	{
		Intent intent = new Intent(context, VideoActivity.class);
		intent.putExtra("account", account);
		intent.putExtra("url", url);
		intent.putExtra("slideshow", slideshow);
		intent.putExtra("useSurfaceView", useSurfaceView);
		intent.putExtra("mute", mute);
		intent.putExtra("image", image);
		if (!(context instanceof android.app.Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mShowingVideo = true;
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN);
		m_slideshow = getIntent().getBooleanExtra("slideshow", false);
		final boolean mute = getIntent().getBooleanExtra("mute", false);
		String url = getIntent().getStringExtra("url");

		FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(getResources().getColor(R.color.black));
		m_videoView = new VideoView(this);
		root.addView(m_videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		setContentView(root);

		if (url == null || "network".equals(url))
		{
			ended(true);
			return;
		}
		if (!m_slideshow)
		{
			MediaController controller = new MediaController(this);
			controller.setAnchorView(m_videoView);
			m_videoView.setMediaController(controller);
		}
		m_videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			@Override
			public void onPrepared(MediaPlayer mp)
			{
				if (mute)
					mp.setVolume(0f, 0f);
				m_videoView.start();
			}
		});
		m_videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				ended(false);
			}
		});
		m_videoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
		{
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra)
			{
				ended(true);
				return true;
			}
		});

		Uri uri = Uri.parse(url);
		if (url.startsWith("http"))
			openWithAuthorization(uri);
		else
			m_videoView.setVideoURI(uri);
		mShowingVideo = true;
	}

	/**
	 * Drive URLs need the account's authorization; the session is refreshed first, off the main
	 * thread. Other http URLs (e.g. a DLNA server's) get no header.
	 */
	private void openWithAuthorization(final Uri uri)
	{
		final Account account = (Account) getIntent().getSerializableExtra("account");
		if (account == null || account.getSession() == null || !uri.getHost().endsWith("googleapis.com"))
		{
			m_videoView.setVideoURI(uri);
			return;
		}
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					if (account.isOAuth())
						SnapBasicOperations.login(VideoActivity.this, account);
				}
				catch (Throwable t)
				{
					Bravazo.log("", t);
				}
				final Map<String, String> headers = new HashMap<String, String>();
				headers.put("Authorization", (account.isOAuth() ? "Bearer " : "GoogleLogin auth=") + account.getSession());
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if (!isFinishing())
							m_videoView.setVideoURI(Uri.parse(HttpUtils.google(uri.toString())), headers);
					}
				});
			}
		}).start();
	}

	/**
	 * The video ended (or could not be played): the screen closes and a waiting slideshow goes
	 * on.
	 */
	private void ended(boolean failed)
	{
		if (failed && !m_slideshow)
			Constants.showError(this, R.string.error_badhttp, Constants.DURATION_ERROR);
		if (m_slideshow && sGalleryActivity != null)
			sGalleryActivity.videoCompleted();
		finish();
	}

	@Override
	public void onBackPressed()
	{
		// leaving a slideshow video stops the slideshow's wait as well
		if (m_slideshow && sGalleryActivity != null)
			sGalleryActivity.videoCompleted();
		super.onBackPressed();
	}

	@Override
	protected void onDestroy()
	{
		mShowingVideo = false;
		if (m_videoView != null)
			m_videoView.stopPlayback();
		super.onDestroy();
	}
}
