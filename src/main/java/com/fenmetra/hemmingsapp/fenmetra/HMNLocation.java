/*
 * Gets one device location fix asynchronously and turns a fix into address fields. getLocation
 * registers listeners on whichever of the GPS and network providers is enabled and starts a
 * 20-second timer. The first listener to get a fix cancels the timer, reports the fix through the
 * stored HMNLocationResult and unregisters both listeners. If no fix arrives in time, the timer
 * task unregisters the listeners and reports the newer of the two last known locations, or null.
 * The listeners and timer task share the manager, callback, provider flags and timer that
 * getLocation sets.
 */
package com.fenmetra.hemmingsapp.fenmetra;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class HMNLocation
{
	/**
	 * Fetched from the context on the first getLocation call and reused after that.
	 */
	LocationManager lm;
	HMNLocationResult locationResult;
	/**
	 * These flags record which providers were enabled at the last request, and the timer task
	 * reads cached fixes only for those.
	 */
	boolean gps_enabled = false;
	boolean network_enabled = false;
	Timer timer;

	public boolean getLocation(Context context, HMNLocationResult result)
	{
		// the HMNLocationResult callback passes the location value back to the caller
		locationResult = result;
		if (lm == null) lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		// exceptions will be thrown if provider is not permitted.
		try {
			// If the check throws, the flag keeps its value from the previous call, which is false
			// on the first call.
			gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		}
		catch (Exception ex)
		{}
		try {
			network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		}
		catch (Exception ex)
		{}

		// don't start listeners if no provider is enabled
		if (!gps_enabled && !network_enabled) return false;

		// A zero minimum time and distance ask for updates as often as the provider produces them,
		// and each listener removes itself after its first fix.
		if (gps_enabled) lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);
		if (network_enabled) lm.requestLocationUpdates(
			LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);
		// A new request replaces an earlier one, whose fallback would otherwise still run.
		if (timer != null) timer.cancel();
		timer = new Timer();
		// The fallback runs after 20000 ms, which is 20 seconds, if neither listener has reported
		// by then.
		timer.schedule(new GetLastLocation(), 20000);
		return true;
	}

	LocationListener locationListenerGps = new LocationListener()
	{
		public void onLocationChanged(Location location)
		{
			// Cancelling the timer first stops the fallback from reporting a second location after
			// this one.
			timer.cancel();
			locationResult.gotLocation(location);
			lm.removeUpdates(this);
			// The network listener is removed too, so it cannot deliver another fix to the caller.
			lm.removeUpdates(locationListenerNetwork);
		}

		public void onProviderDisabled(String provider)
		{}

		public void onProviderEnabled(String provider)
		{}

		public void onStatusChanged(String provider, int status, Bundle extras)
		{}
	};

	/**
	 * Mirrors the GPS listener, so whichever provider delivers first ends the request.
	 */
	LocationListener locationListenerNetwork = new LocationListener()
	{
		public void onLocationChanged(Location location)
		{
			timer.cancel();
			locationResult.gotLocation(location);
			lm.removeUpdates(this);
			lm.removeUpdates(locationListenerGps);
		}

		public void onProviderDisabled(String provider)
		{}

		public void onProviderEnabled(String provider)
		{}

		public void onStatusChanged(String provider, int status, Bundle extras)
		{}
	};

	class GetLastLocation extends TimerTask
	{
		@Override
		public void run()
		{
			// This is the timer's only task, so its thread can end once the task is done.
			timer.cancel();
			// Live updates stop here so that no late fix follows the fallback result.
			lm.removeUpdates(locationListenerGps);
			lm.removeUpdates(locationListenerNetwork);

			Location net_loc = null, gps_loc = null;
			if (gps_enabled) gps_loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (network_enabled) net_loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

			// if there are both values use the latest one
			if (gps_loc != null && net_loc != null)
			{
				// Fix times are compared in milliseconds. For example, GPS at 1000 against network
				// at 900 reports GPS, and equal times report network.
				if (gps_loc.getTime() > net_loc.getTime()) locationResult.gotLocation(gps_loc);
				else
					locationResult.gotLocation(net_loc);
				return;
			}

			if (gps_loc != null)
			{
				locationResult.gotLocation(gps_loc);
				return;
			}
			if (net_loc != null)
			{
				locationResult.gotLocation(net_loc);
				return;
			}
			// Reached when neither provider had a cached fix, so callers must handle null.
			locationResult.gotLocation(null);
		}
	}

	/**
	 * Returns a map with the keys city, country, state and zip, and each key is present only when
	 * the geocoder gave a non-empty value. A null location gives an empty map.
	 */
	public HashMap getCurrentLocation(Context ctx, Location currentLocation)
	{
		// geocoder
		Geocoder geocoder;
		List<Address> address_list;
		// The device's default locale sets the language of the returned place names.
		geocoder = new Geocoder(ctx, Locale.getDefault());
		HashMap ret = new HashMap();
		if (currentLocation == null)
		{
			return ret;
		}
		try
		{
			String city, country, state, zipcode;
			// Asks for at most one result. An empty list makes get(0) throw, and the catch below
			// then returns the map still empty.
			address_list = geocoder.getFromLocation(currentLocation.getLatitude(), currentLocation.getLongitude(), 1);
			city = address_list.get(0).getLocality();
			country = address_list.get(0).getCountryName();
			state = address_list.get(0).getAdminArea();
			zipcode = address_list.get(0).getPostalCode();
			// Null or empty values are left out, so callers should test whether a key is present.
			if (city != null && city.length() > 0) ret.put("city", city);
			if (country != null && country.length() > 0) ret.put("country", country);
			if (state != null && state.length() > 0) ret.put("state", state);
			if (zipcode != null && zipcode.length() > 0) ret.put("zip", zipcode);
			lm.removeUpdates(locationListenerGps);
		}
		catch (Exception e)
		{
		}
		return ret;
	}
}
