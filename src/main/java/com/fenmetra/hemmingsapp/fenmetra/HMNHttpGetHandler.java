package com.fenmetra.hemmingsapp.fenmetra;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * GET of HMNConstants.API_URL + uri with the params in the query string. execute() waits for the
 * answer and returns onResponse(body); an error status gives a list whose first map is
 * {"status_code": Integer}, and no answer gives an empty list.
 */
public class HMNHttpGetHandler {
    public String uri;
    public List<NameValuePair> params;
    public ArrayList resultList = new ArrayList();

    public HMNHttpGetHandler() {
    }

    public HMNHttpGetHandler(String uri, List<NameValuePair> params) {
        this.uri = uri;
        this.params = params;
    }

    public ArrayList onResponse(String json) {
        return resultList;
    }

    public ArrayList execute() {
        return execute(false);
    }

    /** Sends the request by POST or GET; HMNHttpPostHandler sends by POST. */
    ArrayList execute(boolean post) {
        Object answer = HMNUtil.fetch(uri, HMNUtil.encode(params), post);
        if (answer instanceof String)
            return onResponse((String) answer);
        return HMNUtil.failure(answer);
    }
}
