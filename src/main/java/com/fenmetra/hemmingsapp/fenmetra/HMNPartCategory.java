/*
 * Parses a category or subcategory listing into parallel key and name lists. It also records the
 * server's numFound value in totalCount.
 */
package com.fenmetra.hemmingsapp.fenmetra;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HMNPartCategory extends HMNHttpGetHandler {

	/**
	 * Stays 0 until a response with numFound parses.
	 */
	public int totalCount = 0;

	HMNPartCategory(String uri, List<NameValuePair> params) {
		super(uri, params);
	}

	@Override public ArrayList onResponse(String result) {
		try
		{
			JSONObject jsonData = new JSONObject(result);
			// The URI picks the array: any URI containing subcategorylist reads "subcategories",
			// and every other URI reads "categories".
			String catType = uri.contains("subcategorylist") ? "subcategories" : "categories";
			JSONArray jsonCategories = 	jsonData.getJSONArray(catType);
			// Set before the entries are read, so totalCount is updated even when a later entry
			// fails to parse.
			totalCount = jsonData.getInt("numFound");

			ArrayList values = new ArrayList();
			ArrayList keys = new ArrayList();

			for (int i = 0; i < jsonCategories.length(); ++i)
			{
				JSONObject jsonCat = jsonCategories.getJSONObject(i);
				keys.add(jsonCat.getString("key"));
				values.add(jsonCat.getString("name"));
			}
			resultList.add(keys);
			resultList.add(values);
		}
		catch (JSONException e) {}
		return resultList;
	}
}
