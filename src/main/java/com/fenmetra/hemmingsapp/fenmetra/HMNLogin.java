/*
 * Parses the login response JSON into one flat String map and appends it to the inherited result
 * list. Top-level user fields are copied first, several under new keys. The optional seller,
 * dealer and auction objects are then read in that order. These objects write shared keys such as
 * user_address, user_city, phone and email, so a later object overwrites an earlier one's value.
 * Any JSONException skips the add, so the list comes back without a new entry.
 */
package com.fenmetra.hemmingsapp.fenmetra;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class HMNLogin extends HMNHttpPostHandler {

	/**
	 * The endpoint and the request parameters pass straight to the post handler base.
	 */
	HMNLogin(String uri, List<NameValuePair> params)
	{
		super(uri, params);
	}

	@Override public ArrayList onResponse(String result) {
		try 
		{
			JSONObject jsonData = new JSONObject(result);
			HashMap <String, String> data = new HashMap <String, String>();
			if (jsonData.has("UIN"))
			    data.put("UIN", jsonData.getString("UIN"));
			if (jsonData.has("last_name"))
			   data.put("last_name", jsonData.getString("last_name"));
			if (jsonData.has("email"))
				data.put("email", jsonData.getString("email"));
			if (jsonData.has("user_id"))
				data.put("user_id", jsonData.getString("user_id"));
			if (jsonData.has("first_name"))
				data.put("first_name", jsonData.getString("first_name"));
			if (jsonData.has("profile_image")) {
				String profileImage = jsonData.getString("profile_image");
				// Keeps the image only when it is neither empty nor the literal text "null".
				if(!"null".equals(profileImage) && profileImage.length()>0){
					data.put("profile_image", profileImage);
				}
			}
			if (jsonData.has("user_name"))
				data.put("user_name", jsonData.getString("user_name"));
			// Some fields are renamed here. user_location becomes user_profile_location, and zip,
			// state_name, country_name and full_name each get a user_ prefix.
			if (jsonData.has("user_location"))
				data.put("user_profile_location", jsonData.getString("user_location"));
			if (jsonData.has("url"))
				data.put("url", jsonData.getString("url"));
			if (jsonData.has("zip"))
				data.put("user_zip", jsonData.getString("zip"));
			if (jsonData.has("state_name"))
				data.put("user_state_name", jsonData.getString("state_name"));
			if (jsonData.has("country_name"))
				data.put("user_country_name", jsonData.getString("country_name"));
			if (jsonData.has("full_name"))
				data.put("user_full_name", jsonData.getString("full_name"));
			if (jsonData.has("seller"))
			{
				// getJSONObject throws if seller is present but is not an object, and that
				// abandons the whole parse.
				JSONObject jsonSub = jsonData.getJSONObject("seller");
				if (jsonSub.has("address1"))
					data.put("user_address", jsonSub.getString("address1"));
				if (jsonSub.has("city"))
					data.put("user_city", jsonSub.getString("city"));
				if (jsonSub.has("state_code"))
					data.put("user_state_code",jsonSub.getString("state_code"));
				if (jsonSub.has("country_code"))
					data.put("user_country_code",jsonSub.getString("country_code"));
				if (jsonSub.has("phone"))
					data.put("phone",jsonSub.getString("phone"));
				if (jsonSub.has("paypal_email"))
					data.put("paypal_email",jsonSub.getString("paypal_email"));
				if (jsonSub.has("business_name"))
					data.put("business_name",jsonSub.getString("business_name"));
			}
			if (jsonData.has("dealer"))
			{
				JSONObject jsonSub = jsonData.getJSONObject("dealer");
				if (jsonSub.has("id"))
				    data.put("dealer_id", jsonSub.getString("id"));
				// The dealer email replaces any top-level email already stored.
				if (jsonSub.has("email"))
					   data.put("email", jsonSub.getString("email"));
				if (jsonSub.has("address1"))
					data.put("user_address", jsonSub.getString("address1"));
				if (jsonSub.has("city"))
					data.put("user_city", jsonSub.getString("city"));
				if (jsonSub.has("state_code"))
					data.put("user_state_code",jsonSub.getString("state_code"));
				if (jsonSub.has("country_code"))
					data.put("user_country_code",jsonSub.getString("country_code"));
				if (jsonSub.has("phone"))
					data.put("phone",jsonSub.getString("phone"));
				if (jsonSub.has("enable_limit")) {
					String enableLimit = jsonSub.getString("enable_limit");
					// Only the exact string "1" enables the limit. dlimit is then copied as
					// ad_limit, and a missing dlimit throws and discards everything parsed so far.
					if(enableLimit != null && "1".equals(enableLimit)){
						data.put("ad_limit",jsonSub.getString("dlimit"));
					}
				}
			}
			if (jsonData.has("auction"))
			{
				// The auction object is read last, so its address, phone and email override those
				// from seller or dealer.
				JSONObject jsonSub = jsonData.getJSONObject("auction");
				if (jsonSub.has("id"))
				    data.put("auction_id", jsonSub.getString("id"));
				if (jsonSub.has("email"))
					   data.put("email", jsonSub.getString("email"));
				if (jsonSub.has("address1"))
					data.put("user_address", jsonSub.getString("address1"));
				if (jsonSub.has("city"))
					data.put("user_city", jsonSub.getString("city"));
				if (jsonSub.has("state_code"))
					data.put("user_state_code",jsonSub.getString("state_code"));
				if (jsonSub.has("country_code"))
					data.put("user_country_code",jsonSub.getString("country_code"));
				if (jsonSub.has("phone"))
					data.put("phone",jsonSub.getString("phone"));
				if (jsonSub.has("enable_limit")) {
					String enableLimit = jsonSub.getString("enable_limit");
					if(enableLimit != null && "1".equals(enableLimit)){
						data.put("ad_limit",jsonSub.getString("dlimit"));
					}
				}
			}
			// One map is added per response, and it is empty if the JSON holds none of these keys.
			resultList.add(data);
		} 
		catch (JSONException e) {}
		return resultList;
	}
}
