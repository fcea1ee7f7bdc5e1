package com.bravazo.gfolio;

/**
 * How slideshows show photos: animation, backgrounds, fill, date and folder name, rotation. The
 * TV rotation is offered on TVs only. Extra: gallery (opened from the gallery).
 */
public class SettingsSlideshowDisplayActivity extends SettingsScreenActivity
{
	public SettingsSlideshowDisplayActivity()
	{
		super(R.string.pref_slideshow_display, R.xml.settings_slideshow_display);
	}

	@Override
	void created()
	{
		if (!SDKHelper.isTV(this))
			getPreferenceScreen().removePreference(findPreference("rotatetv"));
	}
}
