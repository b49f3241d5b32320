package com.fenmetra.hemmingsapp.fenmetra;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * The stories of search/listcontent as HMNStory reads them, each also carrying its date under
 * "displayDate".
 */
public class HMNListContent extends HMNStory {
    HMNListContent(List<NameValuePair> params) {
        super(params);
    }

    @Override
    public ArrayList onResponse(String json) {
        super.onResponse(json);
        for (Object item : resultList) {
            HashMap m = (HashMap) item;
            m.put("displayDate", m.get("display_date"));
        }
        return resultList;
    }
}
