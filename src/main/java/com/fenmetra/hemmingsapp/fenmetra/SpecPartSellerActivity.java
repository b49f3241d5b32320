/*
 * Collects seller contact details for a part listing: name, phone, email, business name and
 * business URL. They are stored on a PartSpec passed in the "params" bundle and prefilled from
 * that spec, or from the user info saved in the "hmn" shared preferences. onCreate wires the
 * fields, validators and buttons. The next button checks the required fields in order, writes them
 * into the spec, persists it with saveSpec and returns it. The done menu item and the back key
 * both go through saveData and return RESULT_OK, while cancel returns RESULT_CANCELED. onResume
 * fills still-empty fields once the user has signed in.
 */
package com.fenmetra.hemmingsapp.fenmetra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.adobe.mobile.Analytics;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Every exit path except cancel puts the current specData into a fresh "params" bundle on the
 * launching intent and returns it as the activity result.
 */
public class SpecPartSellerActivity extends ActionBarActivity {
    private Context context;
    private EditText name;
    private EditText phone;
    private EditText email;
    private EditText businessName;
    private EditText businessUrl;
    private String mName;
    private String mPhone;
    private String mEmail;
    private String mBusinessName;
    private String mBusinessUrl;
    private PartSpec specData;
    private Bundle extra;
    private SharedPreferences pref;
    /**
     * Deserialized from "user_info_obj" in onCreate and again in onResume; onCreate checks it for
     * null before reading phone and email from it.
     */
    private HashMap userInfoObj = null;
    /**
     * Only onResume updates this flag; onCreate reads the login state into a local instead.
     */
    private Boolean isLoggedIn = false;
    private Button loginButton;
    private TextView loginTitle;
    private float initialX, initialY;
    /**
     * True only when the caller passes "is_edit" as "1"; it hides the next button and stops
     * saveData from persisting the spec list.
     */
    private boolean isEdit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // get the screen
        setContentView(R.layout.spec_part_seller);

        this.context = this.getApplicationContext();

        // get data from params
        this.extra = getIntent().getBundleExtra("params");

        String editStr = this.extra.getString("is_edit", "");
        // Only the exact string "1" enables edit mode; the empty default and any other value leave
        // isEdit false.
        if (editStr.length() > 0 && "1".equals(editStr)) {
            this.isEdit = true;
        }

        // The spec getters below are called with length(), so they must return non-null strings.
        this.specData = (PartSpec) this.extra.getSerializable("spec");

        // These start empty so later length checks never meet null; the business name and URL
        // fields stay null unless the spec already holds values.
        this.mEmail = "";
        this.mPhone = "";
        this.mName = "";

        // user info
        this.pref = this.getApplicationContext().getSharedPreferences("hmn", MODE_PRIVATE);
        Boolean logStatus = this.pref.getBoolean("is_logged_in", false);
        String userInfoSer = this.pref.getString("user_info_obj", "");
        // Read whether or not the user is logged in, so stored contact details can prefill phone
        // and email even while the login prompt is still shown.
        this.userInfoObj = (HashMap) ObjectSerializer.deserialize(userInfoSer);

        // user name
        name = (EditText) this.findViewById(R.id.name_data);
        String specName = specData.getUserName();
        if (specName.length() > 0) {
            this.mName = specData.getUserName();
            name.setText(this.mName);
        }
        // An empty name gets focus and a forced keyboard; a prefilled name hides the keyboard, so
        // a form reopened with data starts without it.
        if (mName.length() == 0) {
            name.requestFocus();
            InputMethodManager inputManager = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        } else {
            name.clearFocus();
            InputMethodManager inputManager = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(name.getWindowToken(), 0);
        }
        // The validator only sets an error when the text is empty and never clears one itself.
        name.addTextChangedListener(new HMNValidator(name) {
            @Override
            public void validate(TextView textView, String text) {
                if (TextUtils.isEmpty(text)) {
                    name.setError("User name is required.");
                }
            }
        });
        name.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true on empty input consumes the Done action so the user stays on the
                // field; on valid input the trimmed value is cached and false lets the default
                // Done handling run.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (TextUtils.isEmpty(v.getText())) {
                        name.setError("User name is required.");
                        return true;
                    }
                    mName = name.getText().toString().trim();
                    name.clearFocus();
                    return false;
                }
                return false;
            }
        });

        // phone
        phone = (EditText) this.findViewById(R.id.phone_data);
        String specPhone = specData.getContactPhone();
        // The spec's phone takes priority, then the "phone" entry from stored user info; the cast
        // assumes that entry is a String.
        if (specPhone.length() > 0) {
            this.mPhone = specData.getContactPhone();
            phone.setText(this.mPhone);
        } else if (this.userInfoObj != null && this.userInfoObj.get("phone") != null) {
            this.mPhone = (String) this.userInfoObj.get("phone");
            if (this.mPhone.length() > 0) {
                phone.setText(this.mPhone);
            }
        }
        phone.addTextChangedListener(new HMNValidator(phone) {
            @Override
            public void validate(TextView textView, String text) {
                if (TextUtils.isEmpty(text)) {
                    phone.setError("Phone is required.");
                }
            }
        });
        phone.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (TextUtils.isEmpty(v.getText())) {
                        phone.setError("Phone is required.");
                        return true;
                    }
                    mPhone = phone.getText().toString().trim();
                    phone.clearFocus();
                    return false;
                }
                return false;
            }
        });

        // email
        email = (EditText) this.findViewById(R.id.email_data);
        String specEmail = specData.getContactEmail();
        // The email prefill uses the same priority as phone: spec value first, then the "email"
        // entry from stored user info.
        if (specEmail.length() > 0) {
            this.mEmail = specData.getContactEmail();
            email.setText(this.mEmail);
        } else if (this.userInfoObj != null && this.userInfoObj.get("email") != null) {
            this.mEmail = (String) this.userInfoObj.get("email");
            if (this.mEmail.length() > 0) {
                email.setText(this.mEmail);
            }
        }
        email.addTextChangedListener(new HMNValidator(email) {
            @Override
            public void validate(TextView textView, String text) {
                // Empty and malformed addresses get the same message; HMNUtil.isValidEmail decides
                // the format.
                if (TextUtils.isEmpty(text)) {
                    email.setError("Valid email address is required.");
                } else if (!HMNUtil.isValidEmail(text)) {
                    email.setError("Valid email address is required.");
                }
            }
        });
        email.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Unlike the name and phone handlers, Done is also consumed when the text
                    // fails the email format check, so a bad address keeps the user on the field.
                    CharSequence emailStr = v.getText();
                    if (TextUtils.isEmpty(emailStr)) {
                        email.setError("Valid email address is required.");
                        return true;
                    } else if (!HMNUtil.isValidEmail(emailStr)) {
                        email.setError("Valid email address is required.");
                        return true;
                    }
                    mEmail = emailStr.toString().trim();
                    email.clearFocus();
                    return false;
                }
                return false;
            }
        });

        // business name
        businessName = (EditText) this.findViewById(R.id.businessname_data);
        // Business name and URL are optional, so they get no validators or editor actions and are
        // only prefilled from the spec.
        String specBusinessName = specData.getBusinessName();
        if (specBusinessName.length() > 0) {
            this.mBusinessName = specData.getBusinessName();
            businessName.setText(this.mBusinessName);
        }

        // business url
        businessUrl = (EditText) this.findViewById(R.id.businessurl_data);
        String specBusinessUrl = specData.getBusinessUrl();
        if (specBusinessUrl.length() > 0) {
            this.mBusinessUrl = specData.getBusinessUrl();
            businessUrl.setText(this.mBusinessUrl);
        }

        // next button listener
        Button nextButton = (Button) this.findViewById(R.id.next_button);
        // In edit mode the next button is hidden, leaving done, cancel and back as the only ways
        // out.
        if (this.isEdit) {
            nextButton.setVisibility(View.GONE);
        }
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: name, then phone, then email. The first empty one shows a
                // dialog and stops, so later fields are not read. For example, with name "Ann" and
                // an empty phone, the spec gets user name "Ann" and the phone dialog appears. The
                // email check here tests only for emptiness, not format.
                mName = name.getText().toString().trim();
                if (mName == null || mName.length() == 0) {
                    new AlertDialog.Builder(SpecPartSellerActivity.this)
                            .setMessage("Name is required.").setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    name.requestFocus();
                                    InputMethodManager inputManager = (InputMethodManager)
                                            getSystemService(Context.INPUT_METHOD_SERVICE);
                                    inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                                }
                            }).show();
                } else {
                    // Each required value is written into specData as soon as it passes, so a
                    // failure further down leaves the earlier fields already updated.
                    specData.setUserName(mName);

                    // phone
                    mPhone = phone.getText().toString().trim();
                    if (mPhone == null || mPhone.length() == 0) {
                        new AlertDialog.Builder(SpecPartSellerActivity.this)
                                .setMessage("Phone is required.").setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        phone.requestFocus();
                                        InputMethodManager inputManager = (InputMethodManager)
                                                getSystemService(Context.INPUT_METHOD_SERVICE);
                                        inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                                    }
                                }).show();
                    } else {
                        specData.setContactPhone(mPhone);

                        // email
                        mEmail = email.getText().toString().trim();
                        if (mEmail == null || mEmail.length() == 0) {
                            new AlertDialog.Builder(SpecPartSellerActivity.this)
                                    .setMessage("Valid email address is required.").setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            email.requestFocus();
                                            InputMethodManager inputManager = (InputMethodManager)
                                                    getSystemService(Context.INPUT_METHOD_SERVICE);
                                            inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                                        }
                                    }).show();
                        } else {
                            specData.setContactEmail(mEmail);

                            // business name
                            mBusinessName = businessName.getText().toString().trim();
                            // Optional fields are written only when non-empty, so clearing one
                            // here keeps the spec's earlier value; saveData instead writes empty
                            // strings.
                            if (mBusinessName != null && mBusinessName.length() > 0) {
                                specData.setBusinessName(mBusinessName);
                            }

                            // business url
                            mBusinessUrl = businessUrl.getText().toString().trim();
                            if (mBusinessUrl != null && mBusinessUrl.length() > 0) {
                                specData.setBusinessUrl(mBusinessUrl);
                            }

                            InputMethodManager inputManager = (InputMethodManager)
                                    getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputManager.hideSoftInputFromWindow(name.getWindowToken(), 0);
                            inputManager.hideSoftInputFromWindow(phone.getWindowToken(), 0);
                            inputManager.hideSoftInputFromWindow(email.getWindowToken(), 0);
                            inputManager.hideSoftInputFromWindow(businessName.getWindowToken(), 0);
                            inputManager.hideSoftInputFromWindow(businessUrl.getWindowToken(), 0);
                            // go to next page
                            saveSpec();

                            // Only this path adds "step3" set to "1" to the result; the done and
                            // back paths return the spec without it.
                            Intent data = getIntent();
                            Bundle extra = new Bundle();
                            extra.putSerializable("spec", specData);
                            extra.putString("step3", "1");
                            data.putExtra("params", extra);
                            setResult(Activity.RESULT_OK, data);
                            finish();
                        }
                    }
                }
            }
        });

        // login button listener
        this.loginButton = (Button) this.findViewById(R.id.login_button);
        // Sign-in is started without expecting a result; onResume picks up the new login state
        // when this screen returns to the foreground.
        this.loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent loginIntent = new Intent(SpecPartSellerActivity.this,
                        SigninActivity.class);
                startActivity(loginIntent);
            }
        });

        // login title
        this.loginTitle = (TextView) this.findViewById(R.id.login_title);

        // if user is loged in
        if (logStatus) {
            // Hides the login prompt once at creation; onResume repeats this check each time the
            // activity returns.
            this.loginTitle.setVisibility(View.GONE);
            this.loginButton.setVisibility(View.GONE);
        }

        // send omniture
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("Channel", "Classifieds");
        data.put("MobileDesktop", "Androidv" + MainActivity.VERSION_NAME);
        Analytics.trackState("HEM:Classifieds:PlacePart:AddSeller", data);
        Analytics.trackAction("HEM:Classifieds:PlacePart:AddSeller", data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_done_cancel, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The keyboard is hidden from all five fields before the item is handled, including items
        // passed to the superclass.
        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(name.getWindowToken(), 0);
        inputManager.hideSoftInputFromWindow(phone.getWindowToken(), 0);
        inputManager.hideSoftInputFromWindow(email.getWindowToken(), 0);
        inputManager.hideSoftInputFromWindow(businessName.getWindowToken(), 0);
        inputManager.hideSoftInputFromWindow(businessUrl.getWindowToken(), 0);

        switch (item.getItemId()) {
            case R.id.menu_item_done:
                // Done saves without checking the required fields, so empty name, phone or email
                // can be returned to the caller.
                this.saveData();
                Intent data = getIntent();
                Bundle extra = new Bundle();
                extra.putSerializable("spec", this.specData);
                data.putExtra("params", extra);
                setResult(Activity.RESULT_OK, data);
                this.finish();
                return true;
            case R.id.menu_item_cancel:
                // Cancel returns the launching intent as it is, without putting specData into it.
                setResult(Activity.RESULT_CANCELED, this.getIntent());
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Back behaves like done rather than cancel: it saves and returns RESULT_OK with the spec.
     */
    @Override
    public void onBackPressed() {
        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(name.getWindowToken(), 0);
        inputManager.hideSoftInputFromWindow(phone.getWindowToken(), 0);
        inputManager.hideSoftInputFromWindow(email.getWindowToken(), 0);
        inputManager.hideSoftInputFromWindow(businessName.getWindowToken(), 0);
        inputManager.hideSoftInputFromWindow(businessUrl.getWindowToken(), 0);
        this.saveData();
        Intent data = getIntent();
        Bundle extra = new Bundle();
        extra.putSerializable("spec", this.specData);
        data.putExtra("params", extra);
        setResult(Activity.RESULT_OK, data);
        this.finish();
    }

    /**
     * Copies all five trimmed fields into the spec, including empty ones. It persists the spec
     * list only when the spec reports isSpecSeller and the screen is not in edit mode.
     */
    private void saveData() {
        this.mName = name.getText().toString().trim();
        this.specData.setUserName(this.mName);
        this.mPhone = phone.getText().toString().trim();
        this.specData.setContactPhone(this.mPhone);
        this.mEmail = email.getText().toString().trim();
        this.specData.setContactEmail(this.mEmail);
        this.mBusinessName = businessName.getText().toString().trim();
        this.specData.setBusinessName(this.mBusinessName);
        this.mBusinessUrl = businessUrl.getText().toString().trim();
        this.specData.setBusinessUrl(this.mBusinessUrl);
        if (this.specData.isSpecSeller() && !this.isEdit) {
            this.saveSpec();
        }
    }

    /**
     * With no working index stored (-1), the spec is appended to the stored list, or to a new list
     * when none is stored, and its position becomes the working index. For example, two stored
     * specs give index 2 and a count of 3. Otherwise the entry at the stored index is replaced,
     * which requires a stored list long enough for that index, or set throws.
     */
    private void saveSpec() {
        // get spec data
        SharedPreferences pref = this.getApplicationContext()
                .getSharedPreferences("hmn", MODE_PRIVATE);
        ArrayList carSpecList = new ArrayList();
        ArrayList storedList = new ArrayList();
        // The title is set before serialization so that the stored copy carries it.
        this.specData.setTitle();
        int workingCarSpecIdx = pref.getInt("working_car_spec_index", -1);
        int carSpecIdx = -1;
        if (workingCarSpecIdx == -1) {
            if (pref.getString("car_spec_list", "").length() > 0) {
                storedList = (ArrayList) ObjectSerializer.deserialize(
                        pref.getString("car_spec_list", ""));
                for (Object obj : storedList) {
                    carSpecList.add(obj);
                }
            }
            carSpecList.add(this.specData);
            carSpecIdx = carSpecList.size() - 1;
            // The new slot is recorded on the spec before the list is serialized, so the stored
            // object knows its own position.
            this.specData.setWorkingIndex(carSpecIdx);
        } else {
            storedList = (ArrayList) ObjectSerializer.deserialize(
                    pref.getString("car_spec_list", ""));
            for (Object obj : storedList) {
                carSpecList.add(obj);
            }
            carSpecList.set(workingCarSpecIdx, this.specData);
            carSpecIdx = workingCarSpecIdx;
        }
        // save to shared object
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("car_spec_count", carSpecList.size());
        editor.putString("car_spec_list", ObjectSerializer.serialize(carSpecList));
        editor.putInt("working_car_spec_index", carSpecIdx);
        editor.commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences pref = this.getApplicationContext().getSharedPreferences(
                "hmn", MODE_PRIVATE);
        // Runs after onCreate and again when returning from sign-in, so a login completed there
        // takes effect without recreating the screen.
        this.isLoggedIn = pref.getBoolean("is_logged_in", false);
        if (this.isLoggedIn) {
            this.loginTitle.setVisibility(View.GONE);
            this.loginButton.setVisibility(View.GONE);
            String userInfoSer = pref.getString("user_info_obj", "");
            if (userInfoSer.length() > 0) {
                this.userInfoObj = (HashMap) ObjectSerializer.deserialize(userInfoSer);
                // fill empty fields from user info
                this.mEmail = this.email.getText().toString().trim();
                if (this.mEmail.length() == 0) {
                    this.mEmail = (String) this.userInfoObj.get("email");
                    this.email.setText(this.mEmail);
                }
                this.mName = this.name.getText().toString().trim();
                if (this.mName.length() == 0) {
                    this.mName = (String) this.userInfoObj.get("user_name");
                    this.name.setText(this.mName);
                }
                this.mPhone = this.phone.getText().toString().trim();
                if (this.mPhone.length() == 0) {
                    this.mPhone = (String) this.userInfoObj.get("phone");
                    this.phone.setText(this.mPhone);
                }
            }
        }
    }
}
