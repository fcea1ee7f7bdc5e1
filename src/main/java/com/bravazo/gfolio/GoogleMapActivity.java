package com.bravazo.gfolio;

import android.app.Activity;

/**
 * The map of an item's location. Only ThumbnailActivity's per-item menu starts it (extras image,
 * album, account), and that menu never gets items, so nothing reaches it: it stays the plainest
 * Activity, which shows nothing.
 */
public class GoogleMapActivity extends Activity
{
}
