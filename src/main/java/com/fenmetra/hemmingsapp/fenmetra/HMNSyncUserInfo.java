package com.fenmetra.hemmingsapp.fenmetra;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Refreshes the stored user_info_obj. The answer has the shape of user/login; HMNLogin turns it
 * into the same map, whose keys replace the stored ones. Stored keys it lacks are kept.
 */
public class HMNSyncUserInfo extends HMNSyncHandler {
    HMNSyncUserInfo(Map params, String url, Context c) {
        this.uri = url;
        this.params = params;
        this.context = c;
    }
    private Context context;

    @Override
    public ArrayList onResponse(String json) {
        ArrayList result = new HMNLogin(uri, null).onResponse(json);
        if (result.size() > 0) {
            HashMap info = HMNUtil.getUserInfo(context);
            info.putAll((HashMap) result.get(0));
            SharedPreferences.Editor editor = context.getSharedPreferences("hmn", 0).edit();
            editor.putString("user_info_obj", ObjectSerializer.serialize(info));
            editor.commit();
        }
        return null;
    }
}
