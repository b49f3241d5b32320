package com.fenmetra.hemmingsapp.fenmetra;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Reads the answer to a placed classified. A map is added whenever the JSON parses, holding those
 * of the keys below that are present.
 */
public class HMNCarSpec extends HMNHttpPostHandler {
    HMNCarSpec(String url, List<NameValuePair> params) {
        super(url, params);
    }

    private static final String[] KEYS = {"class_cart_uid", "email", "payment_token", "uin", "user_id"};

    @Override
    public ArrayList onResponse(String json) {
        return HMNUtil.addKeys(resultList, json, KEYS);
    }
}
