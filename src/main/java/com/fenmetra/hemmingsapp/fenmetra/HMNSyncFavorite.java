/*
 * Syncs the user's favorites: each favorites entry becomes a six-key map in resultList, and the
 * whole list is written with numFound to the private hmn SharedPreferences. The context comes in
 * through the constructor and is needed for that write. onResponse always returns null, so the
 * stored values are the result.
 */
package com.fenmetra.hemmingsapp.fenmetra;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HMNSyncFavorite extends HMNSyncHandler {
    /**
     * Takes a plain Map of parameters and sets the inherited uri and params fields directly.
     */
    HMNSyncFavorite(Map params, String url, Context c) {
        this.uri = url;
        this.params = params;
        this.context = c;
    }
    private Context context;

    @Override
    public ArrayList onResponse(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            // A missing favorites array or numFound throws before anything is written, leaving the
            // stored favorites as they were.
            JSONArray array = obj.getJSONArray("favorites");
            int nCount = obj.getInt("numFound");

            for (int i = 0; i < array.length(); ++i) {
                JSONObject rec = array.getJSONObject(i);
                HashMap m = new HashMap();
                // The favorite's id comes from cid, and obj_type is copied from the response as
                // given.
                m.put("id", rec.getString("cid"));
                m.put("ymmb", rec.getString("ymmb"));
                m.put("price", rec.getString("price"));
                m.put("image", rec.getString("image_src"));
                m.put("location", rec.getString("location"));
                m.put("obj_type", rec.getString("obj_type"));
                resultList.add(m);
            }

            // No favorites returned means none are left, so the stored list and count are
            // replaced all the same.
            SharedPreferences pref = context.getSharedPreferences("hmn", Context.MODE_PRIVATE);
            // resultList is serialized whole and is not cleared here, so anything it held before
            // this call is saved along with the new favorites.
            String a_fav = ObjectSerializer.serialize(resultList);
            SharedPreferences.Editor editor = pref.edit();

            editor.putString("favorites", a_fav);
            editor.putInt("favorite_count", nCount);
            editor.commit();

        } catch (JSONException e) {
        }
        return null;
    }
}
