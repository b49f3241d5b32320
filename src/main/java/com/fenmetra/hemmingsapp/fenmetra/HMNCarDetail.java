package com.fenmetra.hemmingsapp.fenmetra;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a car detail response into one flat map of display fields, appended to resultList. The
 * top-level keys are those of a part detail; the classified fields are stored as
 * "classified_" + key.
 */
public class HMNCarDetail extends HMNHttpGetHandler {
    HMNCarDetail(String url, List<NameValuePair> params) {
        super(url, params);
    }

    /**
     * Optional string fields of "classified". A missing one, or the text "null", adds no key.
     */
    private static final String[] CLASSIFIED_KEYS = {"price", "price_text", "short_location",
            "mileage", "transmission", "condition", "ext_color", "int_color", "offer_by",
            "stock_no", "phone", "details", "uri"};

    @Override
    public ArrayList onResponse(String json) {
        HashMap map = new HashMap();
        // As with a part, every key put before a JSONException is still returned.
        try {
            JSONObject obj = new JSONObject(json);
            for (String key : new String[] {"images", "image_ids"}) {
                if (obj.has(key)) {
                    ArrayList a = new ArrayList();
                    JSONArray array = obj.getJSONArray(key);
                    for (int i = 0; i < array.length(); i++) {
                        a.add(array.getString(i));
                    }
                    map.put(key, a);
                }
            }
            if (obj.has("image_dimensions")) {
                ArrayList a = new ArrayList();
                JSONArray array = obj.getJSONArray("image_dimensions");
                for (int i = 0; i < array.length(); i++) {
                    // As with a part: one map per element, holding width and height only for a pair.
                    HashMap m = new HashMap();
                    JSONArray arr = array.getJSONArray(i);
                    if (arr.length() == 2) {
                        m.put("width", arr.get(0).toString());
                        m.put("height", arr.get(1).toString());
                    }
                    a.add(m);
                }
                map.put("image_dimensions", a);
            }
            if (obj.has("main_image")) {
                map.put("main_image", obj.getString("main_image"));
            }
            // The size is always set, 1200 by 800 when absent, since the screen divides by it.
            map.put("main_image_width", obj.has("main_image_width") ? obj.getInt("main_image_width") : 1200);
            map.put("main_image_height", obj.has("main_image_height") ? obj.getInt("main_image_height") : 800);
            if (obj.has("title")) {
                map.put("car_title", obj.getString("title"));
            }
            if (obj.has("main_image_small")) {
                map.put("main_image_small", obj.getString("main_image_small"));
            }

            if (obj.has("classified")) {
                JSONObject cobj = obj.getJSONObject("classified");
                for (String key : CLASSIFIED_KEYS) {
                    if (cobj.has(key) && !"null".equals(cobj.getString(key))) {
                        map.put("classified_" + key, cobj.getString(key));
                    }
                }
                if (cobj.has("seller") && cobj.getJSONObject("seller").has("email")) {
                    map.put("classified_email", cobj.getJSONObject("seller").getString("email"));
                }
                if (cobj.has("isfavorite")) {
                    map.put("is_favorite", cobj.getBoolean("isfavorite"));
                }
            }

            if (obj.has("buttons")) {
                ArrayList a_button = new ArrayList();
                JSONArray array = obj.getJSONArray("buttons");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject bobj = array.getJSONObject(i);
                    HashMap<String, String> m = new HashMap<String, String>();
                    m.put("button_title", bobj.getString("button_title"));
                    m.put("link", bobj.getString("link"));
                    m.put("webview_title", bobj.getString("webview_title"));
                    a_button.add(m);
                }
                map.put("buttons", a_button);
            }
        } catch (JSONException e) {
        }
        resultList.add(map);
        return resultList;
    }
}
