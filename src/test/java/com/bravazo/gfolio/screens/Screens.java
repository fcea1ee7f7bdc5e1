package com.bravazo.gfolio.screens;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.bravazo.gfolio.AltLoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Runs the main looper until the condition holds (tasks finish on worker threads). */
public final class Screens
{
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
		if (approval.getResponseCode() == 302)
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
}
