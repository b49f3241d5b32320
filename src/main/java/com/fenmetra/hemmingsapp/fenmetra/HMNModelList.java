/*
 * Builds the same pair of parallel key and name lists as the make list, here for models from
 * search/modellist, with one extra first entry.
 */
package com.fenmetra.hemmingsapp.fenmetra;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HMNModelList extends HMNHttpGetHandler {

	HMNModelList(List<NameValuePair> params) {
		super("search/modellist", params);
	}

	@Override public ArrayList onResponse(String result) {
		try 
		{
			JSONObject jsonData = new JSONObject(result);
			JSONArray jsonModels = jsonData.getJSONArray("models");
			// fails the parse when the count is missing
			jsonData.getInt("numFound");
			ArrayList keys = new ArrayList();  
			ArrayList names = new ArrayList();  
			// Index 0 pairs an empty key with "Not Model Specific". For example, three models from
			// the server give lists of four entries each.
			keys.add("");
			names.add("Not Model Specific");
			for (int i = 0; i < jsonModels.length(); ++i) 
			{
				JSONObject jsonModel = jsonModels.getJSONObject(i);
				keys.add(jsonModel.getString("model"));
				names.add(jsonModel.getString("name"));
			}
			resultList.add(keys);
			resultList.add(names);
		} 
		catch (JSONException e) {}
		return resultList;
	}
}
