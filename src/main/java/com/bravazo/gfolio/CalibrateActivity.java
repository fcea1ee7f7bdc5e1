/*
 * Full-screen calibration screen where D-pad keys change a padding value kept in the "calibrate"
 * preference, and applyPadding applies it to the content view at once. The screen is started for
 * result with CALIBRATE_REQUEST and returns CALIBRATE_RESULT; the OK button only closes it.
 */
package com.bravazo.gfolio;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class CalibrateActivity extends AppCompatActivity {

	/**
	 * Request and result codes that callers match in onActivityResult.
	 */
	public static int CALIBRATE_REQUEST = 486;
	public static int CALIBRATE_RESULT = 487;
	/**
	 * Step per key press before it goes through SDKHelper.scaleToDPI, like the cap of 50 below.
	 */
	private static int INCREMENT = 4;


	public static void startActivity(Activity activity)
	{
		if (activity != null)
		{
			Intent newIntent = new Intent();
			newIntent.setClass(activity, CalibrateActivity.class);
			activity.startActivityForResult(newIntent, CALIBRATE_REQUEST);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.calibrate);
		Button ok = (Button) findViewById(R.id.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		// Focus starts on OK so a D-pad center press closes the screen.
		ok.requestFocus();
		TextView text = (TextView)findViewById(R.id.welcome);
		text.setText(R.string.calibrate_welcome);
		applyPadding();
		// Set during creation, so leaving by the button or by back returns this code.
		setResult(CALIBRATE_RESULT);
	}

	// D-pad up shrinks the overscan padding, down grows it
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor editor = prefs.edit();
		int padding = prefs.getInt("calibrate", 0);
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_DPAD_UP:
				// Clamped at 0: a stored 6 with a scaled step of 8 gives max(-2, 0) = 0.
				padding = Math.max(padding - SDKHelper.scaleToDPI(this, INCREMENT), 0);
				editor.putInt("calibrate", padding);
				SDKHelper.commit(editor);
				applyPadding();
				return true;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				// Capped at scaleToDPI(50): with a scaled cap of 100, a stored 96 plus a step of 8
				// gives min(104, 100) = 100.
				padding = Math.min(padding + SDKHelper.scaleToDPI(this, INCREMENT), SDKHelper.scaleToDPI(this, 50));
				editor.putInt("calibrate", padding);
				SDKHelper.commit(editor);
				applyPadding();
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void applyPadding()
	{
		View content = findViewById(R.id.content);
		// Keeps the screen awake while calibrating; the stored value is applied equally to all
		// four sides.
		content.setKeepScreenOn(true);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		int padding = prefs.getInt("calibrate", 0);
		content.setPadding(padding, padding, padding, padding);
	}

}
