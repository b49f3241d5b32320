package com.fenmetra.hemmingsapp.fenmetra;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Syncs saved searches and caches them under "savedsearches" and "savedsearch_count". Each entry
 * holds id, adtypeFacet, query_string and search_title, the objects SearchListActivity takes.
 */
public class HMNSyncSavedSearch extends HMNSyncHandler {
    HMNSyncSavedSearch(Map params, String url, Context c) {
        this.uri = url;
        this.params = params;
        this.context = c;
    }
    private Context context;

    @Override
    public ArrayList onResponse(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            JSONArray array = obj.getJSONArray("savedsearches");
            int nCount = obj.getInt("numFound");

            for (int i = 0; i < array.length(); ++i) {
                JSONObject rec = array.getJSONObject(i);
                HashMap m = new HashMap();
                m.put("id", rec.getString("id"));
                m.put("adtypeFacet", rec.getString("adtypeFacet"));
                m.put("query_string", rec.getString("query_string"));
                m.put("search_title", rec.getString("search_title"));
                resultList.add(m);
            }

            // As with favorites, no saved searches returned means none are left, so the stored
            // list and count are replaced all the same.
            SharedPreferences.Editor editor = context.getSharedPreferences("hmn", Context.MODE_PRIVATE).edit();
            editor.putString("savedsearches", ObjectSerializer.serialize(resultList));
            editor.putInt("savedsearch_count", nCount);
            editor.commit();
        } catch (JSONException e) {
        }
        return null;
    }
}
