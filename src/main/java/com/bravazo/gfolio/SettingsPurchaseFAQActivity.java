package com.bravazo.gfolio;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Questions and answers about purchases; the shared library opens it by name
 * (SharedConstants.FAQ_CLASS_NAME).
 */
public class SettingsPurchaseFAQActivity extends SnapCompatLockActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.faq_title);
		int pad = SDKHelper.scaleToDPI(this, 16);
		TextView text = new TextView(this);
		text.setPadding(pad, pad, pad, pad);
		text.setText(R.string.faq);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(text);
		setContentView(scroll);
	}
}
