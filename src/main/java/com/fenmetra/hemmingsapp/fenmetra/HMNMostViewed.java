/*
 * Parses a top-level JSON array from search/most_viewed into one map per item, with the keys ymm,
 * href and cid.
 */
package com.fenmetra.hemmingsapp.fenmetra;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HMNMostViewed extends HMNHttpGetHandler {

	HMNMostViewed(List<NameValuePair> params)
	{
		super("search/most_viewed", params);
	}

	@Override public ArrayList onResponse(String result) {
		try 
		{
			JSONArray jsonArrItems = new JSONArray(result);

			// Each item is added as soon as it is parsed, so a bad item stops the loop but the
			// items before it stay in the list.
			for (int i = 0; i < jsonArrItems.length(); i++)
			{
				JSONObject jsonData = jsonArrItems.getJSONObject(i);

				String title = jsonData.getString("ymm");
				String image = jsonData.getString("image");
				HashMap <String,String> item = new HashMap();
				item.put("ymm", title);
				// The image field is stored under the key href.
				item.put("href", image);
		        item.put("cid",jsonData.getString("cid"));
				resultList.add(item);
				
			}

		} 
		catch (JSONException e) {}
		return resultList;
	}
}
