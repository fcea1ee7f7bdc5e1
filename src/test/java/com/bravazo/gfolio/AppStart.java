package com.bravazo.gfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;

import com.afollestad.materialdialogs.DialogAction;
import com.bravazo.gfolio.screens.Screens;
import com.bravazo.sharedlibrary.WizardActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as Android starts it: Robolectric creates the manifest's Application, then this
 * opens the activity of the manifest's MAIN/LAUNCHER intent and each activity that one starts in
 * turn, and draws every screen it reaches to target/screens/. On the connect wizard it signs in as
 * a new user does: "Sign in with Google Drive", the browser's part on the consent page of the
 * Drive replacement (stubs/drive, which .ci/servers.sh starts), the redirect back into the app;
 * then the album list, one album's grid and one photo. README: the start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class AppStart
{
	private final android.app.Application app = RuntimeEnvironment.getApplication();
	private final List<String> reached = new ArrayList<>();
	/** The colours of the replacement's test photos (src/test/resources/drive). */
	private static final int RED = 0xd32f2f, GREEN = 0x388e3c, ORANGE = 0xf57c00;

	@Test
	public void startsLauncherThenSignsIn() throws Exception
	{
		assertTrue(app instanceof Application);
		new File("target/screens").mkdirs();
		Activity activity = shoot(open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())));
		while (!(activity instanceof WizardActivity))
			activity = shoot(open(shadowOf(app).getNextStartedActivity()));

		// The wizard's "Sign in with Google Drive", then OK on the tip it shows first
		find(activity.getWindow().getDecorView(), activity.getString(com.bravazo.sharedlibrary.R.string.wizard_google)).performClick();
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag(DialogAction.POSITIVE).performClick();
		ActivityController<AltLoginActivity> login = Robolectric.buildActivity(AltLoginActivity.class, Screens.next(app, AltLoginActivity.class)).setup().visible();
		shoot(login.get());

		// The browser: the consent page, its approval, and the redirect the app's manifest takes
		Intent browser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(Screens.approve(browser.getDataString()))).addCategory(Intent.CATEGORY_BROWSABLE);
		assertEquals(AltLoginActivity.class.getName(), app.getPackageManager().resolveActivity(redirect, 0).activityInfo.name);
		login.newIntent(redirect); // singleTask: the sign-in screen that is open gets it
		assertTrue(Screens.idleUntil(() -> login.get().isFinishing()));

		SelectAlbumActivity albums = (SelectAlbumActivity) open(Screens.next(app, SelectAlbumActivity.class));
		assertTrue(Screens.idleUntil(() -> Screens.position(albums.getListView(), "Holidays") >= 0 && Screens.position(albums.getListView(), "Family") >= 0));
		assertTrue(Screens.idleUntil(() -> Screens.shows(albums, ORANGE))); // Family's cover, orange.jpg
		shoot(albums);
		Screens.click(albums.getListView(), Screens.position(albums.getListView(), "Holidays"));

		ThumbnailActivity thumbnails = (ThumbnailActivity) open(Screens.next(app, ThumbnailActivity.class));
		GridView grid = thumbnails.findViewById(R.id.grid);
		assertTrue(Screens.idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 4));
		assertTrue(Screens.idleUntil(() -> Screens.shows(thumbnails, RED) && Screens.shows(thumbnails, GREEN)));
		shoot(thumbnails);
		Screens.click(grid, Screens.position(grid, "green.jpg"));

		assertTrue(Screens.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null));
		GalleryActivity gallery = (GalleryActivity) open(Screens.next(app, GalleryActivity.class));
		assertTrue(Screens.idleUntil(() -> Screens.shows(gallery, GREEN)));
		shoot(gallery);
		System.out.println("Screens reached: " + reached);
	}

	/** Starts the activity the intent resolves to, as Android does, and draws it. */
	private Activity open(Intent intent) throws Exception
	{
		ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
		Class<? extends Activity> c = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(c, intent).setup().visible().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static Button find(View view, String text)
	{
		if (view instanceof Button && text.contentEquals(((Button) view).getText()))
			return (Button) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			Button button = find(((ViewGroup) view).getChildAt(i), text);
			if (button != null)
				return button;
		}
		return null;
	}

	private Activity shoot(Activity activity) throws Exception
	{
		reached.add(activity.getClass().getName());
		try (FileOutputStream out = new FileOutputStream("target/screens/" + reached.size() + "-" + activity.getClass().getSimpleName() + ".png"))
		{
			Screens.draw(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return activity;
	}
}
