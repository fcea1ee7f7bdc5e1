/*
 * Shows the DLNA settings screen under an app toolbar. When the minimal-folders option is clicked,
 * it clears Bravazo's caches, deletes files whose names start with IMAGES_dlna on a background
 * thread and returns to album selection. Pause and resume maintain the app-lock timestamp and
 * apply calibrated padding.
 */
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
import com.bravazo.gfolio.operations.Bravazo;

import java.io.File;

public class SettingsDLNAActivity extends AppCompatPreferenceActivity {

	@Override
	public void onStart()
	{
		super.onStart();

	}
	@Override
	public void onStop()
	{
		super.onStop();

	}
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setTitle(com.bravazo.sharedlibrary.R.string.settings_dlna);
        PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        setSupportActionBar((Toolbar)findViewById(R.id.actionbar));
        enableBackButton();
    	addPreferencesFromResource(R.layout.settings_dlna);
    	
    }
    @Override public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
    	if (preference.getKey().equals("dlna_minimal_folders")) {
    		Bravazo bravazo = Bravazo.INSTANCE;
    		if (bravazo != null) {
    			// Runs only while Bravazo.INSTANCE exists; otherwise the click goes straight to
    			// the default handling.
    			bravazo.clearCaches();
    			(new Thread(new Runnable() {
    				public void run() {
    		            File dir = SettingsDLNAActivity.this.getApplicationContext().getFilesDir();
    		            for (String file : dir.list()) {
			    			if (file.startsWith("IMAGES_dlna"))
			    				new File(dir, file).delete();
    		            }
    				}
		    	})).start();

		    	// The half-second pause gives the deletion thread a head start before the album
		    	// screen reloads; it blocks the UI thread meanwhile, and any interruption is
		    	// ignored.
		    	try {Thread.sleep(500);} catch (Throwable t) {}
		    	Intent intent = new Intent(this, SelectAlbumActivity.class);
		    	// CLEAR_TOP brings back an existing SelectAlbumActivity in the task and finishes
		    	// the activities above it.
		    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    	startActivity(intent);
		        finish();
    		}
    	}
    	return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
        	finish();
        	return true;
        }
        return super.onOptionsItemSelected(item);
    }

	@Override
	protected void onPause()
	{
		// With the lock preference on, the last active time is recorded for the lock library when
		// this screen is left.
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		if (pref.getBoolean("lock", false))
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
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		View layout = findViewById(R.id.mainLayout);
	    if (layout != null) {
			// Padding combines 4 dp on the sides and bottom, the calibrate offset on every side
			// and an extra 8 dp on top for TV; e.g. if 4 dp scales to 8 px, 8 dp to 16 px and
			// calibration is 3, padding is left 11, top 19, right 11, bottom 11.
			int vPad = SDKHelper.scaleToDPI(this, 4);
	    	int calibration = pref.getInt("calibrate", 0);
			int tvPad = SDKHelper.isTV(this) ? SDKHelper.scaleToDPI(this, 8) : 0;
			layout.setPadding(vPad+calibration, calibration+tvPad, vPad+calibration, vPad+calibration);
	    }
	    super.onResume();
	}
}
