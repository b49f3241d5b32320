/*
 * Fetches the make list from search/makelist and returns two parallel lists, matched by position.
 * Make keys are at index 0 and display names at index 1. A parse failure leaves the result list
 * without them.
 */
package com.fenmetra.hemmingsapp.fenmetra;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HMNMakeList extends HMNHttpGetHandler {

	HMNMakeList(List<NameValuePair> params) {
		super("search/makelist", params);
	}

	@Override public ArrayList onResponse(String result) {
		try 
		{
			JSONObject jsonData = new JSONObject(result);
			JSONArray jsonMakes = jsonData.getJSONArray("makes");
			// fails the parse when the count is missing
			jsonData.getInt("numFound");
			ArrayList keys = new ArrayList();  
			ArrayList names = new ArrayList();  
			for (int i = 0; i < jsonMakes.length(); ++i) 
			{
				JSONObject jsonMake = jsonMakes.getJSONObject(i);
				// Every entry needs both fields, and one missing field throws, so neither list is
				// added.
				keys.add(jsonMake.getString("make"));
				names.add(jsonMake.getString("name"));
			}
			resultList.add(keys);
			resultList.add(names);
		} 
		catch (JSONException e) {}
		return resultList;
	}
}
