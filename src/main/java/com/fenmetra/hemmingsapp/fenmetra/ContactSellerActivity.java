/*
 * Screen for sending a message to the seller of a listing. onCreate copies the listing map passed
 * in the intent into objs. When the user is logged in, it fills name, email and phone from the
 * saved user profile. It also shows the listing title as the subject, attaches validators that run
 * as the user types, and records an analytics state. Choosing send checks all four fields again,
 * builds form parameters (listing type and id, contact details, location), starts HMNContactSeller
 * for "user/contact_seller", and shows a notice whose OK closes the screen. Choosing cancel asks
 * for confirmation first.
 */
package com.fenmetra.hemmingsapp.fenmetra;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import com.adobe.mobile.Analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ContactSellerActivity extends ActionBarActivity {

    /**
     * Filled once in onCreate from the intent. Later code reads "car_title", "adtypeFacet" and
     * "id" from it.
     */
    Map<String, Object> objs = new HashMap<String, Object>();
    private EditText name, email, phone, message;
    private Context context;
    /**
     * These are set only when the "is_current_location" preference is on; otherwise they stay null
     * and the send falls back to the user profile.
     */
    private String city;
    private String state;
    private String country;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_seller);

        context = getApplicationContext();

        // The launching intent must carry a "params" bundle holding a HashMap under "objects";
        // without it this throws NullPointerException.
        Bundle bundle = getIntent().getBundleExtra("params");
        HashMap des_objs = (HashMap) bundle.getSerializable("objects");
        for (Object key : des_objs.keySet()) {
            objs.put((String) key, des_objs.get(key));
        }

        SharedPreferences pref = getApplicationContext().getSharedPreferences("hmn", Context.MODE_PRIVATE);
        Boolean is_logged_in = pref.getBoolean("is_logged_in", false);

        HashMap userInfo = null;

        if (is_logged_in) {
            // The profile is stored as a string in the "hmn" preferences and turned back into a
            // HashMap through ObjectSerializer.
            String load_obj = pref.getString("user_info_obj", "");

            if (load_obj != null && load_obj.length() > 0) {
                userInfo = (HashMap) ObjectSerializer.deserialize(load_obj);
            }
        }

        name = (EditText) findViewById(R.id.name_data);
        // Each field is prefilled only when its profile value exists and is non-empty; the value
        // is cast to String.
        if (userInfo != null && userInfo.get("user_full_name") != null) {
            String full_name = (String)userInfo.get("user_full_name");
            if (full_name.length() > 0) {
                name.setText(full_name);
            }
        }
        email = (EditText) findViewById(R.id.email_data);
        if (userInfo != null && userInfo.get("email") != null) {
            String user_email = (String)userInfo.get("email");
            if (user_email.length() > 0) {
                email.setText(user_email);
            }
        }
        phone = (EditText) findViewById(R.id.phone_data);
        if (userInfo != null && userInfo.get("phone") != null) {
            String user_phone = (String)userInfo.get("phone");
            if (user_phone.length() > 0) {
                phone.setText(user_phone);
            }
        }
        TextView subject = (TextView) findViewById(R.id.subject_data);
        subject.setText((String)objs.get("car_title"));
        message = (EditText) findViewById(R.id.message);

        // The validators are TextWatchers, so errors appear while the user types. Send repeats
        // every check on its own.
        email.addTextChangedListener(new HMNValidator(email) {
            public void validate(TextView textView, String text) {
                if (!HMNUtil.isValidEmail(text))
                    email.setError("Valid email address is required.");
            }
        });
        name.addTextChangedListener(new HMNValidator(name) {
            public void validate(TextView textView, String text) {
                if (TextUtils.isEmpty(text))
                    name.setError("Name is required.");
            }
        });
        phone.addTextChangedListener(new HMNValidator(phone) {
            public void validate(TextView textView, String text) {
                if (TextUtils.isEmpty(text))
                    phone.setError("Phone is required.");
            }
        });
        message.addTextChangedListener(new HMNValidator(message) {
            public void validate(TextView textView, String text) {
                if (TextUtils.isEmpty(text))
                    message.setError("Message is required.");
            }
        });

        // Reports this screen to Adobe Mobile Analytics, tagged with the channel and the app
        // version name.
        HashMap<String, Object> data = new HashMap<String, Object> ();
        data.put("Channel", "Classifieds");
        data.put("MobileDesktop", "Androidv"+MainActivity.VERSION_NAME);
        Analytics.trackState("HEM:Classifieds:Search:ContactSeller", data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_contact, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch(id) {
            case R.id.menu_item_send:
                // Every check runs even after one fails, so all invalid fields show their errors
                // at the same time. An empty email and a malformed one get the same message.
                boolean validated = true;
                String name_data = name.getText().toString();
                if (TextUtils.isEmpty(name_data)) {
                    validated = false;
                    name.setError("Name is required.");
                }
                String email_data = email.getText().toString();
                if (TextUtils.isEmpty(email_data) || !HMNUtil.isValidEmail(email_data)) {
                    validated = false;
                    email.setError("Valid Email is required.");
                }
                String phone_data = phone.getText().toString();
                if (TextUtils.isEmpty(phone_data)) {
                    validated = false;
                    phone.setError("Phone number is required.");
                }
                String message_data = message.getText().toString();
                if (TextUtils.isEmpty(message_data)) {
                    validated = false;
                    message.setError("Message is required.");
                }

                if (validated) {
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("adtypeFacet", (String) objs.get("adtypeFacet")));
                    params.add(new BasicNameValuePair("obj_id", (String) objs.get("id")));
                    params.add(new BasicNameValuePair("name", name_data));
                    params.add(new BasicNameValuePair("email", email_data));
                    params.add(new BasicNameValuePair("phone", phone_data));
                    params.add(new BasicNameValuePair("subject", "General Question"));
                    params.add(new BasicNameValuePair("message", message_data));

                    // Each of city, state and country is chosen on its own. The current-location
                    // preference wins when its value is non-empty; otherwise the matching profile
                    // key (user_city, user_state_code, user_country_name) is used if present, and
                    // if neither exists the parameter is left out. For example, with the
                    // preference off and the profile holding a city, only the profile city is
                    // sent.
                    SharedPreferences pref = context.getSharedPreferences("hmn", Context.MODE_PRIVATE);
                    Boolean is_current_location = pref.getBoolean("is_current_location",
                            false);
                    HashMap userInfo = HMNUtil.getUserInfo(context);

                    if (is_current_location) {
                        country = pref.getString("user_location_country",
                                "");
                        city = pref.getString("user_location_city", "");
                        state = pref.getString("user_location_state", "");
                    }

                    if (!TextUtils.isEmpty(city)) {
                        params.add(new BasicNameValuePair("city", city));
                    } else if (userInfo.containsKey("user_city")) {
                        params.add(new BasicNameValuePair("city", (String) userInfo.get("user_city")));
                    }
                    if (!TextUtils.isEmpty(state)) {
                        params.add(new BasicNameValuePair("state", state));
                    } else if (userInfo.containsKey("user_state_code")) {
                        params.add(new BasicNameValuePair("state", (String) userInfo.get("user_state_code")));
                    }

                    if (!TextUtils.isEmpty(country)) {
                        params.add(new BasicNameValuePair("country", country));
                    } else if (userInfo.containsKey("user_country_name")) {
                        params.add(new BasicNameValuePair("country", (String) userInfo.get("user_country_name")));
                    }

                    HMNContactSeller task = new HMNContactSeller("user/contact_seller", params);
                    // The notice below is shown right after the task starts; the shown code does
                    // not wait for the request's result.
                    task.execute(new String[0]);

                    new AlertDialog.Builder(this)
                            .setMessage("Your message will be reviewed by Example Motors Staff before being passed to this seller. Thank you.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    finish();
                                }
                            })
                            .show();
                }
                // Returns true even when validation fails, so the event is consumed and the screen
                // stays open showing the errors.
                return true;
            case R.id.menu_item_cancel:
                // The positive button is labelled "NO" and only closes the dialog. The negative
                // button, "YES", closes the screen.
                new AlertDialog.Builder(this)
                        .setMessage("Are you sure you want to cancel?")
                        .setPositiveButton("NO", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("YES", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                finish();
                            }
                        })
                        .show();
                return true;
        }

        // Any item other than send or cancel goes to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
