/*
 * Turns a registration response into one map of whichever user fields are present and appends it
 * to resultList.
 */
package com.fenmetra.hemmingsapp.fenmetra;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class HMNRegister extends HMNHttpPostHandler {
    HMNRegister(String url, List<NameValuePair> params) {
        super(url, params);
    }

    @Override
    public ArrayList onResponse(String json) {
        try {
            // If the body is not valid JSON, nothing is added and the list comes back as it was.
            JSONObject obj = new JSONObject(json);
            HashMap map = new HashMap();
            if(obj.has("UIN")){
                map.put("UIN", obj.getString("UIN"));
            }
            if(obj.has("email")){
                map.put("email", obj.getString("email"));
            }
            if(obj.has("user_id")){
                map.put("user_id", obj.getString("user_id"));
            }
            if(obj.has("user_location")){
                // user_location is stored as user_profile_location.
                map.put("user_profile_location", obj.getString("user_location"));
            }
            // user_full_name is always set to empty text, so the key exists even though the
            // response gives no name.
            map.put("user_full_name", "");
            resultList.add(map);
        } catch (JSONException e) {
        }
        return resultList;
    }
}
