/*
 * Callback through which HMNLocation delivers a location fix, or null when none exists.
 */
package com.fenmetra.hemmingsapp.fenmetra;

import android.location.Location;

public abstract class HMNLocationResult
{
	public abstract void gotLocation(Location location);
}
