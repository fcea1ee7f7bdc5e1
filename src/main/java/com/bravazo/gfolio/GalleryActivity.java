package com.bravazo.gfolio;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bravazo.gfolio.adapters.GalleryPagerAdapter;
import com.bravazo.gfolio.adapters.SlideshowGalleryPagerAdapter;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.storage.Account;
import com.bravazo.gfolio.tasks.BuildSlideshowAsyncTask;
import com.bravazo.gfolio.tasks.GetMusicAsyncTask;
import com.bravazo.gfolio.tasks.PlayMusicAsyncTask;
import com.bravazo.gfolio.tasks.ShowImageEXIFAsyncTask;
import com.bravazo.gfolio.tasks.StartGalleryAsyncTask;
import com.bravazo.gfolio.tasks.StartSlideshowTask;
import com.bravazo.sharedlibrary.LegacyRatingFavoriteStore;
import com.bravazo.sharedlibrary.MusicTrack;
import com.bravazo.sharedlibrary.MusicUtils;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.SharedConstants;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The full-screen viewer: one page per item of an album (StartGalleryAsyncTask builds the list),
 * or a slideshow over one album or over the albums chosen for slideshows (StartSlideshowTask /
 * BuildSlideshowAsyncTask store them, SlideshowGalleryPagerAdapter pages through them).
 *
 * Extras: account, album, selection, selectedImage, filter (rating), tagFilter, search, showInfo,
 * slideshow (start playing), multiSlideshow (the stored slideshow albums), daydream (build the
 * slideshow albums here), finish (a dream: stopping the slideshow closes the screen).
 */
public class GalleryActivity extends CastActivity
{
	/**
	 * Id of the item shown when the gallery closed; the grid that opened it selects it on TV.
	 */
	public static String sRestoreOnBack = null;

	/** How long each slideshow page shows. */
	private static final long SLIDE_DELAY_MS = 5000;

	private static SnapAlbum[] sSlideshowAlbums = null;
	private static SnapAlbum[] sSlideshowSourceAlbums = null;
	private static VideoWebServer sVideoWebServer = null;

	/**
	 * True while a slideshow refresh (StartSlideshowTask or StartGalleryAsyncTask) is running.
	 */
	public boolean mSlideshowRefreshing = false;

	private Bravazo m_bravazo = null;
	private SnapAlbum m_album = null;
	private GalleryPager m_gallery = null;
	private LegacyRatingFavoriteStore m_favorites = new LegacyRatingFavoriteStore();
	private boolean m_slideshow = false;
	private boolean m_infoShown = false;
	/** No route of this app starts a test slideshow (one that skips videos). */
	private boolean m_testSlideshow = false;
	private final Handler m_handler = new Handler(Looper.getMainLooper());
	private final Runnable m_next = new Runnable()
	{
		@Override
		public void run()
		{
			nextSlide();
		}
	};

	private MediaPlayer m_musicPlayer = null;
	private List<MusicTrack> m_music = null;
	private int m_musicIndex = 0;
	private int m_musicFailures = 0;
	private long m_musicGeneration = 0;
	private boolean m_musicPausedForVideo = false;
	private boolean m_musicRequested = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery);
		setToolbar("");

		Account account = (Account) getIntent().getSerializableExtra("account");
		if (account == null)
			account = Account.restore(this);
		if (account == null)
			account = new Account();
		m_bravazo = Bravazo.getInstance(this, account);
		m_album = (SnapAlbum) getIntent().getSerializableExtra("album");
		if (m_album == null)
		{
			m_album = new SnapAlbum();
			m_album.put("id", "slideshow");
		}
		readFavorites();

		m_gallery = new GalleryPager(this);
		m_gallery.setId(R.id.pager);
		((ViewGroup) findViewById(R.id.gallerylayout)).addView(m_gallery, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		m_gallery.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				pageSelected();
			}
		});
		findViewById(R.id.left).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (m_gallery.getCurrentItem() > 0)
					m_gallery.setCurrentItem(m_gallery.getCurrentItem() - 1, true);
			}
		});
		findViewById(R.id.right).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (m_gallery.getCurrentItem() + 1 < m_gallery.getCount())
					m_gallery.setCurrentItem(m_gallery.getCurrentItem() + 1, true);
			}
		});

		boolean slideshow = getIntent().getBooleanExtra("slideshow", false);
		setProgress(MyProgressDialog.show(this, getString(R.string.app_name), getString(com.bravazo.sharedlibrary.R.string.loading_photo_data), true, true));
		if (getIntent().getBooleanExtra("daydream", false) || (getIntent().getBooleanExtra("multiSlideshow", false) && sSlideshowAlbums == null))
			new BuildSlideshowAsyncTask(this).execute();
		else if (getIntent().getBooleanExtra("multiSlideshow", false))
		{
			stopProgress();
			onLoadSlideshowAlbums();
		}
		else
			new StartGalleryAsyncTask(this, getIntent().getIntExtra("selection", 0), false, false, slideshow).execute();
	}

	public GalleryPager getGallery()
	{
		return m_gallery;
	}

	public Bravazo getBravazo()
	{
		return m_bravazo;
	}

	public SnapAlbum getAlbum()
	{
		return m_album;
	}

	public String getSearchFilter()
	{
		return getIntent().getStringExtra("search");
	}

	public int getRatingFilter()
	{
		return getIntent().getIntExtra("filter", 0);
	}

	public String getTagFilter()
	{
		String tags = getIntent().getStringExtra("tagFilter");
		return tags != null ? tags : "";
	}

	public boolean isFavorite(String id)
	{
		return m_favorites.isFavorite(id);
	}

	/**
	 * The favorites of the album, stored as ThumbnailActivity stores them ("ALBUM_R_" + album id).
	 */
	private void readFavorites()
	{
		try
		{
			String name = "ALBUM_R_" + m_album.get("id");
			m_favorites = LegacyRatingFavoriteStore.read(PhotoUtils.isService(m_album.m_data) ? SDKHelper.openFileInput(this, name) : openFileInput(name));
		}
		catch (FileNotFoundException ex)
		{
		}
		catch (Throwable t)
		{
			Bravazo.log("", t);
		}
	}

	public boolean isSlideshow()
	{
		return m_slideshow;
	}

	public boolean isTestSlideshow()
	{
		return m_testSlideshow;
	}

	/**
	 * Keeps the albums a slideshow pages through (albums) and the albums it was built from
	 * (sourceAlbums, walked again when the slideshow refreshes).
	 */
	public static void storeSlideshowAlbums(Context context, SnapAlbum[] albums, SnapAlbum[] sourceAlbums)
	{
		sSlideshowAlbums = albums;
		sSlideshowSourceAlbums = sourceAlbums;
	}

	/**
	 * The stored slideshow albums are ready: page through them and start playing.
	 */
	public void onLoadSlideshowAlbums()
	{
		if (sSlideshowAlbums == null || sSlideshowAlbums.length == 0)
		{
			Constants.showError(this, R.string.photosempty, Constants.DURATION_ERROR);
			finish();
			return;
		}
		m_gallery.setAdapter(new SlideshowGalleryPagerAdapter(this, sSlideshowAlbums, null));
		m_gallery.setSelection(0);
		startSlideshow(false, new ArrayList<Object>());
		doLastConfig();
	}

	/**
	 * Starts playing: keeps the screen on, moves on after the slideshow delay and plays the
	 * slideshow music when a music folder is set. resumed is true when a refresh reuses the list.
	 */
	public void startSlideshow(boolean resumed, List<?> unused)
	{
		m_slideshow = true;
		SharedConstants.RUNNING_SLIDESHOW = true;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getSupportActionBar().hide();
		scheduleNext();
		if (!resumed && !m_musicRequested)
			startMusic();
	}

	public void stopSlideshow()
	{
		m_slideshow = false;
		SharedConstants.RUNNING_SLIDESHOW = false;
		m_handler.removeCallbacks(m_next);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		stopMusic();
		if (getIntent().getBooleanExtra("finish", false) || getIntent().getBooleanExtra("daydream", false))
			finish();
		else
			getSupportActionBar().show();
	}

	private void scheduleNext()
	{
		m_handler.removeCallbacks(m_next);
		if (!m_slideshow)
			return;
		m_handler.postDelayed(m_next, SLIDE_DELAY_MS);
	}

	/**
	 * The next page; after the last one the slideshow starts over with the album(s) read again.
	 */
	private void nextSlide()
	{
		if (!m_slideshow || isFinishing())
			return;
		int next = m_gallery.getCurrentItem() + 1;
		if (next < m_gallery.getCount())
		{
			m_gallery.setCurrentItem(next, true);
			return;
		}
		// start over; the refresh puts its new list in at the page then shown
		m_gallery.setCurrentItem(0, false);
		scheduleNext();
		if (mSlideshowRefreshing)
			return;
		if (m_gallery.getAdapter() instanceof SlideshowGalleryPagerAdapter && sSlideshowSourceAlbums != null)
		{
			// StartSlideshowTask clears the flag when it ends
			mSlideshowRefreshing = true;
			new StartSlideshowTask(this, m_bravazo, new ArrayList<SnapAlbum>(Arrays.asList(sSlideshowSourceAlbums)), true, null, false).execute();
		}
		else
			new StartGalleryAsyncTask(this, 0, true, true, true, true, null).execute();
	}

	/**
	 * A new page is shown: in a slideshow a video page plays (its play button is clicked),
	 * other pages stay for the slideshow delay.
	 */
	private void pageSelected()
	{
		SnapImage item = (SnapImage) m_gallery.getSelectedItem();
		if (item != null)
			sRestoreOnBack = (String) item.get("id");
		if (!m_slideshow)
			return;
		if (item != null && "video".equals(item.get("type")) && !m_testSlideshow)
		{
			m_handler.removeCallbacks(m_next);
			m_handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					View page = m_gallery.getSelectedView();
					View play = page != null ? page.findViewById(R.id.button) : null;
					if (play != null)
						play.performClick();
					else
						scheduleNext();
				}
			});
		}
		else
			scheduleNext();
	}

	/**
	 * A video could not be played (or the item was no video): the slideshow goes on.
	 */
	public void videoSlideShow()
	{
		findViewById(R.id.progresslayout).setVisibility(View.GONE);
		if (m_slideshow)
			scheduleNext();
	}

	/**
	 * A video of the slideshow ended: on to the next page.
	 */
	public void videoCompleted()
	{
		resumeMusicAfterVideo();
		if (m_slideshow)
			nextSlide();
	}

	/**
	 * A video opens in VideoActivity: the slideshow waits for it (VideoActivity reports back
	 * through videoCompleted), and the music pauses when the pref slideshowMusicPause is set.
	 */
	public void onVideoActivity()
	{
		m_handler.removeCallbacks(m_next);
		VideoActivity.sGalleryActivity = this;
		if (isPlayingMusic() && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("slideshowMusicPause", false))
		{
			m_musicPlayer.pause();
			m_musicPausedForVideo = true;
		}
	}

	private void resumeMusicAfterVideo()
	{
		if (m_musicPausedForVideo && m_musicPlayer != null)
			m_musicPlayer.start();
		m_musicPausedForVideo = false;
	}

	/**
	 * After a load: hides the loading views, opens the info screen when asked (showInfo) and
	 * shows the item's name.
	 */
	public void doLastConfig()
	{
		mSlideshowRefreshing = false;
		findViewById(R.id.loading).setVisibility(View.GONE);
		SnapImage item = (SnapImage) m_gallery.getSelectedItem();
		if (item != null)
		{
			sRestoreOnBack = (String) item.get("id");
			Object name = item.get("name");
			getSupportActionBar().setTitle(name != null ? name.toString() : "");
			if (getIntent().getBooleanExtra("showInfo", false) && !m_infoShown)
			{
				m_infoShown = true;
				showInfo(item);
			}
		}
		if (m_slideshow)
			scheduleNext();
	}

	/**
	 * Shows what the gallery shows now as a still picture over it while the pager gets its new
	 * adapter; the next loaded image takes it away.
	 */
	public void captureAndShowBitmap()
	{
		View page = m_gallery.getSelectedView();
		ImageView capture = findViewById(R.id.capture);
		if (page == null || page.getWidth() == 0 || page.getHeight() == 0)
			return;
		Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
		page.draw(new Canvas(bitmap));
		capture.setImageBitmap(bitmap);
		capture.setVisibility(View.VISIBLE);
	}

	/**
	 * Called after each image load: hides a captured picture and, in a slideshow, prefetches the
	 * next two items.
	 */
	public void downloadForSlideShow(SnapImage image)
	{
		ImageView capture = findViewById(R.id.capture);
		if (capture.getVisibility() == View.VISIBLE)
		{
			capture.setVisibility(View.GONE);
			capture.setImageBitmap(null);
		}
		GalleryPagerAdapter adapter = m_gallery.getGalleryPagerAdapter();
		if (!m_slideshow || adapter == null)
			return;
		int position = m_gallery.getCurrentItem();
		SnapAlbum album = m_album;
		if (adapter instanceof SlideshowGalleryPagerAdapter && position + 1 < adapter.getCount())
			album = ((SlideshowGalleryPagerAdapter) adapter).getAlbumForPosition(position + 1);
		if (!Prefetcher.shouldPrefetchGallery(album))
			return;
		List<SnapImage> images = adapter.getListAdapter().getImages();
		List<SnapImage> next = new ArrayList<SnapImage>();
		for (int i = position + 1; i < images.size() && i <= position + 2; i++)
			next.add(images.get(i));
		if (next.size() > 0)
			Prefetcher.enqueueGallery(this, m_bravazo, album, next);
	}

	/**
	 * A tap on a picture: stops a running slideshow, otherwise shows or hides the toolbar.
	 */
	public void onSingleTapUp()
	{
		if (m_slideshow)
			stopSlideshow();
		else if (getSupportActionBar().isShowing())
			getSupportActionBar().hide();
		else
			getSupportActionBar().show();
	}

	/** The toolbar's Details: the info screen of the photo shown. */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(Menu.NONE, R.id.details, Menu.NONE, R.string.menu_details);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() != R.id.details || m_gallery.getSelectedItem() == null)
			return super.onOptionsItemSelected(item);
		showInfo((SnapImage) m_gallery.getSelectedItem());
		return true;
	}

	private void showInfo(SnapImage item)
	{
		setProgress(MyProgressDialog.show(this, getString(R.string.app_name), getString(R.string.loading), true, false));
		new ShowImageEXIFAsyncTask(this, m_bravazo, albumOf(m_gallery.getCurrentItem()), item, (String) item.get("id")).execute();
	}

	private SnapAlbum albumOf(int position)
	{
		if (m_gallery.getAdapter() instanceof SlideshowGalleryPagerAdapter)
			return ((SlideshowGalleryPagerAdapter) m_gallery.getAdapter()).getAlbumForPosition(position);
		return m_album;
	}

	// music

	private void startMusic()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (MusicUtils.getMusicLocation(this, "google_drive") == null && prefs.getString("musicId", null) == null)
			return;
		m_musicGeneration++;
		m_musicRequested = true;
		new GetMusicAsyncTask(this, m_bravazo, m_musicGeneration).execute();
	}

	private void stopMusic()
	{
		m_musicGeneration++;
		m_musicRequested = false;
		m_music = null;
		m_musicPausedForVideo = false;
		if (m_musicPlayer != null)
		{
			m_musicPlayer.release();
			m_musicPlayer = null;
		}
	}

	public long getMusicLoadGeneration()
	{
		return m_musicGeneration;
	}

	/**
	 * True when a result for this music source and load generation is still wanted.
	 */
	public boolean acceptsMusicRequest(String source, long generation)
	{
		return m_slideshow && generation == m_musicGeneration && "google_drive".equals(source);
	}

	public void setSlideshowMusic(List<MusicTrack> tracks)
	{
		m_music = tracks;
		m_musicIndex = 0;
		m_musicFailures = 0;
		playTrack();
	}

	private void playTrack()
	{
		if (m_music == null || m_music.size() == 0 || m_musicFailures >= m_music.size())
			return;
		new PlayMusicAsyncTask(this, m_music.get(m_musicIndex % m_music.size())).execute();
	}

	/**
	 * The download URL of a track is known (null when it could not be had): play it with the
	 * account's authorization, then the next track.
	 */
	public void musicResolutionFinished(MusicTrack track, long generation, String url)
	{
		if (generation != m_musicGeneration || !m_slideshow)
			return;
		if (m_musicPlayer != null)
		{
			m_musicPlayer.release();
			m_musicPlayer = null;
		}
		m_musicIndex++;
		if (url == null)
		{
			m_musicFailures++;
			playTrack();
			return;
		}
		try
		{
			Map<String, String> headers = new HashMap<String, String>();
			Account account = m_bravazo.getAccount();
			if (account.getSession() != null)
				headers.put("Authorization", (account.isOAuth() ? "Bearer " : "GoogleLogin auth=") + account.getSession());
			MediaPlayer player = new MediaPlayer();
			player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
			player.setDataSource(this, Uri.parse(url), headers);
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
			{
				@Override
				public void onPrepared(MediaPlayer mp)
				{
					m_musicFailures = 0;
					mp.start();
				}
			});
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
				@Override
				public void onCompletion(MediaPlayer mp)
				{
					playTrack();
				}
			});
			player.setOnErrorListener(new MediaPlayer.OnErrorListener()
			{
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra)
				{
					m_musicFailures++;
					playTrack();
					return true;
				}
			});
			m_musicPlayer = player;
			player.prepareAsync();
		}
		catch (IOException | RuntimeException e)
		{
			Bravazo.log("", e);
			m_musicFailures++;
			playTrack();
		}
	}

	public boolean isPlayingMusic()
	{
		try
		{
			return m_musicPlayer != null && m_musicPlayer.isPlaying();
		}
		catch (IllegalStateException e)
		{
			return false;
		}
	}

	// video

	/**
	 * The local proxy that plays Drive videos with the account's authorization (see
	 * VideoWebServer): on localhost for players on this device, on the device's network address
	 * when a receiver on the network plays it (internal). Started on first use, on a free port.
	 */
	public static synchronized VideoWebServer getVideoWebServer(CastActivity activity, boolean internal)
	{
		String host = internal ? networkAddress() : "127.0.0.1";
		if (sVideoWebServer != null && host.equals(sVideoWebServer.mHostname) && sVideoWebServer.isAlive())
			return sVideoWebServer;
		if (sVideoWebServer != null)
			sVideoWebServer.stop();
		try
		{
			ServerSocket socket = new ServerSocket(0);
			int port = socket.getLocalPort();
			socket.close();
			sVideoWebServer = new VideoWebServer(activity.getApplicationContext(), host, port);
			sVideoWebServer.start();
		}
		catch (IOException e)
		{
			Bravazo.log("video web server failed to start", e);
		}
		return sVideoWebServer;
	}

	/**
	 * The first IPv4 address of an interface that is up and not loopback, else 127.0.0.1.
	 */
	private static String networkAddress()
	{
		try
		{
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
			{
				if (!ni.isUp() || ni.isLoopback())
					continue;
				for (InetAddress address : Collections.list(ni.getInetAddresses()))
				{
					if (address instanceof Inet4Address)
						return address.getHostAddress();
				}
			}
		}
		catch (Throwable t)
		{
			Bravazo.log("", t);
		}
		return "127.0.0.1";
	}

	// menu and keys

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_DPAD_LEFT:
				findViewById(R.id.left).performClick();
				return true;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				findViewById(R.id.right).performClick();
				return true;
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				if (m_slideshow)
					stopSlideshow();
				else
				{
					View page = m_gallery.getSelectedView();
					View play = page != null ? page.findViewById(R.id.button) : null;
					if (play != null && play.getVisibility() == View.VISIBLE)
						play.performClick();
					else
						startSlideshow(false, new ArrayList<Object>());
				}
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		VideoActivity.mShowingVideo = false;
		resumeMusicAfterVideo();
	}

	@Override
	protected void onDestroy()
	{
		stopProgress();
		m_handler.removeCallbacks(m_next);
		SharedConstants.RUNNING_SLIDESHOW = false;
		stopMusic();
		if (VideoActivity.sGalleryActivity == this)
			VideoActivity.sGalleryActivity = null;
		super.onDestroy();
	}

	/**
	 * The pager of the gallery. It knows the view of each page that is built (the adapters
	 * register them), so the selected page's views can be found.
	 */
	public static class GalleryPager extends ViewPager
	{
		private final SparseArray<View> m_views = new SparseArray<View>();
		private final GestureDetector m_tapDetector;

		public GalleryPager(final GalleryActivity activity)
		{
			super(activity);
			m_tapDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener()
			{
				@Override
				public boolean onSingleTapConfirmed(MotionEvent e)
				{
					activity.onSingleTapUp();
					return true;
				}
			});
		}

		/**
		 * Taps on a page reach the gallery (onSingleTapUp) as well as the page's views.
		 */
		@Override
		public boolean dispatchTouchEvent(MotionEvent event)
		{
			m_tapDetector.onTouchEvent(event);
			return super.dispatchTouchEvent(event);
		}

		public void setViewForPosition(View view, int position)
		{
			if (view == null)
				m_views.remove(position);
			else
				m_views.put(position, view);
		}

		public GalleryPagerAdapter getGalleryPagerAdapter()
		{
			PagerAdapter adapter = getAdapter();
			return adapter instanceof GalleryPagerAdapter ? (GalleryPagerAdapter) adapter : null;
		}

		@Override
		public void setAdapter(PagerAdapter adapter)
		{
			m_views.clear();
			super.setAdapter(adapter);
		}

		public void setSelection(int position)
		{
			setCurrentItem(position, false);
		}

		public int getSelectedItemPosition()
		{
			return getCurrentItem();
		}

		public Object getSelectedItem()
		{
			GalleryPagerAdapter adapter = getGalleryPagerAdapter();
			if (adapter == null || getCurrentItem() >= adapter.getCount())
				return null;
			return adapter.getListAdapter().getItem(getCurrentItem());
		}

		public View getSelectedView()
		{
			return m_views.get(getCurrentItem());
		}

		public int getCount()
		{
			PagerAdapter adapter = getAdapter();
			return adapter != null ? adapter.getCount() : 0;
		}
	}
}
