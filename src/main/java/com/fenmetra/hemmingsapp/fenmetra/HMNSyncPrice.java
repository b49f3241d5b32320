package com.fenmetra.hemmingsapp.fenmetra;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the package prices and stores them as strings under "cars_pkg_price" and
 * "parts_pkg_price". A price missing from the answer leaves the stored one as it was.
 */
public class HMNSyncPrice extends HMNSyncHandler {
    HMNSyncPrice(Map params, String url, Context c) {
        this.uri = url;
        this.params = params;
        this.context = c;
    }
    private Context context;

    @Override
    public ArrayList onResponse(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            SharedPreferences.Editor editor = context.getSharedPreferences("hmn", Context.MODE_PRIVATE).edit();
            if (obj.has("cars_pkg_price")) {
                editor.putString("cars_pkg_price", obj.getString("cars_pkg_price"));
            }
            if (obj.has("parts_pkg_price")) {
                editor.putString("parts_pkg_price", obj.getString("parts_pkg_price"));
            }
            editor.commit();
        } catch (JSONException e) {
        }
        return null;
    }
}
