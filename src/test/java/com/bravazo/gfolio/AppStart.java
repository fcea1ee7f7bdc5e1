package com.bravazo.gfolio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android starts it: Robolectric creates the manifest's Application, then this
 * opens the activity of the manifest's MAIN/LAUNCHER intent and each activity that one starts in
 * turn, and draws every screen it reaches to target/screens/. README: the start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class AppStart
{
	@Test
	public void startsLauncherThenWizard() throws Exception
	{
		android.app.Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof Application);
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		List<String> reached = new ArrayList<>();
		new File("target/screens").mkdirs();
		for (int i = 1; intent != null && i <= 4; i++)
		{
			ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
			if (info == null)
				break;
			Class<? extends Activity> c = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(c, intent).setup().visible().get();
			shadowOf(Looper.getMainLooper()).idle();
			shoot(activity, "target/screens/" + i + "-" + c.getSimpleName() + ".png");
			reached.add(c.getName());
			intent = shadowOf(app).getNextStartedActivity();
		}
		System.out.println("Screens reached: " + reached);
		assertTrue(reached.get(0).equals(SelectAlbumActivity.class.getName()) && reached.contains(WizardActivity.class.getName()));
	}

	private static void shoot(Activity activity, String path) throws Exception
	{
		View v = activity.getWindow().getDecorView();
		int w = activity.getResources().getDisplayMetrics().widthPixels, h = activity.getResources().getDisplayMetrics().heightPixels;
		v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, w, h);
		shadowOf(Looper.getMainLooper()).idle();
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		try (FileOutputStream out = new FileOutputStream(path))
		{
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
