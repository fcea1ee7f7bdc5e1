/*
 * Stands in for com.github.omadahealth.lollipin.lib.managers.AppLockActivity of the Lollipin
 * PIN-lock library, which no registry serves. The PIN screen the app's lock activity extends: with
 * no PIN stored it asks for a new one twice (enter, confirm); otherwise it asks for the PIN and
 * lets the app back in only when it matches. The views are built in code.
 */
package com.github.omadahealth.lollipin.lib.managers;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class AppLockActivity extends Activity
{
	private AppLockImpl<?> mAppLock;
	private boolean mCreating;
	private String mFirstPin;
	private int mAttempts;
	private static final int PIN_LENGTH = 4;

	private TextView mPrompt;
	private EditText mPinField;

	/** Called when the user taps "Forgot PIN?". */
	public abstract void showForgotDialog();

	/** Called after each wrong PIN (or a confirmation that didn't match), with the count so far. */
	public abstract void onPinFailure(int attempts);

	/** Called when the PIN was right (or a new PIN was stored), just before the screen closes. */
	public abstract void onPinSuccess(int attempts);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mAppLock = (AppLockImpl<?>) LockManager.getInstance().getAppLock();
		if (mAppLock == null)
		{
			finish();
			return;
		}
		mCreating = !mAppLock.isPasscodeSet();

		int pad = Math.round(24 * getResources().getDisplayMetrics().density);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setGravity(Gravity.CENTER);
		root.setPadding(pad, pad, pad, pad);

		if (mAppLock.getLogoId() != 0)
		{
			ImageView logo = new ImageView(this);
			logo.setImageResource(mAppLock.getLogoId());
			root.addView(logo);
		}

		mPrompt = new TextView(this);
		mPrompt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		mPrompt.setGravity(Gravity.CENTER);
		mPrompt.setPadding(0, pad, 0, pad);
		root.addView(mPrompt);

		mPinField = new EditText(this);
		mPinField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		mPinField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(PIN_LENGTH) });
		mPinField.setGravity(Gravity.CENTER);
		mPinField.setEms(6);
		mPinField.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				if (s.length() == PIN_LENGTH)
					onPinEntered(s.toString());
			}
		});
		root.addView(mPinField);

		if (!mCreating)
		{
			Button forgot = new Button(this, null, android.R.attr.borderlessButtonStyle);
			forgot.setText("Forgot PIN?");
			forgot.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					showForgotDialog();
				}
			});
			root.addView(forgot);
		}

		mPrompt.setText(mCreating ? "Choose a PIN" : "Enter your PIN");
		setContentView(root);
		mPinField.requestFocus();
	}

	/**
	 * Handles one complete PIN: the unlock check, or a step of choosing a new PIN.
	 */
	private void onPinEntered(String pin)
	{
		mPinField.setText("");
		if (!mCreating)
		{
			if (mAppLock.checkPasscode(pin))
				unlocked();
			else
			{
				mAttempts++;
				mPrompt.setText("Wrong PIN, try again");
				onPinFailure(mAttempts);
			}
		}
		else if (mFirstPin == null)
		{
			mFirstPin = pin;
			mPrompt.setText("Confirm your PIN");
		}
		else if (mFirstPin.equals(pin))
		{
			mAppLock.setPasscode(pin);
			unlocked();
		}
		else
		{
			mFirstPin = null;
			mAttempts++;
			mPrompt.setText("The PINs didn't match. Choose a PIN");
			onPinFailure(mAttempts);
		}
	}

	private void unlocked()
	{
		mAppLock.setLastActiveMillis();
		onPinSuccess(mAttempts);
		finish();
	}

	/**
	 * Back never lets the app in while a PIN is asked: the task goes to the background and the
	 * screen stays on top. While a first PIN is being chosen, back skips it until the next
	 * timeout.
	 */
	@Override
	public void onBackPressed()
	{
		if (mAppLock == null)
			super.onBackPressed();
		else if (mCreating)
		{
			mAppLock.setLastActiveMillis();
			finish();
		}
		else
			moveTaskToBack(true);
	}
}
