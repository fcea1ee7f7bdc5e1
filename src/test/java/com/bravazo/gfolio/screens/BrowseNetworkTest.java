package com.bravazo.gfolio.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.bravazo.gfolio.GalleryActivity;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.SDKHelper;
import com.bravazo.gfolio.SelectAlbumActivity;
import com.bravazo.gfolio.ThumbnailActivity;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.storage.Account;
import com.bravazo.gfolio.storage.AccountFile;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.WizardActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The network tab on the Samba server of .ci/servers.sh (127.0.0.1:445, share "photos"). */
@RunWith(RobolectricTestRunner.class)
public class BrowseNetworkTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	/** A new user taps the network tab, adds the share on the wizard's SMB page, then opens its album and a photo. */
	@Test
	public void shareAddedFromTabThenAlbumThenPhoto() throws Throwable
	{
		shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
		SelectAlbumActivity select = start(LocalTabHelper.TYPE_LOCAL);
		tap(select.findViewById(R.id.local_tab_bar), app.getString(R.string.tab_network));
		select.findViewById(R.id.account_toolbar).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.action_addaccount).performClick();
		WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		ViewGroup page = wizard.findViewById(R.id.wizard_choices);
		String[] fields = { "127.0.0.1", "photos", "gfoliotest", "gfoliotest" };
		for (int i = 0; i < fields.length; i++)
			((EditText) page.getChildAt(i)).setText(fields[i]);
		page.getChildAt(fields.length).performClick();
		assertTrue(Screens.idleUntil(() -> titles(select.getListAdapter()).contains("album")));

		int album = titles(select.getListAdapter()).indexOf("album");
		select.getListView().performItemClick(new View(select), album, album);
		ThumbnailActivity thumbs = Robolectric.buildActivity(ThumbnailActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		GridView grid = thumbs.findViewById(R.id.grid);
		assertTrue(Screens.idleUntil(() -> titles(grid.getAdapter()).contains("b.jpg")));
		int photo = titles(grid.getAdapter()).indexOf("b.jpg");
		grid.performItemClick(new View(thumbs), photo, photo);
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		assertTrue(Screens.idleUntil(() -> gallery.getGallery().getSelectedItem() != null));
		assertEquals("b.jpg", ((SnapImage) gallery.getGallery().getSelectedItem()).get("title"));
		ImageView image = (ImageView) gallery.getGallery().getSelectedView().getTag();
		// the photo read from the share is drawn (the test JPEG is 16 pixels wide)
		assertTrue(Screens.idleUntil(() -> image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap() != null
				&& ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 16));
	}

	/** Starts the app, in a new process, on the tab. */
	private SelectAlbumActivity start(int tab) throws Throwable
	{
		Bravazo.clearMemoryCaches();
		prefs.edit().putInt("local_tab", tab).commit();
		AccountFile.write(prefs, SDKHelper.openFileOutput(app, AccountFile.FILENAME, Context.MODE_PRIVATE), Collections.singletonList(new Account()));
		SelectAlbumActivity select = Robolectric.buildActivity(SelectAlbumActivity.class).setup().get();
		while (shadowOf(app).getNextStartedActivity() != null)
			;
		return select;
	}

	/** Taps the shown view with the text (or the row holding it). */
	private static void tap(View root, String text)
	{
		ArrayList<View> found = new ArrayList<>();
		root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		View view = found.get(0);
		assertTrue(text, view.isShown());
		while (!view.hasOnClickListeners())
			view = (View) view.getParent();
		view.performClick();
	}

	private static List<String> titles(ListAdapter adapter)
	{
		List<String> titles = new ArrayList<>();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			titles.add((String) ((SnapImage) adapter.getItem(i)).get("title"));
		return titles;
	}
}
