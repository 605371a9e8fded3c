package com.velravik.droidcatalog;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

/**
 * GPS service started by AMain when the config enables it. While it runs, GPS location updates
 * stay on and the last position is kept in ULTIMA.
 */
public class SvGPS extends Service
{
	LocationManager LM=null;
	/**
	 * Only onLocationChanged writes ULTIMA, so it stays null until the first fix.
	 */
	Location ULTIMA=null;

	LocationListener LL=new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			ULTIMA=location;
		}
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}
		@Override
		public void onProviderEnabled(String provider) {}
		@Override
		public void onProviderDisabled(String provider) {}
	};

	@Override
	public void onCreate()
	{
		super.onCreate();
		LM=(LocationManager)getSystemService(Context.LOCATION_SERVICE);
		// Updates come at most every 60 s and after at least 10 m of movement.
		try
		{
			// Throws SecurityException without the location permission, or IllegalArgumentException
			// on a device without GPS.
			LM.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 10f, LL);
		}
		catch(Exception e){}
	}

	@Override
	public void onDestroy()
	{
		try
		{
			// Errors are ignored here so that super.onDestroy still runs.
			LM.removeUpdates(LL);
		}
		catch(Exception e){}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Returning null means the service can only be started, not bound.
		return null;
	}
}
