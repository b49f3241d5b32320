package com.fenmetra.hemmingsapp.fenmetra;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * POST of the params as a form to HMNConstants.API_URL + uri; otherwise as HMNHttpGetHandler.
 * execute() waits for the answer and returns onResponse(body); an error status gives a list whose
 * first map is {"status_code": Integer}, and no answer gives an empty list.
 */
public class HMNHttpPostHandler extends HMNHttpGetHandler {

    public HMNHttpPostHandler(String uri, List<NameValuePair> params) {
        super(uri, params);
    }

    @Override
    public ArrayList execute() {
        return execute(true);
    }
}
