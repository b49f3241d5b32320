package com.fenmetra.hemmingsapp.fenmetra;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The views of one listing by date. execute() waits for the answer and returns the rows as an
 * array of maps with "view_date" and "view_count"; an error status or no answer throws, for the
 * screen's "cannot be displayed" dialog.
 */
public class HMNTraffic {
    private final ArrayList rows = new ArrayList();
    private final HMNHttpPostHandler handler;

    HMNTraffic(String url, List<NameValuePair> params) {
        handler = new HMNHttpPostHandler(url, params) {
            @Override
            public ArrayList onResponse(String json) {
                try {
                    JSONArray array = new JSONObject(json).getJSONArray("traffic");
                    for (int i = 0; i < array.length(); ++i) {
                        JSONObject rec = array.getJSONObject(i);
                        HashMap m = new HashMap();
                        m.put("view_date", rec.getString("view_date"));
                        m.put("view_count", rec.getString("view_count"));
                        rows.add(m);
                    }
                } catch (JSONException e) {
                }
                return rows;
            }
        };
    }

    public Object[] execute() {
        // Only an answer with a body comes back as rows itself.
        if (handler.execute() != rows)
            throw new IllegalStateException("no traffic answer");
        return rows.toArray();
    }
}
