/*
 * Parses one listing-detail JSON response into a single HashMap of flat keys and nested lists,
 * then appends that map to the handler's resultList and returns the list. The code reads the
 * top-level image fields first, then the nested "classified" object with its seller,
 * make/model/year and shipping sub-lists, and finally "buttons". A JSONException at any point is
 * swallowed, and the map is still added holding only the keys filled before the failure. Most
 * values are kept as strings, but the main image size is stored as Integers and "is_favorite" as a
 * Boolean, so readers must cast by key.
 */
package com.fenmetra.hemmingsapp.fenmetra;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only onResponse is overridden; fetching the body is left to HMNHttpGetHandler.
 */
public class HMNPartDetail extends HMNHttpGetHandler {
    HMNPartDetail(String url, List<NameValuePair> params) {
        super(url, params);
    }

    @Override
    public ArrayList onResponse(String json) {
        // This is the one result map for the whole response; it is added to resultList once at the
        // end, whether or not parsing finished.
        HashMap map = new HashMap();
        try {
            // Invalid JSON throws here, and the still-empty map is added below all the same.
            JSONObject obj = new JSONObject(json);
            //collecting images
            ArrayList a;
            // Each list section gets a fresh ArrayList before filling, so reusing the variable a
            // never changes a list already stored in the map. A section whose key is absent leaves
            // no entry at all rather than an empty list.
            a = new ArrayList();
            if(obj.has("images")) {
                JSONArray array = obj.getJSONArray("images");
                for (int i = 0; i < array.length(); i++) {
                    a.add(array.getString(i));
                }
                map.put("images", a);
            }

            a = new ArrayList();
            if(obj.has("image_ids")) {
                JSONArray array = obj.getJSONArray("image_ids");
                for (int i = 0; i < array.length(); i++) {
                    a.add(array.getString(i));
                }
                map.put("image_ids", a);
            }

            // Dimensions are collected as a list of small maps rather than strings, unlike the two
            // image lists above.
            a = new ArrayList();
            if(obj.has("image_dimensions")) {
                JSONArray array = obj.getJSONArray("image_dimensions");
                for (int i = 0; i < array.length(); i++) {
                    HashMap m = new HashMap();
                    // getJSONArray throws if an element is not itself an array, which ends parsing
                    // of everything after this point.
                    JSONArray arr = array.getJSONArray(i);
                    // A pair such as [1200, 800] gives width "1200" and height "800" as strings.
                    // Any other length still adds an empty map, so the list keeps one entry per
                    // element of the JSON array.
                    if(arr.length() == 2) {
                        m.put("width", arr.get(0).toString());
                        m.put("height", arr.get(1).toString());
                    }
                    a.add(m);
                }
                map.put("image_dimensions", a);
            }

            if(obj.has("main_image")) {
                map.put("main_image", obj.getString("main_image"));
            }

            // When a size is missing, defaults of 1200 wide and 800 high are stored, so both keys
            // are present once parsing gets this far. Both are stored as Integer, not String.
            if(obj.has("main_image_width")) {
                map.put("main_image_width", new Integer(obj.getInt("main_image_width")));
            }
            else
            {
                map.put("main_image_width", new Integer(1200));
            }

            if(obj.has("main_image_height")) {
                map.put("main_image_height", new Integer(obj.getInt("main_image_height")));
            }
            else
            {
                map.put("main_image_height", new Integer(800));
            }

            if(obj.has("title")) {
                // The listing title is stored under car_title.
                map.put("car_title", obj.getString("title"));
            }

            if(obj.has("main_image_small")){
                map.put("main_image_small", obj.getString("main_image_small"));
            }


            if(obj.has("classified"))
            {
                // The seven fields below are read without has checks. A classified object lacking
                // any of them throws and skips every later key, including buttons.
                JSONObject cobj = obj.getJSONObject("classified");
                map.put("classified_id", cobj.getString("id"));
                map.put("listing_seller_id", cobj.getString("listing_seller_id"));
                map.put("category_id", cobj.getString("category_id"));
                map.put("category_label", cobj.getString("category_label"));
                map.put("condition", cobj.getString("condition"));
                map.put("condition_code", cobj.getString("listing_condition"));
                map.put("ship_option", cobj.getString("ship_option"));
                // price and price_text are separate optional keys; either, both or neither may be
                // present.
                if(cobj.has("price")) {
                    map.put("classified_price", cobj.getString("price"));
                }

                if(cobj.has("price_text")) {
                    map.put("classified_price_text", cobj.getString("price_text"));
                }

                if(cobj.has("details")) {
                    map.put("classified_details", cobj.getString("details"));
                }

                if(cobj.has("short_location")) {
                    String short_location = cobj.getString("short_location");
                    // The literal text "null" and empty text are both treated as absent, so no key
                    // is written for them.
                    if(!"null".equals(short_location) && short_location.length() > 0)
                        map.put("classified_short_location",short_location);
                }

                if(cobj.has("offer_by")) {
                    String offer_by = cobj.getString("offer_by");
                    if(!"null".equals(offer_by) && offer_by.length() > 0)
                        map.put("classified_offer_by",cobj.getString("offer_by"));
                }

                // sub_category_label is only looked at when sub_category_id is present.
                if(cobj.has("sub_category_id"))
                {
                    map.put("sub_category_id", cobj.getString("sub_category_id"));
                    if(cobj.has("sub_category_label")) {
                        map.put("sub_category_label", cobj.getString("sub_category_label"));
                    }
                }

                if(cobj.has("application"))
                {
                    ArrayList applications = new ArrayList();
                    JSONArray array = cobj.getJSONArray("application");
                    for (int i = 0; i < array.length(); i++) {
                        applications.add(array.getString(i));
                    }
                    map.put("applications", applications);
                }

                if(cobj.has("shipping_text")) {
                    // The shipping text goes under the key shipping. The parsed list of shipping
                    // options goes under shipping_cost further down, so the two keys do not clash.
                    map.put("shipping", cobj.getString("shipping_text"));
                }

                if(cobj.has("handle_time")) {
                    map.put("classified_handle_time", cobj.getString("handle_time"));
                }

                // A phone on the classified itself is stored first. A seller phone read below
                // overwrites it, and that later write has no check for "null" or empty text.
                if(cobj.has("phone")) {
                    String phone = cobj.getString("phone");
                    if(!"null".equals(phone) && phone.length() > 0)
                        map.put("classified_phone",phone);
                }

                // Seller fields are optional one by one and copied under classified_ prefixed
                // keys; postal_code becomes classified_zip.
                if(cobj.has("seller")) {
                    JSONObject scobj = cobj.getJSONObject("seller");
                    if(scobj.has("email")) {
                        map.put("classified_email", scobj.getString("email"));
                    }
                    if(scobj.has("paypal_email")) {
                        map.put("classified_paypal_email", scobj.getString("paypal_email"));
                    }
                    if(scobj.has("city")) {
                        map.put("classified_city", scobj.getString("city"));
                    }
                    // The state code is skipped when it reads "null" in any letter case.
                    if(scobj.has("state_code") && !"null".equalsIgnoreCase(scobj.getString("state_code"))) {
                        map.put("classified_state_code", scobj.getString("state_code"));
                    }
                    if(scobj.has("country_code")) {
                        map.put("classified_country_code", scobj.getString("country_code"));
                    }
                    if(scobj.has("postal_code")) {
                        map.put("classified_zip", scobj.getString("postal_code"));
                    }
                    if(scobj.has("url")) {
                        map.put("classified_url", scobj.getString("url"));
                    }
                    if(scobj.has("business_name")) {
                        map.put("classified_business_name", scobj.getString("business_name"));
                    }
                    if(scobj.has("phone")) {
                        map.put("classified_phone", scobj.getString("phone"));
                    }
                    if(scobj.has("user_name")) {
                        map.put("classified_user_name", scobj.getString("user_name"));
                    }
                    if(scobj.has("first_name")) {
                        map.put("classified_first_name", scobj.getString("first_name"));
                    }
                    if(scobj.has("last_name")) {
                        map.put("classified_last_name", scobj.getString("last_name"));
                    }
                }
                if(cobj.has("uri")) {
                    map.put("classified_uri", cobj.getString("uri"));
                }

                if(cobj.has("isfavorite")) {
                    // Stored as a Boolean, unlike the neighbouring flags such as active and sold,
                    // which stay strings.
                    map.put("is_favorite", cobj.getBoolean("isfavorite"));
                }
                if(cobj.has("active")) {
                    map.put("classified_active", cobj.getString("active"));
                }
                if(cobj.has("sold")) {
                    map.put("classified_sold", cobj.getString("sold"));
                }
                if(cobj.has("part_number")) {
                    map.put("classified_part_number", cobj.getString("part_number"));
                }
                if(cobj.has("quantity")) {
                    map.put("classified_quantity", cobj.getString("quantity"));
                }
                if(cobj.has("is_buynow")) {
                    map.put("classified_is_buynow", cobj.getString("is_buynow"));
                }
                if(cobj.has("ship_option")) {
                    map.put("classified_ship_option", cobj.getString("ship_option"));
                }
                if(cobj.has("is_ship_charge")) {
                    map.put("classified_is_ship_charge", cobj.getString("is_ship_charge"));
                }
                if(cobj.has("handle_time")) {
                    map.put("classified_handle_time", cobj.getString("handle_time"));
                }
                if(cobj.has("price_number")) {
                    map.put("classified_price_number", cobj.getString("price_number"));
                }
                if(cobj.has("photo_limit")) {
                    map.put("classified_photo_limit", cobj.getString("photo_limit"));
                }
                if(cobj.has("ship_option")) {
                    map.put("classified_ship_option", cobj.getString("ship_option"));
                }
                // Each make/model/year entry becomes its own map, and all of them are collected
                // into the list mall.
                if(cobj.has("mmy")) {
                    ArrayList mall = new ArrayList();
                    JSONArray array = cobj.getJSONArray("mmy");
                    for (int i = 0; i < array.length(); i++) {
                        HashMap m = new HashMap();
                        JSONObject mmy_obj = array.getJSONObject(i);
                        // Every entry must carry make: getString throws when the key is missing,
                        // ending parsing of the whole response, while an empty make drops just
                        // that entry.
                        String make = mmy_obj.getString("make");
                        if(make != null && make.length() > 0) {
                            m.put("make", make);
                            if(mmy_obj.has("make_name")) {
                                String make_name = mmy_obj.getString("make_name");
                                if(make_name != null && make_name.length() > 0)
                                    m.put("make_name", make_name);
                            }

                            if(mmy_obj.has("model")) {
                                String model = mmy_obj.getString("model");
                                if(model != null && model.length() > 0)
                                    m.put("model",model);
                            }
                            if(mmy_obj.has("model_name")) {
                                String model_name = mmy_obj.getString("model_name");
                                if(model_name != null && model_name.length() > 0)
                                    m.put("model_name", model_name);
                            }

                            // year_start and year_end are renamed start_year and end_year in the
                            // entry map.
                            if(mmy_obj.has("year_start")) {
                                String year_start = mmy_obj.getString("year_start");
                                if(year_start != null && year_start.length() > 0)
                                    m.put("start_year", year_start);
                            }

                            if(mmy_obj.has("year_end")) {
                                String year_end = mmy_obj.getString("year_end");
                                if(year_end != null && year_end.length() > 0)
                                    m.put("end_year", year_end);
                            }
                            // m always holds make at this point, so every entry with a non-empty
                            // make is kept, with or without model and years.
                            if(m.size() > 0)
                                mall.add(m);
                        }
                    }
                    // The mmys key is only set when at least one entry survived, so a missing key
                    // means no fitment data.
                    if(mall.size() > 0)
                        map.put("mmys", mall);
                }


                if(cobj.has("shipping") ) {
                    ArrayList shipall = new ArrayList();
                    JSONArray array = cobj.getJSONArray("shipping");
                    for (int i = 0; i < array.length(); i++) {
                        HashMap m = new HashMap();
                        // getJSONObject throws if a shipping element is not an object.
                        JSONObject ship_obj = array.getJSONObject(i);
                        // An option without a cost key adds nothing. One whose cost is empty is
                        // skipped by continue before any other field is read.
                        if (ship_obj.has("cost")) {
                            String cost = ship_obj.getString("cost");
                            if(cost != null && cost.length() > 0)
                            {
                                m.put("cost", cost);
                            }
                            else
                            {
                                continue;
                            }

                            if(ship_obj.has("formatted_cost")) {
                                String formatted_cost = ship_obj.getString("formatted_cost");
                                if (formatted_cost != null && formatted_cost.length() > 0)
                                    m.put("formatted_cost", formatted_cost);
                            }

                            if(ship_obj.has("country")) {
                                String country_code = ship_obj.getString("country");
                                if(country_code != null && country_code.length() > 0)
                                {
                                    // The country text is matched without regard to case against
                                    // SHIPPING_COUNTRY_NAMES, and the first match wins. Its index
                                    // j picks the code and zone from SHIPPING_COUNTRY_CODES and
                                    // SHIPPING_COUNTRY_ZONE, so those three arrays must stay in
                                    // the same order. For example, a match at j = 2 stores
                                    // shipto_index 2, SHIPPING_COUNTRY_CODES[2] and
                                    // SHIPPING_COUNTRY_ZONE[2].
                                    for(int j=0; j< HMNConstants.SHIPPING_COUNTRY_NAMES.length;j++)
                                    {
                                        if(country_code.equalsIgnoreCase(HMNConstants.SHIPPING_COUNTRY_NAMES[j]))
                                        {
                                            // shipto_name keeps the text as sent in the response,
                                            // not the casing from the constant table.
                                            m.put("shipto_name", country_code);
                                            m.put("shipto_index", j);
                                            m.put("shipto_code", HMNConstants.SHIPPING_COUNTRY_CODES[j]);
                                            m.put("shipto_zone", HMNConstants.SHIPPING_COUNTRY_ZONE[j]);
                                            break;
                                        }
                                    }

                                }
                            }

                            if (ship_obj.has("service_key")) {
                                String service_key = ship_obj.getString("service_key");
                                if(service_key != null && service_key.length() > 0)
                                {
                                    // Service keys are looked up the same way against
                                    // SHIPPING_SERVICE_CODES, storing the key and its index. An
                                    // unknown key leaves the option without service fields.
                                    for(int j=0; j< HMNConstants.SHIPPING_SERVICE_CODES.length; j++)
                                    {
                                        if(service_key.equalsIgnoreCase(HMNConstants.SHIPPING_SERVICE_CODES[j]))
                                        {
                                            m.put("service_code", service_key);
                                            m.put("service_index", j);
                                            // service_name is read only after a key matches, and
                                            // without a has check, so a matched option lacking it
                                            // throws and ends parsing.
                                            String service_name = ship_obj.getString("service_name");
                                            if(service_name != null &&
                                                    service_name.length() > 0)
                                                m.put("service_name", service_name);
                                            break;
                                        }
                                    }
                                }
                            }
                            // m already holds cost here, so every option with a non-empty cost is
                            // kept, with or without country and service data.
                            if(m.size() > 0)
                                shipall.add(m);
                        }
                    }
                    if(shipall.size() > 0)
                        map.put("shipping_cost", shipall);
                }

                if(cobj.has("state_name")) {
                    map.put("classified_state_name", cobj.getString("state_name"));
                }
                if(cobj.has("country_name")) {
                    map.put("classified_country_name", cobj.getString("country_name"));
                }
                if(cobj.has("adtype")) {
                    map.put("classified_adtype", cobj.getString("adtype"));
                }
            }

            if(obj.has("buttons"))
            {
                ArrayList a_button = new ArrayList();
                JSONArray array = obj.getJSONArray("buttons");
                // Each button element is turned into text with toString and wrapped in its own map
                // under button_title, giving one map per element.
                for (int i = 0; i < array.length(); i++) {

                    HashMap m = new HashMap();
                    m.put("button_title", array.get(i).toString());
                    a_button.add(m);
                }
                map.put("buttons", a_button);
            }

        } catch (JSONException e) {
        }

        // Nothing here clears resultList, so each call to onResponse appends one more map after
        // any already in it.
        resultList.add(map);
        return resultList;
    }
}
