package com.fenmetra.hemmingsapp.fenmetra;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.adobe.mobile.Analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Sign-in screen. A successful login stores the user in the "hmn" preferences, starts the
 * background syncs and closes the screen.
 */
public class SigninActivity extends ActionBarActivity {

    private EditText email;
    private EditText password;
    private Context context;
    private String city;
    private String state;
    private String country;
    Map<String,String> objs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_in);
        context = getApplicationContext();

        email = (EditText) findViewById(R.id.email_data);
        password = (EditText) findViewById(R.id.password_data);

        // Shows an error as the user types. The sign-in button repeats this check before it sends
        // anything.
        email.addTextChangedListener(new HMNValidator(email) {
            public void validate(TextView textView, String text) {
                if (!HMNUtil.isValidEmail(text)) {
                    email.setError("Valid email address is required.");
                }
            }
        });

        // Live password rules: not empty, 5 to 20 characters, and only letters, digits or
        // underscore.
        password.addTextChangedListener(new HMNValidator(password) {
            public void validate(TextView textView, String text) {
                if (TextUtils.isEmpty(text)) {
                    password.setError("Password is required.");
                } else {
                    if (text.length() < 5) {
                        password.setError("Password must be 5 characters or longer.");
                    } else if (text.length() > 20) {
                        password.setError("Password must be 20 characters or less.");
                    } else {

                        // matches() must cover the whole string, so "abc_12" passes and "abc-12"
                        // fails.
                        if (!text.matches("^[\\w]+")) {
                            password.setError("You may only use upper or lower case letters, numbers or _ (underscore) for password.");
                        }
                    }
                }
            }
        });

        TextView forget_pwd_link = (TextView) findViewById(R.id.forget_password);
        forget_pwd_link.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(SigninActivity.this, ResetPwdActivity.class);
                startActivity(intent);
            }
        });

        Button signin_btn = (Button) findViewById(R.id.sign_in_button);
        signin_btn.setOnClickListener(new View.OnClickListener() {

            // Checks the same rules as the live validators. The request is sent only when every
            // check passes, and each failure shows its own field error.
            @Override
            public void onClick(View v) {

                String val_email = email.getText().toString();
                if(!HMNUtil.isValidEmail(val_email)) {
                    email.setError("Valid email is required.");
                    return;
                }

                String val_pwd = password.getText().toString();
                if (TextUtils.isEmpty(val_pwd)) {
                    password.setError("Password is required.");
                } else {
                    if (val_pwd.length() < 5) {
                        password.setError("Password must be 5 characters or longer.");
                    } else if (val_pwd.length() > 20) {
                        password.setError("Password must be 20 characters or less.");
                    } else {
                        if (!val_pwd.matches("^[\\w]+")) {
                            password.setError("You may only use upper or lower case letters, numbers or _ (underscore) for password.");
                        } else {

                            // Hides the keyboard for both fields' windows before the login call.
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(email.getWindowToken(), 0);
                            imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(password.getWindowToken(), 0);

                            // The server expects the keys "email" and "pass".
                            final List<NameValuePair> params = new ArrayList<NameValuePair>();
                            params.add(new BasicNameValuePair("email", val_email));
                            params.add(new BasicNameValuePair("pass", val_pwd));

                            HMNLogin obj = new HMNLogin("user/login", params);
                            try {
                                ArrayList<HashMap<String, Object>> objs_login = obj.execute();
                                // An empty result list means no answer came: the connection
                                // message and no state change.
                                if (objs_login.size() > 0) {
                                    HashMap<String, Object> objs = objs_login.get(0);

                                    //deal with 410 status code
                                    if (objs.containsKey("status_code")) {
                                        // A "status_code" entry marks a failed login. If it is
                                        // missing, the map is the user record.
                                        int status_code = (Integer) objs.get("status_code");
                                        // 410 means the account has no password yet, so the user
                                        // is sent to the reset screen. Every other code gets the
                                        // generic error.
                                        if (status_code == 410) {
                                            new AlertDialog.Builder(SigninActivity.this)
                                                    .setMessage("Your password has not been set. Please setup your password.")
                                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                            Intent intent = new Intent(SigninActivity.this, ResetPwdActivity.class);
                                                            startActivity(intent);

                                                        }

                                                    })
                                                    .show();

                                        } else {
                                            new AlertDialog.Builder(SigninActivity.this)
                                                    .setMessage("Please enter valid email address and password.")
                                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }

                                                    })
                                                    .show();
                                        }

                                    } else {

                                        //Convert a HashMap object into a String
                                        SharedPreferences sp = getApplicationContext().getSharedPreferences("hmn", Context.MODE_PRIVATE);
                                        // The whole user map is serialized into one preference
                                        // string, "user_info_obj".
                                        String out = ObjectSerializer.serialize(objs);

                                        // The commit happens before finish(). onResume reads
                                        // "is_logged_in", so reopening this screen closes it at
                                        // once.
                                        SharedPreferences.Editor editor = sp.edit();
                                        editor.putString("user_info_obj", out);
                                        editor.putBoolean("is_logged_in", true);
                                        editor.commit();

                                        //Sync favorites
                                        Map<String, Object> userinfo = new HashMap<String, Object>();
                                        // The favorites sync is keyed by "UIN". The saved-search
                                        // sync is keyed by "user_id".
                                        userinfo.put("uin", objs.get("UIN"));
                                        HMNSyncFavorite sync_favs = new HMNSyncFavorite(userinfo, "user/sync_favorite", context);
                                        sync_favs.execute();

                                        //Sync saved searches
                                        Map<String, Object> sync_info = new HashMap<String, Object>();
                                        sync_info.put("user_id", objs.get("user_id"));
                                        HMNSyncSavedSearch sync_searches = new HMNSyncSavedSearch(sync_info, "user/sync_saved_search", context);
                                        sync_searches.execute();

                                        //Sync listings
                                        Map<String, Object> query_params = new HashMap<String, Object>();
                                        // Listing sync uses dealer_id first, then auction_id, then
                                        // user_id. A blank or "null" ID falls through to the next.
                                        String dealer_id = (String) objs.get("dealer_id");
                                        String auction_id = (String) objs.get("auction_id");
                                        // The text "null", in any case, counts as no ID.
                                        if (dealer_id != null && dealer_id.length() > 0 && !"null".equalsIgnoreCase(dealer_id)) {
                                            query_params.put("dealer_id", dealer_id);
                                        } else if (auction_id != null && auction_id.length() > 0 && !"null".equalsIgnoreCase(auction_id)) {
                                            query_params.put("auction_id", auction_id);
                                        } else {
                                            query_params.put("user_id", objs.get("user_id"));

                                        }

                                        HMNSyncTransaction sync_listings = new HMNSyncTransaction(query_params, "user/get_my_listing", context);
                                        sync_listings.execute();

                                        // The syncs are started before the screen closes.
                                        SigninActivity.this.finish();
                                    }

                                } else {
                                    HMNUtil.noInternet(SigninActivity.this, false);
                                }


                            } catch (Exception ex) {
                                HMNUtil.noInternet(SigninActivity.this, false);
                            }

                        }
                    }
                }

            }
        });

        Button btn_register = (Button) findViewById(R.id.register_button);
        btn_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                email.clearFocus();
                password.clearFocus();

                Intent intent = new Intent(getLayoutInflater().getContext(), RegisterActivity.class);
                startActivity(intent);
            }
        });



        Map<String, Object> contextData = new HashMap<String, Object>();
        contextData.put("Channel", "Classifieds");
        contextData.put("MobileDesktop", "Androidv" + MainActivity.VERSION_NAME);

        Analytics.trackState("HEM:Account:Signin", contextData);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_cancel, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_cancel:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {

        super.onResume();
        SharedPreferences sp = getApplicationContext().getSharedPreferences("hmn", Context.MODE_PRIVATE);

        // A user who is already logged in never stays on this screen.
        Boolean is_logged_in = sp.getBoolean("is_logged_in", false);
        if(is_logged_in) {
            finish();
        }

    }

}
