package com.fenmetra.hemmingsapp.fenmetra;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The messages sent to the user about their listings, one map per message. An error status or no
 * answer throws, for the screen's "cannot be displayed" dialog.
 */
public class HMNCorrespondence extends HMNHttpPostHandler {
    HMNCorrespondence(String url, List<NameValuePair> params) {
        super(url, params);
    }

    @Override
    public ArrayList execute() {
        // Only an answer with a body comes back as resultList itself.
        if (super.execute() != resultList)
            throw new IllegalStateException("no correspondence answer");
        return resultList;
    }

    @Override
    public ArrayList onResponse(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            JSONArray array = obj.getJSONArray("correspondences");
            for (int i = 0; i < array.length(); ++i) {
                JSONObject rec = array.getJSONObject(i);
                HashMap m = new HashMap();
                // All six fields are required. A missing one stops the loop, keeping earlier
                // messages.
                m.put("name", rec.getString("name"));
                m.put("email_date", rec.getString("email_date"));
                m.put("email", rec.getString("email"));
                m.put("phone", rec.getString("phone"));
                m.put("message", rec.getString("message"));
                m.put("subject", rec.getString("subject"));
                resultList.add(m);
            }
        } catch (JSONException e) {
        }
        return resultList;
    }
}
