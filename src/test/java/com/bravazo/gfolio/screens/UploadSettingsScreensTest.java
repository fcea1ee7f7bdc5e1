package com.bravazo.gfolio.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.FileObserver;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.DownloadLocationActivity;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.SDKHelper;
import com.bravazo.gfolio.SyncService;
import com.bravazo.gfolio.SyncServiceBinder;
import com.bravazo.gfolio.SyncServiceJob;
import com.bravazo.gfolio.ThumbnailActivity;
import com.bravazo.gfolio.SettingsDisplayActivity;
import com.bravazo.gfolio.SettingsDownloadActivity;
import com.bravazo.gfolio.SettingsSlideshowDisplayActivity;
import com.bravazo.gfolio.SyncStatsActivity;
import com.bravazo.gfolio.UploaderActivity;
import com.bravazo.gfolio.data.UploadData;
import com.bravazo.gfolio.operations.SnapAlbumOperations;
import com.bravazo.gfolio.storage.Account;
import com.bravazo.sharedlibrary.HttpUtils;
import com.bravazo.sharedlibrary.LoadLocalAlbumsTest.FakeMediaStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.OkHttpClient;

@RunWith(RobolectricTestRunner.class)
public class UploadSettingsScreensTest
{
	private final android.app.Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	/** The Drive folder this test makes (the Drive is shared: a unique name), and Family's id in the Drive replacement. */
	private final String folder = "uploads-" + System.nanoTime();
	private static final String FAMILY = "bXlkcml2ZS9GYW1pbHk";
	private String folderId;

	/** Signs in and makes the test's folder in My Drive; returns its id. */
	private String signInWithFolder() throws Exception
	{
		Screens.signIn(app);
		return folderId = SnapAlbumOperations.create(app, Account.restore(app), "root", folder);
	}

	@After
	public void deleteFolder() throws Exception
	{
		if (folderId != null)
			SnapAlbumOperations.delete(app, Account.restore(app), folderId);
	}

	/** The file as it stands in the test's folder, in the Drive replacement's My Drive. */
	private File onDrive(String name)
	{
		return Screens.DRIVE.resolve("mydrive/" + folder + "/" + name).toFile();
	}

	private ThumbnailActivity grid(String id, String title)
	{
		return Robolectric.buildActivity(ThumbnailActivity.class, new Intent(app, ThumbnailActivity.class).putExtra("account", Account.restore(app)).putExtra("album", Screens.album(id, title))).setup().get();
	}

	/** A new camera photo, DCIM/Camera/green.jpg, as the MediaStore serves it: content://media/external/images/media/7. */
	private static void cameraPhoto() throws IOException
	{
		File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/green.jpg");
		photo.getParentFile().mkdirs();
		Files.copy(Paths.get("src/test/resources/photos/green.jpg"), photo.toPath());
		FakeMediaStore.rows = new Object[][] { { 7L, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, photo.getPath(), "image/jpeg" } };
		Robolectric.buildContentProvider(FakeMediaStore.class).create(MediaStore.AUTHORITY);
	}

	private static int thumbnailWidth(View cell)
	{
		Drawable drawable = ((ImageView) ((ViewGroup) cell).getChildAt(0)).getDrawable();
		return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap().getWidth() : 0;
	}

	private void network(int type)
	{
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** The first started service intent with the extra (binding the service is recorded too). */
	private Intent startedService(String extra)
	{
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null && !intent.hasExtra(extra))
			;
		return intent;
	}

	/**
	 * A Drive folder's grid shows the upload button, which makes the folder the target and opens
	 * the uploader; SyncService uploads the picked photo there: Cancel stops the queue, Retry
	 * queues it again, and the row reaches 100% before the finished queue empties.
	 */
	@Test
	public void uploaderUploadsPickedPhotos() throws Exception
	{
		shadowOf((View) grid(signInWithFolder(), folder).findViewById(R.id.uploadbutton)).checkedPerformClick();
		cameraPhoto();
		SyncService service = Robolectric.buildService(SyncService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SyncService.class), service.onBind(null));
		UploaderActivity uploader = Robolectric.buildActivity(UploaderActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		Intent pick = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(uploader).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent queued = startedService("UploadData");
		UploadData upload = ((ArrayList<UploadData>) queued.getSerializableExtra("UploadData")).get(0);
		service.onStartCommand(queued, 0, 1);
		uploader.findViewById(R.id.cancel).performClick();
		assertEquals(UploadData.STATE_FAILED, upload.m_status);
		uploader.findViewById(R.id.retry).performClick();
		service.onStartCommand(startedService("UploadData"), 0, 2);
		assertTrue(Screens.idleUntil(() -> upload.m_progress == 100 && uploader.findViewById(R.id.nophotos).getVisibility() == View.VISIBLE));
		assertTrue(onDrive("green.jpg").exists());
	}

	/** Cancelling the photo that is uploading leaves the next one of the queue, which is uploaded. */
	@Test
	public void cancelledUploadLeavesTheNext() throws Exception
	{
		String id = signInWithFolder();
		cameraPhoto();
		File tiny = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/tiny.jpg");
		Files.copy(Paths.get("src/test/resources/photos/tiny.jpg"), tiny.toPath());
		FakeMediaStore.rows = new Object[][] { FakeMediaStore.rows[0], { 8L, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, tiny.getPath(), "image/jpeg" } };
		ArrayList<UploadData> queue = new ArrayList<>();
		for (int row = 7; row <= 8; row++)
		{
			UploadData upload = new UploadData();
			upload.m_url = "content://media/external/images/media/" + row;
			upload.m_album = id;
			queue.add(upload);
		}
		SyncService service = Robolectric.buildService(SyncService.class).create().get();
		SyncServiceBinder binder = (SyncServiceBinder) service.onBind(null);
		binder.setListener(queue.get(0), data -> { if (data.m_status == UploadData.STATE_UPLOADING) binder.cancel(data); });
		service.onStartCommand(new Intent(app, SyncService.class).putExtra("UploadData", queue), 0, 1);
		assertTrue(Screens.idleUntil(() -> onDrive("tiny.jpg").exists()));
	}

	/**
	 * With auto upload on (offline sync off), the scheduled job on charger uploads a new camera
	 * photo into the auto-upload folder; on mobile data it starts nothing ("wifi" is on), the
	 * instant job only when its own setting allows mobile data.
	 */
	@Test
	public void scheduledJobUploadsCameraPhotos() throws Exception
	{
		prefs.edit().putBoolean("autoupload", true).putString("autouploadalbum", signInWithFolder()).putBoolean("synchronize", false).commit();
		cameraPhoto();
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
		SyncServiceJob job = Robolectric.buildService(SyncServiceJob.class).create().get();
		JobParameters params = new JobParameters(null, null, 100, null, null, null, 0, false, false, false, null, null, null); // the sync job
		network(ConnectivityManager.TYPE_MOBILE);
		job.onStartJob(params);
		assertNull(startedService("schedule"));
		// the instant job, with instant uploads allowed on mobile data, does start
		prefs.edit().putBoolean("autouploadInstantly", true).putBoolean("instantuploadWIFI", false).commit();
		job.onStartJob(new JobParameters(null, null, 101, null, null, null, 0, false, false, false, null, null, null));
		assertNotNull(startedService("instantupload"));
		network(ConnectivityManager.TYPE_WIFI);
		job.onStartJob(params);
		SyncService service = Robolectric.buildService(SyncService.class, startedService("schedule")).create().startCommand(0, 1).get();
		assertTrue(Screens.idleUntil(() -> "Auto upload complete".equals(((SyncServiceBinder) service.onBind(null)).getLastStatus())));
		assertTrue(onDrive("green.jpg").exists());
	}

	/** With instant upload on (on Wi-Fi only), a photo the camera writes into its folder, which SyncService watches, is uploaded. */
	@Test
	public void fileObserverUploadsNewPhoto() throws Exception
	{
		prefs.edit().putBoolean("autoupload", true).putString("autouploadalbum", signInWithFolder()).putBoolean("autouploadInstantly", true).putBoolean("instantuploadWIFI", true).commit();
		network(ConnectivityManager.TYPE_WIFI);
		cameraPhoto();
		SyncService service = Robolectric.buildService(SyncService.class, new Intent(app, SyncService.class)).create().startCommand(0, 1).get();
		// what the system tells the observer of DCIM/Camera (Robolectric's FileObserver reports no CLOSE_WRITE)
		List<FileObserver> observers = ReflectionHelpers.getField(service, "m_fileObservers");
		observers.get(1).onEvent(FileObserver.CLOSE_WRITE, "green.jpg");
		service.onStartCommand(startedService("instantupload"), 0, 2);
		assertTrue(Screens.idleUntil(() -> onDrive("green.jpg").exists() && app.getSystemService(NotificationManager.class).getActiveNotifications().length == 0));
	}

	/**
	 * On charger and Wi-Fi, SyncService keeps the Drive's starting folder (Family, as the folder
	 * picker stores it) offline and the sync screen shows the totals; with no network the album
	 * then opens from the synced copies and nothing is asked of the Drive.
	 */
	@Test
	public void offlineAlbumOpensFromSyncedCopies() throws Exception
	{
		Screens.signIn(app);
		SDKHelper.setSessionString(app, "startingLocation", FAMILY);
		ShadowStatFs.registerStats("/", 10_000_000, 10_000_000, 10_000_000);
		network(ConnectivityManager.TYPE_WIFI);
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
		Robolectric.buildService(SyncService.class, new Intent(app, SyncService.class)).create().startCommand(0, 1);
		assertTrue(Screens.idleUntil(() -> prefs.getLong(SyncService.SYNC_DATE, 0) > 0));
		TextView stats = Robolectric.buildActivity(SyncStatsActivity.class).setup().get().findViewById(R.id.text);
		assertTrue(stats.getText().toString(), stats.getText().toString().contains("Folders: 1\nThumbnails: 1"));

		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		List<String> requests = Collections.synchronizedList(new ArrayList<>());
		OkHttpClient client = HttpUtils.client;
		HttpUtils.client = client.newBuilder().addInterceptor(chain -> {
			requests.add(chain.request().url().toString());
			return chain.proceed(chain.request());
		}).build();
		ProxySelector selector = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() // the Drive client's java.net connections
		{
			@Override
			public List<Proxy> select(URI uri)
			{
				requests.add(uri.toString());
				return List.of(Proxy.NO_PROXY);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e)
			{
			}
		});
		GridView grid = grid(FAMILY, "Family").findViewById(R.id.grid);
		boolean shown = Screens.idleUntil(() -> grid.getChildCount() == 1 && thumbnailWidth(grid.getChildAt(0)) == 220); // the synced =s220 thumbnail
		HttpUtils.client = client;
		ProxySelector.setDefault(selector);
		assertTrue(shown);
		assertEquals(List.of(), requests);
	}

	/** Opened with startSync, a forced sync pass starts; the stored totals are shown. */
	@Test
	public void syncStatsStartsSync()
	{
		prefs.edit().putInt("SyncAlbums", 4).commit();
		SyncStatsActivity stats = Robolectric.buildActivity(SyncStatsActivity.class, new Intent(app, SyncStatsActivity.class).putExtra("startSync", true)).setup().get();
		assertTrue(startedService("forceon").getBooleanExtra("forceon", false));
		assertTrue(((TextView) stats.findViewById(R.id.text)).getText().toString().contains("Folders: 4"));
	}

	/** A display change asks the album list to reload (SettingsActivity opens it for result 202). */
	@Test
	public void displayChangeRefreshes()
	{
		SettingsDisplayActivity display = Robolectric.buildActivity(SettingsDisplayActivity.class).setup().get();
		prefs.edit().putBoolean("swipeToRefresh", false).commit();
		assertEquals(Constants.RESULT_REFRESH, shadowOf(display).getResultCode());
	}

	/** The auto-upload folder chosen in AlbumSelector is stored for SyncService. */
	@Test
	public void autoUploadFolderSaved()
	{
		SettingsDownloadActivity download = Robolectric.buildActivity(SettingsDownloadActivity.class).setup().get();
		download.onPreferenceTreeClick(download.getPreferenceScreen(), download.findPreference("autouploadalbum"));
		shadowOf(download).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("id", "u1").putExtra("title", "Camera"));
		assertEquals("u1", prefs.getString("autouploadalbum", null));
	}

	/** Phones get no TV rotation. */
	@Test
	public void slideshowDisplay()
	{
		assertNull(Robolectric.buildActivity(SettingsSlideshowDisplayActivity.class).setup().get().findPreference("rotatetv"));
	}

	/** Choosing a location stores it as the offline data directory. */
	@Test
	public void downloadLocationChosen()
	{
		DownloadLocationActivity location = Robolectric.buildActivity(DownloadLocationActivity.class).setup().get();
		ListView shown = (ListView) ((ViewGroup) location.findViewById(android.R.id.content)).getChildAt(0);
		shown.performItemClick(null, 0, 0);
		assertEquals(shown.getAdapter().getItem(0), prefs.getString("dataDirectory", null));
	}
}
