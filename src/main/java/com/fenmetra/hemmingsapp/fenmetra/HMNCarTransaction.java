package com.fenmetra.hemmingsapp.fenmetra;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Reads a saved car or part transaction. A map of string values is added whenever the JSON
 * parses, holding those of the keys below that are present; a missing
 * car_spec_transaction_uid means the transaction failed.
 */
public class HMNCarTransaction extends HMNHttpPostHandler {
    HMNCarTransaction(String url, List<NameValuePair> params) {
        super(url, params);
    }

    private static final String[] KEYS = {"car_spec_transaction_uid", "car_spec_transaction_name",
            "car_spec_transaction_tuid", "car_spec_transaction_issuemonth",
            "car_spec_transaction_maildate", "car_spec_transaction_classified_id"};

    @Override
    public ArrayList onResponse(String json) {
        return HMNUtil.addKeys(resultList, json, KEYS);
    }
}
