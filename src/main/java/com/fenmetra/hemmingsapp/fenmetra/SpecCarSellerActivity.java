/*
 * Collects a classified listing's seller contact name, phone and email, plus show-phone and dealer
 * flags, as one step of placing a classified. onCreate reads a ClassifiedSpec from the caller's
 * "params" bundle, prefills each field from the spec or else from the signed-in user's stored
 * info, and attaches listeners that flag empty or malformed input. The Next button, the Done menu
 * item and the back key each copy the form into the spec, may persist it through saveSpec into the
 * list kept in the "hmn" shared preferences, and return it in a "params" bundle with RESULT_OK,
 * while Cancel returns RESULT_CANCELED. onResume refills fields that are still empty after a
 * sign-in started from the login button.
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.adobe.mobile.Analytics;

import java.util.ArrayList;
import java.util.HashMap;

public class SpecCarSellerActivity extends ActionBarActivity {

    private Context context;

    /**
     * Trimmed copies of the three fields; every exit path reads them again from the EditTexts, so
     * values stored by the editor actions are overwritten on submit.
     */
    private String mName;
    private String mPhone;
    private String mEmail;

    private float initialX;
    private float initialY;

    private Boolean isShowPhone;
    private Boolean isDealer;

    private EditText name;
    private EditText phone;
    private EditText email;

    private ToggleButton showPhoneToggle;
    private ToggleButton dealerToggle;

    /**
     * Bundle the caller passes under "params"; onCreate reads it without a null check, so the
     * caller must supply it with a "spec" entry.
     */
    private Bundle extra;
    /**
     * The spec being edited; it is mutated in place and returned to the caller as the result.
     */
    private ClassifiedSpec specData;

    /**
     * Signed-in user's map, read from "user_info_obj" in onCreate and reloaded in onResume; the
     * keys read are first_name, last_name, user_full_name, phone and email.
     */
    private HashMap userInfoObj = null;

    private Button loginButton;
    private TextView loginTitle;

    /**
     * The "hmn" preferences hold the login flag, the user info and the saved car-spec list that
     * saveSpec rewrites.
     */
    private SharedPreferences pref;
    private Boolean isLoggedIn = false;

    /**
     * True only when the caller passes is_edit as "1"; it hides the Next button and stops Done and
     * back from saving.
     */
    private boolean isEdit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.spec_car_seller);

        this.context = getApplicationContext();

        this.extra = getIntent().getBundleExtra("params");

        // The "" default makes a missing key read as not editing; only the exact string "1" turns
        // edit mode on, so "0" or "true" leave it off.
        String is_edit = extra.getString("is_edit", "");
        if( is_edit.length()>0 && "1".equals(is_edit) ) {
            isEdit = true;
        }

        // The spec's contact getters are dereferenced below, so they must return non-null strings,
        // empty when unset.
        this.specData = (ClassifiedSpec)extra.getSerializable("spec");

        Boolean showPhone = specData.getShowPhone();
        this.showPhoneToggle = (ToggleButton)this.findViewById(R.id.show_phone_toggle);
        // The toggle is only ever checked here, never unchecked, so when the spec says false the
        // layout's default state stands.
        if(showPhone) {
            this.showPhoneToggle.setChecked(true);
        }

        // May be forced to true below when the signed-in user has a dealer id.
        Boolean dealer = specData.getDealer();

        this.pref = this.getApplicationContext().getSharedPreferences("hmn" , Context.MODE_PRIVATE);
        pref.getBoolean("is_logged_in", false);

        String user_info_str = pref.getString("user_info_obj", "");
        userInfoObj = (HashMap) ObjectSerializer.deserialize(user_info_str);
        // An empty string means no user info has been stored, so the dealer check is skipped.
        if(user_info_str!=null && user_info_str.length()>0) {
            // A user with a dealer id always lists as a dealer
            String dealer_id = (String) ((HashMap) ObjectSerializer.deserialize(user_info_str)).get("dealer_id");
            if(dealer_id!=null && dealer_id.length()>0) {
                specData.setDealer(true);
                dealer = true;
            }
        }


        this.dealerToggle = (ToggleButton)this.findViewById(R.id.dealer_toggle);
        if(dealer) {
            this.dealerToggle.setChecked(true);
        }

        this.mName = "";
        this.mPhone = "";
        this.mEmail = "";

        this.name = (EditText)this.findViewById(R.id.name_data);
        // The name saved on the spec wins; only when it is empty is a name built from the user's
        // first and last name. For example first "Ann" with no last name gives "Ann " and then
        // "Ann" after trim, while only last "Lee" gives "Lee".
        if(specData.getContactName().length()>0) {
            this.mName = specData.getContactName();
            this.name.setText(mName);
        } else {
            if(userInfoObj!=null) {
                String first_name = (String)this.userInfoObj.get("first_name");
                String last_name = (String)this.userInfoObj.get("last_name");
                if(!(first_name==null && last_name==null)) {
                    if(first_name!=null) {
                        this.mName += first_name + " ";
                    }
                    if(last_name!=null) {
                        this.mName += last_name;
                    }
                    this.mName = this.mName.trim();
                    if(this.mName.length()>0) {
                        this.name.setText(this.mName);
                    }
                }
            }
        }

        // With no name to show, the name field takes focus and the keyboard is forced open so
        // typing can start at once; otherwise the keyboard is hidden.
        if(mName.length()==0) {
            this.name.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        } else {
            this.name.clearFocus();
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(name.getWindowToken(), 0);
        }

        // Flags the field whenever its text becomes empty while typing.
        this.name.addTextChangedListener(new HMNValidator(name) {
            @Override
            public void validate(TextView textView, String text) {
                if (TextUtils.isEmpty(text)) {
                    name.setError("Name is required.");
                }
            }
        });

        // On Done, empty text sets the error and returns true, which consumes the action so the
        // default Done handling does not run; valid text is stored trimmed and false lets the
        // default handling proceed.
        this.name.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if(TextUtils.isEmpty(v.getText())) {
                        name.setError("Name is required.");
                        handled = true;
                    } else {
                        mName = name.getText().toString().trim();
                        name.clearFocus();
                    }
                }
                return handled;
            }

        });

        this.phone = (EditText)this.findViewById(R.id.phone_data);
        // The spec's saved phone wins; otherwise the user's "phone" entry is used, and an empty
        // stored phone leaves the field blank.
        if(specData.getContactPhone().length()>0) {
            this.mPhone = specData.getContactPhone();
            this.phone.setText(mPhone);
        } else if(this.userInfoObj!=null && userInfoObj.get("phone")!=null) {
            this.mPhone = (String)this.userInfoObj.get("phone");
            if(mPhone.length()>0) {
                this.phone.setText(mPhone);
            }
        }

        this.phone.addTextChangedListener(new HMNValidator(phone) {
            @Override
            public void validate(TextView textView, String text) {
                if (TextUtils.isEmpty(text)) {
                    phone.setError("Phone is required.");
                }
            }
        });

        this.phone.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if(TextUtils.isEmpty(v.getText())) {
                        phone.setError("Phone is required.");
                        handled = true;
                    } else {
                        mPhone = phone.getText().toString().trim();
                        phone.clearFocus();
                    }
                }
                return handled;
            }

        });

        this.email = (EditText)this.findViewById(R.id.email_data);
        // Same precedence as the phone: the spec's email first, then the user's "email" entry.
        if(specData.getContactEmail().length()>0) {
            this.mEmail = specData.getContactEmail();
            this.email.setText(mEmail);
        } else if(this.userInfoObj!=null && userInfoObj.get("email")!=null) {
            this.mEmail = (String)this.userInfoObj.get("email");
            if(mEmail.length()>0) {
                this.email.setText(mEmail);
            }
        }

        // Flags both an empty field and text that HMNUtil.isValidEmail rejects, with the same
        // message.
        this.email.addTextChangedListener(new HMNValidator(email) {
            @Override
            public void validate(TextView textView, String text) {
                if(TextUtils.isEmpty(text)) {
                    email.setError("Valid email address is required.");
                } else {
                    if(!HMNUtil.isValidEmail(text)) {
                        email.setError("Valid email address is required.");
                    }
                }
            }
        });


        // Like the other Done handlers, but text that fails isValidEmail is also rejected and
        // keeps the action consumed.
        this.email.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    CharSequence c = v.getText();
                    if(TextUtils.isEmpty(c)) {
                        email.setError("Valid email address is required.");
                        handled = true;
                    } else {
                        if(!HMNUtil.isValidEmail(c)) {
                            email.setError("Valid email address is required.");
                            handled = true;
                        } else {
                            mEmail = c.toString().trim();
                            email.clearFocus();
                        }
                    }
                }
                return handled;
            }
        });

        Button next_button = (Button)this.findViewById(R.id.next_button);
        // In edit mode the form can be left only through the Done item or the back key.
        if(isEdit) {
            next_button.setVisibility(View.GONE);
        }
        next_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order name, phone, email; the first failure shows a dialog whose
                // OK refocuses that field and opens the keyboard, and stops there. Each field that
                // passes is written into specData before the next check, so a later failure still
                // leaves the earlier values on the spec.
                mName = name.getText().toString().trim();
                if(mName==null || mName.length()==0) {
                    new AlertDialog.Builder(SpecCarSellerActivity.this)
                            .setMessage("Name is required.")
                            .setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                            name.requestFocus();
                                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                                        }
                                    })
                            .show();

                } else {
                    specData.setContactName(mName);

                    mPhone = phone.getText().toString().trim();
                    if(mPhone==null || mPhone.length()==0) {
                        new AlertDialog.Builder(SpecCarSellerActivity.this)
                                .setMessage("Phone is required.")
                                .setPositiveButton("OK",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                dialogInterface.dismiss();
                                                phone.requestFocus();
                                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                                            }
                                        })
                                .show();
                    } else {
                        specData.setContactPhone(mPhone);

                        mEmail = email.getText().toString().trim();
                        // An empty or malformed email stops this button, as the listeners above
                        // flag it.
                        if(mEmail==null || mEmail.length()==0 || !HMNUtil.isValidEmail(mEmail)) {
                            new AlertDialog.Builder(SpecCarSellerActivity.this)
                                    .setMessage("Valid email address is required.")
                                    .setPositiveButton("OK",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    dialogInterface.dismiss();
                                                    email.requestFocus();
                                                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                                                }
                                            })
                                    .show();
                        } else {
                            specData.setContactEmail(mEmail);

                            // The toggles are copied only once all three text fields pass.
                            specData.setShowPhone(showPhoneToggle.isChecked());
                            specData.setDealer(dealerToggle.isChecked());

                            // Unlike the Done and back paths, this one saves without checking
                            // isSpecSeller.
                            saveSpec();

                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(email.getWindowToken(), 0);
                            imm.hideSoftInputFromWindow(name.getWindowToken(), 0);
                            imm.hideSoftInputFromWindow(phone.getWindowToken(), 0);

                            // The launching intent is reused as the result. Only this path adds
                            // "step3" set to "1", so the caller can tell a validated finish from a
                            // Done or back exit.
                            Intent intent = getIntent();
                            Bundle b = new Bundle();
                            b.putSerializable("spec", specData);
                            b.putString("step3", "1");
                            intent.putExtra("params", b);
                            setResult(Activity.RESULT_OK, intent);

                            finish();
                        }

                    }

                }
            }
        });

        // Sign-in runs in its own activity; its outcome is read back from preferences in onResume
        // rather than through an activity result.
        this.loginButton = (Button)findViewById(R.id.login_button);
        this.loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SpecCarSellerActivity.this, SigninActivity.class);
                SpecCarSellerActivity.this.startActivity(intent);
            }
        });

        // Hides the login prompt when already signed in; onResume repeats this after a sign-in.
        Boolean is_logged_in = this.pref.getBoolean("is_logged_in", false);
        this.loginTitle = (TextView)findViewById(R.id.login_title);
        if(is_logged_in) {
            loginTitle.setVisibility(View.GONE);
            loginButton.setVisibility(View.GONE);
        }

        HashMap<String, Object> adobeContextData = new HashMap<String, Object>();
        adobeContextData.put("Channel", "Classifieds");
        // The app version is appended to the platform tag, so a VERSION_NAME of "2.1" is sent as
        // "Androidv2.1".
        adobeContextData.put("MobileDesktop", "Androidv" + MainActivity.VERSION_NAME);
        // The same name is reported both as a state and as an action.
        Analytics.trackState("HEM:Classifieds:PlaceClassified:AddSeller", adobeContextData);
        Analytics.trackAction("HEM:Classifieds:PlaceClassified:AddSeller", adobeContextData);

    }

    /**
     * Back finishes with RESULT_OK, not a cancel: the form is copied into the spec without any
     * validation, so empty fields are stored as empty strings. It saves only for a spec-seller
     * spec when not editing.
     */
    @Override
    public void onBackPressed() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(email.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(name.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(phone.getWindowToken(), 0);

        this.mName = name.getText().toString().trim();
        specData.setContactName(mName);

        this.mPhone = phone.getText().toString().trim();
        specData.setContactPhone(mPhone);

        this.mEmail = email.getText().toString().trim();
        specData.setContactEmail(mEmail);

        specData.setShowPhone(showPhoneToggle.isChecked());
        specData.setDealer(dealerToggle.isChecked());

        if(specData.isSpecSeller() && !isEdit) {
            saveSpec();
        }

        Intent intent = getIntent();
        Bundle b = new Bundle();
        b.putSerializable("spec", specData);
        intent.putExtra("params", b);
        setResult(Activity.RESULT_OK, intent);

        finish();
    }

    /**
     * Inflates the done/cancel menu whose items are handled in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.menu_done_cancel, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Done mirrors onBackPressed: no validation, a conditional save and RESULT_OK with the updated
     * spec. Cancel returns the launching intent unchanged with RESULT_CANCELED, so the caller gets
     * no "params" bundle from this screen. Other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(email.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(name.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(phone.getWindowToken(), 0);

        int itemId = item.getItemId();
        if (itemId == R.id.menu_item_done) {
            this.mName = name.getText().toString().trim();
            specData.setContactName(mName);

            this.mPhone = phone.getText().toString().trim();
            specData.setContactPhone(mPhone);

            this.mEmail = email.getText().toString().trim();
            specData.setContactEmail(mEmail);

            specData.setShowPhone(showPhoneToggle.isChecked());
            specData.setDealer(dealerToggle.isChecked());

            if(specData.isSpecSeller() && !isEdit) {
                saveSpec();
            }

            Intent intent = getIntent();
            Bundle b = new Bundle();
            b.putSerializable("spec", specData);
            intent.putExtra("params", b);
            setResult(Activity.RESULT_OK, intent);

            finish();
            return true;
        }
        else if (itemId == R.id.menu_item_cancel) {
            setResult(Activity.RESULT_CANCELED, this.getIntent());
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Writes specData into the stored car-spec list and records its position as the working index.
     * An index of -1 means no working spec yet, so the spec is appended: with two stored specs it
     * goes to position 2, and the count becomes 3. Otherwise the entry at the stored index is
     * replaced, which needs a stored list whose size exceeds that index.
     */
    private void saveSpec() {
        ArrayList carSpecList;
        int index = this.pref.getInt("working_car_spec_index", -1);

        // Runs before serializing so the stored copy carries the title this call sets on the spec.
        this.specData.setTitle();

        if(index==-1) {
            String car_spec_list_str = this.pref.getString("car_spec_list", "");

            carSpecList = new ArrayList();

            if(car_spec_list_str.length()>0) {
                ArrayList temp = (ArrayList) ObjectSerializer.deserialize(car_spec_list_str);
                for (Object obj : temp) {
                    carSpecList.add(obj);
                }
            }

            carSpecList.add(this.specData);

            index = carSpecList.size()-1;
            // Only the append branch records the position on the spec itself; on replace the spec
            // keeps whatever index it already had.
            specData.setWorkingIndex(index);
        } else {
            carSpecList = new ArrayList();
            String car_spec_list_str = this.pref.getString("car_spec_list", "");
            ArrayList temp = (ArrayList) ObjectSerializer.deserialize(car_spec_list_str);
            for (Object obj: temp) {
                carSpecList.add(obj);
            }
            carSpecList.set(index, this.specData);
        }

        // Count, list and working index are written in one editor and committed synchronously, so
        // they are stored together.
        SharedPreferences.Editor edit = this.pref.edit();
        edit.putInt("car_spec_count", carSpecList.size());
        edit.putString("car_spec_list", ObjectSerializer.serialize(carSpecList));
        edit.putInt("working_car_spec_index", index);
        edit.commit();
    }


    /**
     * Runs after onCreate and again on return from SigninActivity. Once signed in, it hides the
     * login prompt and fills only fields that are still empty from the stored user info, taking
     * the name from "user_full_name" rather than the first and last names onCreate joins.
     */
    @Override
    public void onResume(){
        super.onResume();
        SharedPreferences pref = this.getApplicationContext().getSharedPreferences("hmn" , Context.MODE_PRIVATE);
        this.isLoggedIn = pref.getBoolean("is_logged_in", false);

        if(this.isLoggedIn) {
            this.loginTitle.setVisibility(View.GONE);
            this.loginButton.setVisibility(View.GONE);

            String user_info_str = pref.getString("user_info_obj", "");
            // With no stored user info, the fields keep whatever onCreate or the user put in them.
            if(user_info_str.length()>0) {
                userInfoObj = (HashMap) ObjectSerializer.deserialize(user_info_str);

                this.mEmail = email.getText().toString().trim();
                if(this.mEmail.length()==0) {
                    this.mEmail = (String)this.userInfoObj.get("email");
                    this.email.setText(this.mEmail);
                }

                this.mName = name.getText().toString().trim();
                if(this.mName.length()==0) {
                    this.mName = (String)this.userInfoObj.get("user_full_name");
                    this.name.setText(this.mName);
                }

                this.mPhone = phone.getText().toString().trim();
                if(this.mPhone.length()==0) {
                    this.mPhone = (String)this.userInfoObj.get("phone");
                    this.phone.setText(this.mPhone);
                }
            }
        }
    }

}
