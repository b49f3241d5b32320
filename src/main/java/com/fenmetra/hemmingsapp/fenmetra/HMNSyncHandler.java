package com.fenmetra.hemmingsapp.fenmetra;

import java.util.ArrayList;
import java.util.Map;

/**
 * POST of the params map as a form to HMNConstants.API_URL + uri, in a background thread.
 * onResponse runs in that thread, and only for a 2xx answer; nothing is returned to the caller.
 */
public class HMNSyncHandler {
    public String uri;
    public Map params;
    public ArrayList resultList = new ArrayList();

    public HMNSyncHandler() {
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setParams(Map params) {
        this.params = params;
    }

    public ArrayList onResponse(String json) {
        return resultList;
    }

    public void execute() {
        final String query = HMNUtil.encode(params);
        new Thread(new Runnable() {
            public void run() {
                Object answer = HMNUtil.request(uri, query, true);
                if (answer instanceof String)
                    onResponse((String) answer);
            }
        }).start();
    }
}
