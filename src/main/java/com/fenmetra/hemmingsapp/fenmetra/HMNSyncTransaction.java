package com.fenmetra.hemmingsapp.fenmetra;

import android.content.Context;

import java.util.ArrayList;
import java.util.Map;

/**
 * Syncs the user's published listings. The answer has the shape of user/fetch_self_publish and is
 * stored the same way, by HMNSelfPublish, under car_transactions and part_transactions with their
 * counts.
 */
public class HMNSyncTransaction extends HMNSyncHandler {
    HMNSyncTransaction(Map params, String url, Context c) {
        this.uri = url;
        this.params = params;
        this.context = c;
    }
    private Context context;

    @Override
    public ArrayList onResponse(String json) {
        HMNSelfPublish store = new HMNSelfPublish(uri, null);
        store.setContext(context);
        return store.onResponse(json);
    }
}
