package com.bravazo.gfolio;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * The app's Application as every test and the start command get it: Robolectric takes a class named
 * Test + the manifest's Application from its package. Before the real onCreate it calls into native
 * graphics once on the main thread, since a worker thread's first native decode can abort the JVM.
 */
public class TestApplication extends Application
{
	@Override
	public void onCreate()
	{
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(64));
		super.onCreate();
	}
}
