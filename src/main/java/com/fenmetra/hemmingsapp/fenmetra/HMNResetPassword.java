/*
 * Pulls an optional message out of a password reset response and appends it to resultList as a map
 * with at most one key.
 */
package com.fenmetra.hemmingsapp.fenmetra;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class HMNResetPassword extends HMNHttpPostHandler {
    HMNResetPassword(String url, List<NameValuePair> params) {
        super(url, params);
    }

    @Override
    public ArrayList onResponse(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            HashMap map = new HashMap();
            if(obj.has("message"))
            {
                map.put("message", obj.getString("message"));
            }

            // The map is added even without a message, so an empty map means the reply parsed but
            // carried no message. The catch takes every Exception, not only JSON errors.
            resultList.add(map);
        } catch (Exception e) {
        }
        return resultList;
    }
}
