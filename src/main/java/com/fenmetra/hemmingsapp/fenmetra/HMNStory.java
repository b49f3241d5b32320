/*
 * Fetches article listings from the fixed search/listcontent path, appending one map per article
 * to resultList and keeping numFound in totalCount. Each map holds href, image, headline and
 * display_date.
 */
package com.fenmetra.hemmingsapp.fenmetra;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HMNStory extends HMNHttpGetHandler {
    HMNStory(List<NameValuePair> params) {
        super("search/listcontent", params);
    }
    public int totalCount = 0;

    @Override
    public ArrayList onResponse(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            // articles is read before numFound, so a reply lacking articles leaves totalCount
            // unchanged. A record missing any of the four fields ends the loop, keeping the
            // earlier records.
            JSONArray array = obj.getJSONArray("articles");
            totalCount = obj.getInt("numFound");

            for (int i = 0; i < array.length(); ++i) {
                JSONObject rec = array.getJSONObject(i);
                HashMap m = new HashMap();
                m.put("href", rec.getString("href"));
                m.put("image", rec.getString("image"));
                m.put("headline", rec.getString("headline"));
                m.put("display_date", rec.getString("display_date"));
                resultList.add(m);
            }
        } catch (JSONException e) {
        }
        return resultList;
    }
}
