/*
 * Reads a cart response and, only when it carries cart_uid, appends one map of nine cart and user
 * fields to resultList; otherwise the list is returned untouched.
 */
package com.fenmetra.hemmingsapp.fenmetra;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class HMNPartSpec extends HMNHttpPostHandler {
    HMNPartSpec(String url, List<NameValuePair> params) {
        super(url, params);
    }

    @Override
    public ArrayList onResponse(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            if(obj.has("cart_uid")) {
                HashMap m = new HashMap();
                m.put("cart_uid", obj.getString("cart_uid"));
                // The other eight fields have no has checks, so if any one is missing getString
                // throws before the add and no map is added at all.
                m.put("cart_item_uid", obj.getString("cart_item_uid"));
                m.put("listing_id", obj.getString("listing_id"));
                m.put("user_id", obj.getString("user_id"));
                m.put("uin", obj.getString("uin"));
                m.put("session_id", obj.getString("session_id"));
                m.put("email", obj.getString("email"));
                m.put("user_name", obj.getString("user_name"));
                m.put("payment_token", obj.getString("payment_token"));
                resultList.add(m);
            }

        } catch (JSONException e) {
        }
        return resultList;
    }
}
