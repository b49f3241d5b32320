/*
 * Shows a contact form for name, email, phone, a subject from a fixed list and a message, and
 * posts it to the "user/contact_support" endpoint. The fields are prefilled from the signed-in
 * user's stored profile. onCreate wires the fields, the subject spinner and the per-field
 * validators, and reports an analytics state; the action-bar menu drives the rest. The send item
 * rechecks every field and, only when all pass, builds the parameters from the fields and
 * subjectIndex, starts the post and shows a confirmation that closes the screen. The cancel item
 * asks first and closes only on confirmation.
 */
package com.fenmetra.hemmingsapp.fenmetra;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.adobe.mobile.Analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ContactSupportActivity extends ActionBarActivity {
    private Context context;
    private EditText name;
    private EditText email;
    private EditText message;
    private EditText phone;
    private Spinner subjectSpinner;
    /**
     * Order matters: the spinner shows this array and subjectIndex indexes it when sending, so
     * spinner position 2 sends "Advertising".
     */
    String[] subjectOptions = { "General", "Editorial", "Advertising", "Subscription", "Customer Support" };
    /**
     * Stays 0, which sends "General", until the spinner listener reports a selection.
     */
    int subjectIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_support);
        context = getApplicationContext();

        // The signed-in flag and the serialized profile share the "hmn" preferences file. The
        // profile is read only when the flag is true and the stored string is non-empty; otherwise
        // userInfo stays null and every field starts blank.
        SharedPreferences pref = context.getSharedPreferences("hmn", Context.MODE_PRIVATE);
        Boolean is_logged_in = pref.getBoolean("is_logged_in", false);
        HashMap userInfo = null;
        if (is_logged_in) {
            String user_info_str = pref.getString("user_info_obj", "");
            if (user_info_str != null && user_info_str.length()>0) { // if we have it on local storage
                // ObjectSerializer turns the stored string back into the HashMap whose
                // "user_full_name", "email" and "phone" keys prefill the fields below.
                userInfo = (HashMap) ObjectSerializer.deserialize(user_info_str);
            }
        }
		/*
		 Name
		 email address
		 phone number
		 subject (General, Editorial, Advertising, Subscription, Customer Support)
		 message (text field)
		 */
        name = (EditText)findViewById(R.id.name_data);
        // Each prefill needs a non-null map, a non-null value and a non-empty string; a missing
        // key just leaves that field for the user to fill.
        if (userInfo != null && userInfo.get("user_full_name") != null) {
            String full_name = (String)userInfo.get("user_full_name");
            if (full_name.length() > 0) name.setText(full_name);
        }
        email = (EditText)findViewById(R.id.email_data);
        if (userInfo != null && userInfo.get("email") != null) {
            String email_address = (String)userInfo.get("email");
            if (email_address.length() > 0) email.setText(email_address);
        }
        phone = (EditText)findViewById(R.id.phone_data);
        if (userInfo != null && userInfo.get("phone") != null) {
            String phone_no = (String)userInfo.get("phone");
            if (phone_no.length() > 0) phone.setText(phone_no);
        }

        // subject
        subjectSpinner = (Spinner)findViewById(R.id.subject_spinner);
        ArrayAdapter subjectAdapter = new ArrayAdapter(this,
                android.R.layout.simple_spinner_item, subjectOptions);
        // The check is strictly greater than 21, so API 22 and up get the spinner dropdown row,
        // while API 21 and below get the single-choice list row.
        if(Build.VERSION.SDK_INT > 21)
            subjectAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        else
            subjectAdapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);

        subjectSpinner.setAdapter(subjectAdapter);
        subjectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.dark_gray));
                ((TextView) parent.getChildAt(0)).setTextSize(16);
                subjectIndex = parent.getSelectedItemPosition();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        message = (EditText)findViewById(R.id.message);
        // These validators only set an error when their check fails; the send item repeats every
        // check itself, so only it decides whether anything is posted.
        email.addTextChangedListener(new HMNValidator(email) {
            @Override
            public void validate(TextView textView, String text) {
                if (!HMNUtil.isValidEmail(text)) {
                    email.setError("Valid email address is required.");
                }
            }
        });
        name.addTextChangedListener(new HMNValidator(name) {
            @Override
            public void validate(TextView textView, String text) {
                if (TextUtils.isEmpty(text)) {
                    name.setError("Name is required.");
                }
            }
        });
        phone.addTextChangedListener(new HMNValidator(phone) {
            @Override
            public void validate(TextView textView, String text) {
                if (TextUtils.isEmpty(text)) {
                    phone.setError("Phone is required.");
                }
            }
        });
        message.addTextChangedListener(new HMNValidator(message) {
            @Override
            public void validate(TextView textView, String text) {
                if (TextUtils.isEmpty(text)) {
                    message.setError("Message is required.");
                }
            }
        });
        // Build and report the state.
        HashMap<String, Object> contextData = new HashMap<String, Object>();
        // Context data sent with the screen-view state: a fixed channel plus the app version from
        // MainActivity, prefixed with "Androidv".
        contextData.put("Channel", "Classifieds");
        contextData.put("MobileDesktop", "Androidv" + MainActivity.VERSION_NAME);
        Analytics.trackState("HEM:Account:ContactSupport", contextData);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Inflates menu_contact, which supplies the cancel and send items handled below.
        inflater.inflate(R.menu.menu_contact, menu);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // action bar items click
        switch (item.getItemId()) {
            case R.id.menu_item_cancel:
                // The button roles are the reverse of their labels: the positive button reads "NO"
                // and only dismisses, and the negative button reads "YES" and finishes the
                // activity, dropping what was typed.
                new AlertDialog.Builder(this)
                        .setMessage("Are you sure you want to cancel?")
                        .setPositiveButton("NO", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("YES", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                ContactSupportActivity.this.finish();
                            }
                        }).show();
                return true;
            case R.id.menu_item_send:
                // Every check runs before the flag is read, so all bad fields get their error at
                // once. For example, a blank name and "abc" as email mark both fields, and nothing
                // is sent.
                boolean is_validated = true;
                String name_data = name.getText().toString();
                if (TextUtils.isEmpty(name_data)) {
                    name.setError("Name is required.");
                    is_validated = false;
                }
                String email_data = email.getText().toString();
                // An empty address fails here too, and gets this message rather than the wording
                // of the live validator.
                if (TextUtils.isEmpty(email_data) || !HMNUtil.isValidEmail(email_data)) {
                    email.setError("Valid Email is required.");
                    is_validated = false;
                }
                String phone_data = phone.getText().toString();
                if (TextUtils.isEmpty(phone_data)) {
                    phone.setError("Phone number is required.");
                    is_validated = false;
                }
                String message_data = message.getText().toString();
                if (TextUtils.isEmpty(message_data)) {
                    message.setError("Message is required.");
                    is_validated = false;
                }
                if (is_validated) {
                    // Focus is cleared on all four fields before the post starts and the dialog
                    // appears.
                    email.clearFocus();
                    message.clearFocus();
                    phone.clearFocus();
                    name.clearFocus();
                    // These names are the parameter keys the endpoint receives; the subject goes
                    // as its label text, not as the index.
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair( "name", name_data ));
                    params.add(new BasicNameValuePair( "email", email_data ));
                    params.add(new BasicNameValuePair( "phone", phone_data ));
                    params.add(new BasicNameValuePair( "subject", subjectOptions[subjectIndex] ));
                    params.add(new BasicNameValuePair( "message", message_data ));

                    // call POST
                    HMNHttpPostHandler handler = new HMNHttpPostHandler("user/contact_support", params);
                    // The confirmation dialog follows the execute() call directly; this method
                    // reads no result from handler.
                    handler.execute();

                    // Dismissing with OK finishes the activity, so the form is not shown again
                    // after a send.
                    new AlertDialog.Builder(this)
                            .setMessage("Your message has been sent to Fenmetra Customer Support. Thank you.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    ContactSupportActivity.this.finish();
                                }
                            }).show();
                }
                // The send item is consumed whether or not validation passed; on failure the
                // screen stays open with the field errors shown.
                return true;
            default:
                // Any other item falls through to the superclass.
                return super.onOptionsItemSelected(item);
        }
    }
}
