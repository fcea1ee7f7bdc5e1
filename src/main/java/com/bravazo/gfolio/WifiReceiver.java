/*
 * Reacts to connectivity broadcasts by starting SyncService with a flag. On Wi-Fi it sends
 * instantupload, but only when the autouploadInstantly preference is on. With no network or a
 * non-Wi-Fi network, it sends wifioff when the wifi preference is on. An IllegalStateException
 * from startService, which Android raises for some service starts while the app is in the
 * background, is swallowed.
 */
package com.bravazo.gfolio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

public class WifiReceiver extends BroadcastReceiver 
{

	@Override
	public void onReceive(Context context, Intent intent) 
	{
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Null when no network is active, which takes the mobile branch.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
        {
        	// WiFi
	        if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
	        {
		        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		        // Defaults to false, so nothing starts on Wi-Fi unless the preference was set.
		        if (sharedPreferences.getBoolean("autouploadInstantly", false))
		        {
			        Intent service = new Intent();
			        service.setClass(context, SyncService.class);

			        service.putExtra("instantupload", true);
		        
			        try
			        {
			        	context.startService(service);
			        	return;
			        }
			        catch (IllegalStateException e)
			        {
			        }
		        }
	        }
        }
        else
        {
        	// MOBILE
	        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	        // Defaults to true, so an unset preference still sends wifioff.
	        if (sharedPreferences.getBoolean("wifi", true))
	        {
	        	Intent service = new Intent(context, SyncService.class);
	        	service.putExtra("wifioff", true);
	        	try
	        	{
	        		context.startService(service);
	        	}
	        	catch (IllegalStateException e)
	        	{
	        	}
	        }
        }
	}

}
