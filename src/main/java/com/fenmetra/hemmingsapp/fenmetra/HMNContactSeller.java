package com.fenmetra.hemmingsapp.fenmetra;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Sends a message to a seller. execute(String...) returns at once; the request runs in a
 * background thread and its answer is not used.
 */
public class HMNContactSeller extends HMNHttpPostHandler {
    HMNContactSeller(String url, List<NameValuePair> params) {
        super(url, params);
    }

    public void execute(String... args) {
        new Thread(new Runnable() {
            public void run() {
                execute();
            }
        }).start();
    }
}
