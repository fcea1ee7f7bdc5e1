package com.bravazo.gfolio.screens;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;

import com.bravazo.gfolio.AltLoginActivity;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapImage;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Runs the main looper until the condition holds (tasks finish on worker threads). */
public final class Screens
{
	/** The Drive replacement's folder, as .ci/servers.sh fills it. */
	public static final Path DRIVE = Paths.get(System.getenv().getOrDefault("GFOLIO_SERVERS_DIR", "/tmp/gfolio-servers"), "drive");

	public static boolean idleUntil(BooleanSupplier done) throws InterruptedException
	{
		for (int i = 0; i < 2000 && !done.getAsBoolean(); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return done.getAsBoolean();
	}

	/**
	 * The browser's part of the sign-in: loads the consent page the app opened, follows its
	 * "Allow" and returns the address it sends the browser to (the app's redirect with the code),
	 * or, for a web redirect (the TV's sign-in), the code the page shows.
	 */
	public static String approve(String consentPage) throws Exception
	{
		URL page = new URL(consentPage);
		String html = new String(page.openStream().readAllBytes(), StandardCharsets.UTF_8);
		Matcher allow = Pattern.compile("href=\"([^\"]+)\">Allow<").matcher(html);
		assertTrue(html, allow.find());
		HttpURLConnection approval = (HttpURLConnection) new URL(page, allow.group(1).replace("&amp;", "&")).openConnection();
		approval.setInstanceFollowRedirects(false);
		if (approval.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP)
			return approval.getHeaderField("Location");
		Matcher code = Pattern.compile("id=\"code\">([^<]+)<").matcher(new String(approval.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		assertTrue(code.find());
		return code.group(1);
	}

	/**
	 * Signs in as a new user does: the sign-in screen opens the consent page, its approval comes
	 * back through the redirect into that screen, which stores the account and finishes.
	 */
	public static void signIn(Application app) throws Exception
	{
		ActivityController<AltLoginActivity> login = Robolectric.buildActivity(AltLoginActivity.class, new Intent(app, AltLoginActivity.class)).setup();
		Uri page = shadowOf(app).getNextStartedActivity().getData();
		login.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(approve(page.toString()))));
		assertTrue(idleUntil(() -> login.get().isFinishing()));
		shadowOf(app).clearNextStartedActivities();
	}

	/** The next activity started for that class. */
	public static Intent next(Application app, Class<?> c)
	{
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedActivity()) != null && !c.getName().equals(intent.getComponent().getClassName()))
			;
		return intent;
	}

	/** The position of the item with that title in the list, or -1. */
	public static int position(AbsListView list, String title)
	{
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
		{
			if (title.equals(((SnapImage) list.getAdapter().getItem(i)).get("title")))
				return i;
		}
		return -1;
	}

	/** A Drive folder as the album list hands it to its grid. */
	public static SnapAlbum album(String id, String title)
	{
		SnapAlbum album = new SnapAlbum();
		album.put("id", id);
		album.put("title", title);
		return album;
	}

	/** Scrolls the list to the position, as a user does; the item's view once it is laid out. */
	public static View scrollTo(AbsListView list, int position) throws InterruptedException
	{
		list.setSelection(position);
		assertTrue(idleUntil(() -> list.getChildAt(position - list.getFirstVisiblePosition()) != null));
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** A tap on the list's item, scrolled to first. */
	public static void click(AbsListView list, int position) throws InterruptedException
	{
		list.performItemClick(scrollTo(list, position), position, list.getItemIdAtPosition(position));
	}

	/** The activity's screen at the display's size. */
	public static Bitmap draw(Activity activity)
	{
		View v = activity.getWindow().getDecorView();
		int w = activity.getResources().getDisplayMetrics().widthPixels, h = activity.getResources().getDisplayMetrics().heightPixels;
		v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, w, h);
		shadowOf(Looper.getMainLooper()).idle();
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	/** The screen shows a patch of that colour (a photo fetched from the replacement is drawn). */
	public static boolean shows(Activity activity, int colour)
	{
		Bitmap b = draw(activity);
		int[] pixels = new int[b.getWidth() * b.getHeight()];
		b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		int count = 0;
		for (int p : pixels)
		{
			if (Math.abs((p >> 16 & 255) - (colour >> 16 & 255)) + Math.abs((p >> 8 & 255) - (colour >> 8 & 255)) + Math.abs((p & 255) - (colour & 255)) < 24)
				count++;
		}
		return count > 10000;
	}
}
