package com.bravazo.gfolio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.github.omadahealth.lollipin.lib.managers.LockManager;

/**
 * How slideshows show photos: animation, backgrounds, fill, date and folder name, rotation. The
 * TV rotation is offered on TVs only. Extra: gallery (opened from the gallery).
 */
public class SettingsSlideshowDisplayActivity extends AppCompatPreferenceActivity
{
	private void created()
	{
		if (!SDKHelper.isTV(this))
			getPreferenceScreen().removePreference(findPreference("rotatetv"));
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		setTitle(R.string.pref_slideshow_display);
		setSupportActionBar((Toolbar) findViewById(R.id.actionbar));
		enableBackButton();
		addPreferencesFromResource(R.xml.screens_settings_slideshow_display);
		created();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		// with the app lock on, the time the user left is recorded for the lock's timeout
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("lock", false))
		{
			LockManager lockManager = LockManager.getInstance();
			if (lockManager != null && lockManager.getAppLock() != null)
				lockManager.getAppLock().setLastActiveMillis();
		}
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		// the screen-edge adjustment ("calibrate") pads every side, TVs get more at the top
		View layout = findViewById(R.id.mainLayout);
		if (layout != null)
		{
			int vPad = SDKHelper.scaleToDPI(this, 4);
			int san = PreferenceManager.getDefaultSharedPreferences(this).getInt("calibrate", 0);
			int tvPad = SDKHelper.isTV(this) ? SDKHelper.scaleToDPI(this, 8) : 0;
			layout.setPadding(vPad + san, san + tvPad, vPad + san, vPad + san);
		}
		super.onResume();
	}
}
