/*
 * Serializable holder for a listing's city, state name and code, country name and code, zip, and a
 * use-current-location flag. It builds a display string in two ways. getLocationLabel works from
 * the codes on each call, while setLocation() stores a string built from the names in mLocation.
 */
package com.fenmetra.hemmingsapp.fenmetra;

import java.io.Serializable;

public class SpecLocation implements Serializable{
	/**
	 * Starts true; string fields start empty rather than null.
	 */
	private Boolean mUserCurrentLocation = true;
	private String mCountryName = "";
	private String mCountryCode = "";
	private String mStateName = "";
	private String mStateCode = "";
	private String mCity = "";
	private String mZip = "";
	private String mLocation = "";

	public String getCity(){
		return mCity;
	}

	public String getCountryCode() {
		return mCountryCode;
	}
	
	public String getCountryName() {
		return mCountryName;
	}

	public String getStateCode() {
		return mStateCode;
	}
	
	public String getStateName() {
		return mStateName;
	}

	public String getZip() {
		return mZip;
	}

	public Boolean getUseCurrentLocation() {
		return mUserCurrentLocation;
	}
	
	/**
	 * With country code "US" or "CAN" this gives city and state code, e.g. "Springfield, IL"; for
	 * other codes it gives city and country name. An empty country code gives "". The fields it
	 * reads must be non-null.
	 */
	public String getLocationLabel() {
		String location = "";
		if(getCountryCode().length() > 0) {
	        if("US".equals(mCountryCode) || "CAN".equals(mCountryCode)) {
	        	if(mCity.length() > 0)
	        		location = mCity;
	        	if(mStateCode.length() > 0) {
	        		if(location.length() > 0)
	        			location = location + ", " + mStateCode;
	        		else
	        			location = mStateCode;
	        	}
	        } else {
	        	if(mCity.length() > 0)
	        		location = mCity + ", " + mCountryName;
	        	else
	        		location = mCountryName;
	        }
		}
		return location.trim();
		
	}

	/**
	 * Sets the state name only and leaves the state and country codes unchanged.
	 */
	public void setLocation(String city,String state,String country,String zip,String location) {
		mCity = city;
		mStateName = state;
		mCountryName = country;
		mZip = zip;
		mLocation = location;
	}
	
	public void setCity(String city){
		mCity = city;
	}
	
	public void setState(String stateName,String stateCode) {
		mStateName = stateName;
		mStateCode = stateCode;
	}

	public void setCountry(String countryName,String countryCode) {
		mCountryName = countryName;
		mCountryCode =countryCode;
	}

	public void setZip(String zip) {
		mZip = zip;
	}

	public void setUseCurrentLocation(Boolean useCurrentLocation) {
		mUserCurrentLocation =  useCurrentLocation;
	}
	
	/**
	 * Tests country names, not codes. If city or zip is missing, it clears mLocation; with "United
	 * States" or "CANADA" and no state code, mLocation keeps its old value.
	 */
	public void setLocation() {
		if(mCity == null || mCity.length() <= 0 || mZip == null || mZip.length() <= 0) {
				mLocation =  "";
		} else if("United States".equals(mCountryName) || "CANADA".equals(mCountryName)) {
			if(mStateCode != null && mStateCode.length() > 0)
				mLocation = mCity + ", " + mStateCode;
		} else {
			mLocation = mCity + ", " + mCountryName;
		}
	}
	
	/**
	 * An empty country code still passes, since only null fails.
	 */
	public Boolean isLocation() {
		if(mCity == null || mCity.length() == 0)
			return false;
		if(mZip == null || mZip.length() == 0)
			return false;
		if(mCountryCode == null)
			return false;
		return true;
	}
	
	
}
