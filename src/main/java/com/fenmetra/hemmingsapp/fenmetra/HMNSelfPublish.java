/*
 * Parses the user's own listings and classifieds from a response and saves them in the private hmn
 * SharedPreferences instead of returning them. Listings go into resultList and classifieds into a
 * local list, and each list is serialized with ObjectSerializer together with its count from the
 * response. setContext must be called before a response arrives, because the preferences are
 * reached through that context. onResponse always returns null, so callers read the stored values
 * instead.
 */
package com.fenmetra.hemmingsapp.fenmetra;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HMNSelfPublish extends HMNHttpPostHandler {
    HMNSelfPublish(String url, List<NameValuePair> params) {
        super(url, params);
    }
    /**
     * Set only through setContext; once any item has parsed, the preference write needs it to be
     * non-null.
     */
    private Context context;

    public void setContext(Context c)
    {
        context = c;
    }

    @Override
    public ArrayList onResponse(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            JSONArray array = obj.getJSONArray("listings");
            // The saved count is taken from numberListing as given, not from the length of the
            // array.
            int nCount = obj.getInt("numberListing");

            for (int i = 0; i < array.length(); ++i) {
                JSONObject rec = array.getJSONObject(i);
                HashMap m = new HashMap();
                m.put("id", rec.getString("id"));
                m.put("ymmb", rec.getString("ymmb"));
                m.put("image", rec.getString("img_src"));
                m.put("email_count", rec.getString("correspondence_count"));
                m.put("traffic_count", rec.getString("traffic_count"));
                m.put("is_web", rec.getString("is_web"));
                // obj_type marks each map as Listing or Classified; all other fields are read the
                // same way for both arrays.
                m.put("obj_type", "Listing");
                resultList.add(m);
            }

            ArrayList classifieds = new ArrayList();

            // A missing array, count or field throws before the write below, so a bad reply leaves
            // the stored values unchanged.
            JSONArray arrayc = obj.getJSONArray("classifieds");
            int nCountc = obj.getInt("numberClassified");

            for (int i = 0; i < arrayc.length(); ++i) {
                JSONObject rec = arrayc.getJSONObject(i);
                HashMap m = new HashMap();
                m.put("id", rec.getString("id"));
                m.put("ymmb", rec.getString("ymmb"));
                m.put("image", rec.getString("img_src"));
                m.put("email_count", rec.getString("correspondence_count"));
                m.put("traffic_count", rec.getString("traffic_count"));
                m.put("is_web", rec.getString("is_web"));
                m.put("obj_type", "Classified");
                classifieds.add(m);
            }


            // Nothing is written when both lists are empty. A list that is empty keeps its
            // previously stored string and count.
            if(resultList.size() > 0 || classifieds.size() > 0)
            {
                SharedPreferences pref = context.getSharedPreferences("hmn", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                if(resultList.size() > 0)
                {
                    // Listings are stored as part_transactions and classifieds as
                    // car_transactions, each with its own count key.
                    editor.putString("part_transactions", ObjectSerializer.serialize(resultList));
                    editor.putInt("part_transaction_count", nCount);
                }
                if(classifieds.size() > 0)
                {
                    editor.putString("car_transactions", ObjectSerializer.serialize(classifieds));
                    editor.putInt("car_transaction_count", nCountc);
                }
                // commit writes synchronously on the calling thread.
                editor.commit();
            }



        } catch (JSONException e) {
        }
        return null;
    }
}
