/*
 * Plain holder of references to one row's child views, each null until the inflating code sets it.
 */
package com.bravazo.gfolio;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ViewHolder
{
	public	TextView 	m_textView = null;
	public	ImageView 	m_localFavoriteIndicator = null;
	public	View 		m_video = null;
	public	TextView 	m_folderView = null;
	public	ImageView 	m_checkBox = null;
	public	WebView 	m_webView = null;
	public	ProgressBar mProgress = null;
	public	View		mScrim = null;
	public  ImageView   mImageBackground = null;
	/**
	 * volatile, so a token written on one thread is seen at once by reads on other threads.
	 */
	public volatile Object mBlurRequestToken = null;
}
