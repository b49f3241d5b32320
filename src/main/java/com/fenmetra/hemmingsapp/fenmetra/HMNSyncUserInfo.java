package com.fenmetra.hemmingsapp.fenmetra;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Refreshes the stored user_info_obj. The answer has the shape of user/login; HMNLogin turns it
 * into the same map, whose keys replace the stored ones, but for a location set in the settings.
 * Stored keys it lacks are kept.
 */
public class HMNSyncUserInfo extends HMNSyncHandler {
    HMNSyncUserInfo(Map params, String url, Context c) {
        this.uri = url;
        this.params = params;
        this.context = c;
    }
    private Context context;
    private static final String[] LOCATION_KEYS = {"user_country_name", "user_country_code",
            "user_state_name", "user_state_code", "user_city", "user_zip"};

    @Override
    public ArrayList onResponse(String json) {
        ArrayList result = new HMNLogin(uri, null).onResponse(json);
        if (result.size() > 0) {
            HashMap info = HMNUtil.getUserInfo(context);
            HashMap fresh = (HashMap) result.get(0);
            // A location the user set in SettingActivity (which also stores use_current_location)
            // is kept; the server does not hold it.
            if (info.containsKey("use_current_location")) {
                for (String key : LOCATION_KEYS)
                    fresh.remove(key);
            }
            info.putAll(fresh);
            SharedPreferences.Editor editor = context.getSharedPreferences("hmn", Context.MODE_PRIVATE).edit();
            editor.putString("user_info_obj", ObjectSerializer.serialize(info));
            editor.commit();
        }
        return null;
    }
}
