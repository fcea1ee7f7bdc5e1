package com.bravazo.gfolio;

import com.bravazo.gfolio.operations.Bravazo;
import com.github.omadahealth.lollipin.lib.managers.AppLockActivity;

/**
 * The PIN screen of the app lock (pref "lock"; Application.enableLock names this class). The
 * lock library's screen asks for the PIN, or for a new one when none is set.
 */
public class SnapAppLockActivity extends AppLockActivity
{
	@Override
	public void showForgotDialog()
	{
		Constants.showOKDialog(this, R.string.app_name, R.string.forgot_pin);
	}

	@Override
	public void onPinFailure(int attempts)
	{
		Bravazo.log("PIN failed, attempt " + attempts);
	}

	@Override
	public void onPinSuccess(int attempts)
	{
	}
}
