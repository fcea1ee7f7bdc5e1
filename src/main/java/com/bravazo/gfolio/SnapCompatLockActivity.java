package com.bravazo.gfolio;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.github.omadahealth.lollipin.lib.managers.AppLock;
import com.github.omadahealth.lollipin.lib.managers.LockManager;

/**
 * AppCompat base of the screens that sit behind the app lock. While the pref "lock" is on (and
 * Application.enableLock has set the lock up), coming back after the timeout shows the PIN
 * screen; leaving the screen records the time for the timeout. The up arrow closes the screen.
 */
public class SnapCompatLockActivity extends AppCompatActivity
{
	@Override
	protected void onResume()
	{
		super.onResume();
		AppLock appLock = appLock();
		if (appLock != null)
			appLock.onActivityResumed(this);
	}

	@Override
	protected void onPause()
	{
		AppLock appLock = appLock();
		if (appLock != null)
			appLock.onActivityPaused(this);
		super.onPause();
	}

	@Override
	public void onUserInteraction()
	{
		super.onUserInteraction();
		AppLock appLock = appLock();
		if (appLock != null)
			appLock.onActivityUserInteraction(this);
	}

	/**
	 * The lock, or null while the pref "lock" is off or no lock was enabled in this process.
	 */
	private AppLock appLock()
	{
		if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("lock", false))
			return null;
		return LockManager.getInstance().getAppLock();
	}

	/**
	 * Makes the layout's toolbar (R.id.actionbar) the action bar, with the title and the up arrow.
	 */
	protected void setToolbar(CharSequence title)
	{
		setSupportActionBar((Toolbar) findViewById(R.id.actionbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(title);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return closeOnHome(this, item) || super.onOptionsItemSelected(item);
	}

	/**
	 * The up arrow (android.R.id.home) closes the screen.
	 */
	static boolean closeOnHome(Activity activity, MenuItem item)
	{
		if (item.getItemId() != android.R.id.home)
			return false;
		activity.finish();
		return true;
	}
}
