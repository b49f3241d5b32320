/*
 * Runs a vehicle search against the fixed search/list path, turning each entry of vehicles into a
 * five-key map in resultList and keeping numFound in totalCount. setParameters swaps the query and
 * clears earlier results before the next execute. The override of execute checks that the base
 * call handed back this handler's own resultList.
 */
package com.fenmetra.hemmingsapp.fenmetra;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HMNSearch extends HMNHttpGetHandler {
    HMNSearch(String url, List<NameValuePair> params) {
        super("search/list", params);
    }

    /**
     * Sets the inherited uri and params fields directly instead of passing them to a base
     * constructor.
     */
    HMNSearch(List<NameValuePair> params) {
        this.uri ="search/list";
        this.params = params;
    }

    public int totalCount = 0;

    public void  setParameters(List<NameValuePair> params)
    {
        this.params = params;
        // onResponse only appends, so without this clear the next search's records would follow
        // the previous ones in the same list.
        this.resultList.clear();
    }

    /**
     * A search with no answer, or an error status, throws, so the caller can tell it from an
     * empty result.
     */
    @Override
    public ArrayList execute() {
        ArrayList list = super.execute();
        // This comparison is by identity: any other list object, null included, counts as failure.
        if (list != resultList)
            throw new IllegalStateException("search failed");
        return list;
    }

    @Override
    public ArrayList onResponse(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            // vehicles is read before numFound, so a reply without vehicles leaves totalCount at
            // its previous value. A record missing any of the five fields stops the loop, keeping
            // the records already added.
            JSONArray array = obj.getJSONArray("vehicles");
            totalCount = obj.getInt("numFound");

            for (int i = 0; i < array.length(); ++i) {
                JSONObject rec = array.getJSONObject(i);
                HashMap m = new HashMap();
                m.put("id", rec.getString("id"));
                m.put("ymmb", rec.getString("ymmb"));
                // price holds the formatted price text, and image holds the image_src value.
                m.put("price", rec.getString("price_formatted"));
                m.put("image", rec.getString("image_src"));
                m.put("location", rec.getString("location"));
                resultList.add(m);
            }
        } catch (JSONException e) {
        }
        return resultList;
    }
}
