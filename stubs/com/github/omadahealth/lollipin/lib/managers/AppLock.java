/*
 * Stands in for com.github.omadahealth.lollipin.lib.managers.AppLock of the Lollipin PIN-lock
 * library, which no registry serves. The settings of the lock and the hooks that the activities
 * call from their lifecycle. Called members only.
 */
package com.github.omadahealth.lollipin.lib.managers;

import android.app.Activity;

public abstract class AppLock
{
	/**
	 * Time in ms after which the app asks for the PIN again.
	 */
	public abstract void setTimeout(long timeout);

	/**
	 * When true only time spent in the background counts toward the timeout; when false time
	 * without user interaction in the foreground counts too.
	 */
	public abstract void setOnlyBackgroundTimeout(boolean onlyBackgroundTimeout);

	public abstract void setLogoId(int logoId);

	/**
	 * Records now as the last moment the app was in use.
	 */
	public abstract void setLastActiveMillis();

	/** Called from each locked activity's onResume: shows the PIN screen once the timeout is past. */
	public abstract void onActivityResumed(Activity activity);

	/** Called from each locked activity's onPause. */
	public abstract void onActivityPaused(Activity activity);

	/** Called from each locked activity's onUserInteraction. */
	public abstract void onActivityUserInteraction(Activity activity);
}
