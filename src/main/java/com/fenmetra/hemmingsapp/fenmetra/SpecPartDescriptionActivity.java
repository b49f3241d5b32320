/*
 * Runs the description step of placing a part listing. It reads a PartSpec from the launching
 * intent's "params" bundle, loads category names from the network, fills the form, and hands the
 * spec back through setResult. Price, location, shipping and the MMY list are edited in child
 * activities started with request codes 8, 9, 15 and 18, and onActivityResult copies each returned
 * value into specData and its label. Next validates the fields in a fixed order and stops at the
 * first gap with a dialog; Back and the menu's Done copy the form into specData through saveData
 * with no checks, while Cancel returns RESULT_CANCELED. Spinner state lives in index fields where
 * 0 means the hidden blank placeholder row and shippingIndex -1 means no shipping yet, and
 * saveSpec persists the spec as a serialized list in SharedPreferences.
 */
package com.fenmetra.hemmingsapp.fenmetra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.adobe.mobile.Analytics;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Keeps one PartSpec, specData, as the single record of the form. The listeners, onActivityResult,
 * saveData and the Next handler all write into it, and the finished object goes back into the
 * result bundle under "spec".
 */
public class SpecPartDescriptionActivity extends ActionBarActivity {

    private Context context;
    /**
     * Starts as the launcher's "params" bundle and is replaced in onActivityResult by each child's
     * returned bundle, so it holds only the most recent one.
     */
    private Bundle extra;
    /**
     * Category ids and names are parallel lists: entry i of one matches entry i of the other, and
     * position 0 is a placeholder with id "0" and an empty name, added after each load.
     */
    private ArrayList<String> categoryIdList;
    /**
     * The subcategory lists follow the same parallel, placeholder-at-0 layout and are refilled in
     * place by retrieveSubcategory.
     */
    private ArrayList<String> subcategoryIdList;
    private ArrayList<String> categoryNameList;
    private ArrayList<String> subcategoryNameList;
    /**
     * The spec being edited. It is read from the "spec" extra and returned to the caller in the
     * RESULT_OK results set here.
     */
    private PartSpec specData;

    private String mTitle;
    private String mNumberAvailable;
    /**
     * Boxed flag, false until the stored spec or the toggle sets it.
     */
    private Boolean mAllowPaypal = false;
    private String mHandleTime;
    private String mPartNumber;
    private String mMessage;

    private EditText title;
    private EditText numberAvailable;
    private TextView price;
    private TextView location;
    private TextView shipping;

    private LinearLayout subcategoryLayout;
    private Spinner categorySpinner;
    private Spinner subcategorySpinner;
    private Spinner conditionSpinner;

    private LinearLayout paypalEmailLayout;
    private ToggleButton allowPaypalToggle;
    private EditText paypalEmail;
    private EditText handleTime;
    private EditText partNumber;

    private TextView mmy;
    private EditText message;
    private TextView category;
    private TextView subCategory;
    private TextView condition;

    /**
     * Selected positions in the three spinners. 0 stands for nothing chosen, because position 0 is
     * the hidden blank row in each adapter, and conditionIndex indexes
     * HMNConstants.PART_CONDITION_NAMES directly.
     */
    int conditionIndex = 0;
    int categoryIndex = 0;
    int subcategoryIndex = 0;
    /**
     * -1 marks that no shipping option has been picked. Next refuses to finish while it stays -1,
     * and the shipping label and the index extra are set only once it changes.
     */
    int shippingIndex = -1;
    /**
     * These start empty rather than null, so the length() checks in onCreate and
     * retrieveSubcategory work for a spec with no category.
     */
    private String mCategoryName = "";
    private String mCategoryId = "";
    private String mSubcategoryName = "";
    private String mSubcategoryId = "";
    private String mPaypalEmail = "";

    /**
     * True until the first selection callback of each spinner, which Android fires after the
     * adapter is set. That first call only puts the stored name or a prompt into the closed
     * spinner, instead of being treated as a user choice.
     */
    private Boolean isFirstCategory = true;
    private Boolean isFirstSubcategory = true;
    /**
     * Set from the "is_edit" extra. It hides Next and stops saveData from writing to
     * SharedPreferences.
     */
    private boolean isEdit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.spec_part_description);

        context = getApplicationContext();

        // The launcher has to supply a "params" bundle; every value below is read from it.
        extra = getIntent().getBundleExtra("params");
        String strEditFlg = extra.getString("is_edit", "");
        // Only the exact string "1" turns on edit mode; any other value, or a missing key, leaves
        // it off.
        if (strEditFlg.length() > 0) {
            if ("1".equals(strEditFlg)) {
                isEdit = true;
            }
        }

        // Copy the stored spec into the working fields. A subcategory is taken only when a
        // non-empty category name came with it.
        specData = (PartSpec)extra.getSerializable("spec");
        if (specData != null) {
            mTitle = specData.getPartTitle();
            mNumberAvailable = specData.getNumberAvailable();
            if (specData.getCategoryName() != null) {
                mCategoryName = specData.getCategoryName();
                mCategoryId = specData.getCategoryID();
                if (mCategoryName.length() > 0 && specData.getSubCategoryName() != null) {
                    mSubcategoryName = specData.getSubCategoryName();
                    mSubcategoryId = specData.getSubCategoryID();
                }
            }
            // These come straight from the spec, so a stored 0 or -1 shows as nothing chosen, the
            // same as the field defaults.
            conditionIndex = specData.getCondition();
            shippingIndex = specData.getShipping();
            mAllowPaypal = specData.getAllowPaypal();
            // The email is read only when PayPal is allowed; otherwise mPaypalEmail stays empty
            // and the field starts blank.
            if (mAllowPaypal) {
                mPaypalEmail = specData.getPayPalEmail();
            }
            mMessage = specData.getOnLineDescription();
        }

        title = (EditText)findViewById(R.id.title_data);
        title.setText(specData.getPartTitle());
        // Handles the keyboard's Done key. An empty title gets an inline error and returns true,
        // which consumes the action so the keyboard stays open. A non-empty title is trimmed into
        // mTitle, the field loses focus and the keyboard is hidden, and false lets the default
        // action run as well.
        title.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    CharSequence text = v.getText();
                    if (TextUtils.isEmpty(text)) {
                        title.setError("Title is required.");
                        return true;
                    } else {
                        mTitle = text.toString().trim();
                        // Focus is dropped by making the field unfocusable. The Title dialog on
                        // Next calls setFocusable(true) before requesting focus again.
                        title.setFocusable(false);
                        title.clearFocus();
                        InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(title.getWindowToken(), 0);
                    }
                }
                return false;
            }
        });
        // Keeps the keyboard in step with focus: hidden on focus loss, forced open with
        // SHOW_FORCED on focus gain.
        title.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(title.getWindowToken(), 0);
                } else {
                    InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }
            }
        });

        // The quantity field shows the stored count; an empty field is saved as "1" later.
        numberAvailable = (EditText)findViewById(R.id.quantity_data);
        numberAvailable.setText(specData.getNumberAvailable());

        // Loads the category list for the spinner. The code treats the result as two lists, ids at
        // index 0 and names at index 1, and accepts nothing but exactly two elements.
        HMNPartCategory hmnPartCategory = new HMNPartCategory("search/categorylist", new ArrayList<NameValuePair>());
        // Any exception is swallowed, and a result of another size leaves the lists unset. Both
        // failures reach the null check below.
        try {
            ArrayList result = hmnPartCategory.execute();
            if (result.size() == 2) {
                categoryIdList = new ArrayList<String>();
                categoryNameList = new ArrayList<String>();
                categoryIdList.addAll((ArrayList) result.get(0));
                categoryNameList.addAll((ArrayList) result.get(1));

                // Insert the placeholder at position 0 of both lists so positions line up with the
                // spinner. For example, ids [12, 15] and names [Brakes, Engine] become ["0", 12,
                // 15] and ["", Brakes, Engine].
                categoryIdList.add(0, "0");
                categoryNameList.add(0, "");

                // Find the stored category by id, starting at 1 to skip the placeholder. With
                // mCategoryId "15" in the example, the loop stops at i = 2 and categoryIndex
                // becomes 2; no match leaves it at 0.
                if (mCategoryName.length() > 0) {
                    for (int i = 1; i < categoryIdList.size(); i++) {
                        if (mCategoryId.equals(categoryIdList.get(i))) {
                            categoryIndex = i;
                            break;
                        }
                    }
                }
            }
        }
        catch (Exception e) {
        }
        // no internet error: without categories the step cannot be filled in, so it closes
        // unsaved, as Cancel does, and skips the rest of onCreate with the analytics.
        if (categoryNameList == null) {
            HMNUtil.noInternet(this, true);
            return;
        }
        price = (TextView)findViewById(R.id.price_data);
        // The price and location labels come from the spec; onActivityResult replaces them after
        // the child screens return.
        price.setText(specData.getSpecPrice().getPriceLabel());
        location = (TextView)findViewById(R.id.location_data);
        location.setText(specData.getLocationLabel());

        subcategoryLayout = (LinearLayout)findViewById(R.id.subcategory_layout);
        categorySpinner = (Spinner)findViewById(R.id.category_spinner);
        ArrayAdapter<String> categoryAdapter;
        // Each adapter in this screen replaces the placeholder row at position 0 with a
        // zero-height, GONE TextView. The blank entry then cannot be picked from the dropdown, but
        // it still holds position 0 in the closed spinner.
        categoryAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, categoryNameList) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = null;
                if (position == 0) {
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    v = tv;
                }
                else {
                    // convertView is passed as null so a recycled placeholder TextView is not
                    // reused for a real row. Every real row gets a fresh view from the dropdown
                    // resource.
                    v = super.getDropDownView(position, null, parent);
                }

                return v;
            }
        };
        // Versions newer than Lollipop use the plain spinner dropdown row; Lollipop and older use
        // the single-choice list row with its radio mark.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }
        else {
            categoryAdapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
        }
        categorySpinner.setAdapter(categoryAdapter);
        // A new listing with no matching category hides the subcategory row. Otherwise the stored
        // position is selected and isFirstCategory is cleared, so the callback that follows sees
        // an unchanged index and does nothing.
        if (categoryIndex == 0 && !isEdit) {
            subcategoryLayout.setVisibility(View.GONE);
        }
        else {
            categorySpinner.setSelection(categoryIndex);
            isFirstCategory = false;
            subcategoryLayout.setVisibility(View.VISIBLE);
        }
        // Restyles the closed spinner's shown view on each call. The first call only writes the
        // stored category name, or the prompt, into that view. Later calls act only when the
        // position differs from categoryIndex, so re-selecting the same item does not refetch
        // subcategories.
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                ((TextView)parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.dark_gray));
                ((TextView)parent.getChildAt(0)).setTextSize(16);
                if (isFirstCategory) {
                    if (mCategoryName.length() > 0) {
                        ((TextView)parent.getChildAt(0)).setText(mCategoryName);
                    }
                    else {
                        ((TextView)parent.getChildAt(0)).setText("Select Category");
                    }
                    isFirstCategory = false;
                }
                else {
                    if (categoryIndex != parent.getSelectedItemPosition()) {
                        // categoryIndex must be updated before retrieveSubcategory, which reads
                        // the id at this index to build its request.
                        categoryIndex = parent.getSelectedItemPosition();
                        specData.setCategoryName(categoryNameList.get(categoryIndex));
                        specData.setCategoryID(categoryIdList.get(categoryIndex));

                        retrieveSubcategory();
                        // Show and enable the subcategory spinner, which starts disabled when no
                        // category was stored.
                        subcategoryLayout.setVisibility(View.VISIBLE);
                        subcategorySpinner.setEnabled(true);
                        subcategorySpinner.setClickable(true);
                        // retrieveSubcategory may have set subcategoryIndex from the stored id,
                        // but it is set back to 0 here. After a category change, no subcategory
                        // counts as chosen until the user picks one.
                        subcategoryIndex = 0;
                        // A new adapter over the refilled list makes the spinner redraw with the
                        // new category's subcategories from position 0. It hides the placeholder
                        // the same way the category adapter does.
                        ArrayAdapter<String> subAdapter = new ArrayAdapter<String>(SpecPartDescriptionActivity.this,
                                android.R.layout.simple_spinner_item, subcategoryNameList) {
                            @Override
                            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                                View v = null;
                                if (position == 0) {
                                    TextView tv = new TextView(getContext());
                                    tv.setHeight(0);
                                    tv.setVisibility(View.GONE);
                                    v = tv;
                                }
                                else {
                                    v = super.getDropDownView(position, null, parent);
                                }

                                return v;
                            }
                        };
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                            subAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        }
                        else {
                            subAdapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
                        }
                        subcategorySpinner.setAdapter(subAdapter);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Subcategories are loaded at start only when a category came with the spec. Without one,
        // the spinner is disabled and unclickable, and its list holds a single prompt entry, which
        // sits at the hidden position 0.
        subcategorySpinner = (Spinner)findViewById(R.id.subcategory_spinner);
        subcategoryNameList = new ArrayList<String>();
        subcategoryIdList = new ArrayList<String>();
        if (mCategoryName.length() > 0) {
            retrieveSubcategory();
        }
        else {
            subcategorySpinner.setEnabled(false);
            subcategorySpinner.setClickable(false);
            subcategoryNameList.add("Select Category First");
        }
        ArrayAdapter<String> subcategoryAdapter;
        subcategoryAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, subcategoryNameList) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = null;
                if (position == 0) {
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    v = tv;
                }
                else {
                    v = super.getDropDownView(position, null, parent);
                }

                return v;
            }
        };
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            subcategoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }
        else {
            subcategoryAdapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
        }
        subcategorySpinner.setAdapter(subcategoryAdapter);
        // Select the stored subcategory when one was found, or position 0 in edit mode, and clear
        // isFirstSubcategory so the next callback takes the normal path.
        if (subcategoryIndex != 0 || isEdit) {
            subcategorySpinner.setSelection(subcategoryIndex);
            isFirstSubcategory = false;
        }
        // The first call fills the closed spinner with the stored subcategory name or a prompt.
        // Every later call copies the name and id at the chosen position into specData.
        subcategorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                if (isFirstSubcategory) {
                    if (mSubcategoryName.length() > 0) {
                        ((TextView)parent.getChildAt(0)).setText(mSubcategoryName);
                    }
                    else {
                        ((TextView)parent.getChildAt(0)).setText("Select Subcategory");
                    }
                    isFirstSubcategory = false;
                }
                else {
                    ((TextView)parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.dark_gray));
                    ((TextView)parent.getChildAt(0)).setTextSize(16);
                    subcategoryIndex = parent.getSelectedItemPosition();
                    specData.setSubCategoryName(subcategoryNameList.get(subcategoryIndex));
                    specData.setSubCategoryID(subcategoryIdList.get(subcategoryIndex));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The condition names come from HMNConstants.PART_CONDITION_NAMES, with position 0 hidden
        // like the other placeholders, so a real condition is any index from 1 up.
        conditionSpinner = (Spinner)findViewById(R.id.condition_spinner);
        ArrayAdapter<String> conditionAdapter;
        conditionAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, HMNConstants.PART_CONDITION_NAMES) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = null;
                if (position == 0) {
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    v = tv;
                }
                else {
                    v = super.getDropDownView(position, null, parent);
                }

                return v;
            }
        };
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            conditionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }
        else {
            conditionAdapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
        }
        conditionSpinner.setAdapter(conditionAdapter);
        // Select the stored condition when there is one, or position 0 in edit mode.
        if (conditionIndex != 0 || isEdit) {
            conditionSpinner.setSelection(conditionIndex);
        }
        // Runs on every callback, the first one included. It stores the position, writes the
        // matching name into the closed spinner, and drops any focus the Condition dialog on Next
        // gave it.
        conditionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                ((TextView)parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.dark_gray));
                ((TextView)parent.getChildAt(0)).setTextSize(16);
                conditionIndex = parent.getSelectedItemPosition();
                ((TextView)parent.getChildAt(0)).setText(HMNConstants.PART_CONDITION_NAMES[conditionIndex]);
                conditionSpinner.setFocusable(false);
                conditionSpinner.clearFocus();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Opens the price screen with the current SpecPrice; request code 8 routes its result to
        // the price case of onActivityResult.
        LinearLayout priceLayout = (LinearLayout)findViewById(R.id.price_layout);
        priceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent priceActivity = new Intent(SpecPartDescriptionActivity.this, SpecCarPriceActivity.class);
                Bundle priceBundle = new Bundle();
                priceBundle.putSerializable("spec_price", specData.getSpecPrice());
                priceActivity.putExtra("params", priceBundle);
                startActivityForResult(priceActivity, 8);
            }
        });

        // Same pattern for location, under request code 9.
        LinearLayout locationLayout = (LinearLayout)findViewById(R.id.location_layout);
        locationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent locActivity = new Intent(SpecPartDescriptionActivity.this, SpecCarLocationActivity.class);
                Bundle locBundle = new Bundle();
                locBundle.putSerializable("spec_location", specData.getSpecLocation());
                locActivity.putExtra("params", locBundle);
                startActivityForResult(locActivity, 9);
            }
        });

        // The toggle and the visibility of the email row start from the stored flag.
        allowPaypalToggle = (ToggleButton)findViewById(R.id.paypal_toggle);
        paypalEmailLayout = (LinearLayout)findViewById(R.id.paypal_email_layout);
        if (mAllowPaypal) {
            allowPaypalToggle.setChecked(true);
            paypalEmailLayout.setVisibility(View.VISIBLE);
        }
        else {
            allowPaypalToggle.setChecked(false);
            paypalEmailLayout.setVisibility(View.GONE);
        }
        // Keeps the email row, specData and mAllowPaypal in step with the toggle. Next and
        // saveData read isChecked again anyway.
        allowPaypalToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean value) {
                if (value) {
                    paypalEmailLayout.setVisibility(View.VISIBLE);
                }
                else {
                    paypalEmailLayout.setVisibility(View.GONE);
                }
                specData.setAllowPayPal(value);
                mAllowPaypal = value;
            }
        });
        paypalEmail = (EditText)findViewById(R.id.paypal_email_data);
        paypalEmail.setText(mPaypalEmail);
        // Flags an empty or invalid address inline as the text changes, using
        // HMNUtil.isValidEmail. This only shows an error and does not block anything.
        paypalEmail.addTextChangedListener(new HMNValidator(paypalEmail) {
            @Override
            public void validate(TextView textView, String text) {
                if (TextUtils.isEmpty(text)) {
                    paypalEmail.setError("Valid email address is required.");
                }
                else if (!HMNUtil.isValidEmail(text)) {
                    paypalEmail.setError("Valid email address is required.");
                }
            }
        });
        // The Done key is consumed while the address is empty or invalid, so the keyboard stays. A
        // valid address only drops focus and hides the keyboard; the address itself is read from
        // the field on Next or in saveData.
        paypalEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    CharSequence emailAddress = v.getText();
                    if (TextUtils.isEmpty(emailAddress)) {
                        paypalEmail.setError("Valid email address is required.");
                        return true;
                    } else if (!HMNUtil.isValidEmail(emailAddress)) {
                        paypalEmail.setError("Valid email address is required.");
                        return true;
                    } else {
                        paypalEmail.setFocusable(false);
                        paypalEmail.clearFocus();
                        InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(paypalEmail.getWindowToken(), 0);
                    }
                }
                return false;
            }
        });

        LinearLayout shippingLayout = (LinearLayout)findViewById(R.id.shipping_layout);
        shipping = (TextView)findViewById(R.id.shipping_data);
        // The shipping label is filled only when an option was already picked.
        if (shippingIndex != -1) {
            shipping.setText(specData.getShippingText());
        }
        // Opens the shipping screen with the current costs. The chosen index is passed only when
        // one exists, and code 15 returns to onActivityResult.
        shippingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent shipActivity = new Intent(SpecPartDescriptionActivity.this, SpecPartShippingActivity.class);
                Bundle shipBundle = new Bundle();
                shipBundle.putSerializable("spec_shipping", specData.getShippingCost());
                if (shippingIndex != -1) {
                    shipBundle.putInt("spec_shipping_index", shippingIndex);
                }
                shipActivity.putExtra("params", shipBundle);
                startActivityForResult(shipActivity, 15);
            }
        });

        // An empty stored handling time is shown as "3", the same default that Next and saveData
        // apply to an empty field.
        handleTime = (EditText)findViewById(R.id.handletime_data);
        if (specData.getHandleTime().length() > 0) {
            mHandleTime = specData.getHandleTime();
        }
        else {
            mHandleTime = "3";
        }
        handleTime.setText(mHandleTime);
        // Shows an inline error only, when the field is emptied; an empty field is later saved as
        // "3".
        handleTime.addTextChangedListener(new HMNValidator(handleTime) {
            @Override
            public void validate(TextView textView, String text) {
                if (TextUtils.isEmpty(text)) {
                    handleTime.setError("Handling Time is required.");
                }
            }
        });

        partNumber = (EditText)findViewById(R.id.partnumber_data);
        // The part number is optional and shown only when the spec holds one.
        if (specData.getPartNumber().length() > 0) {
            mPartNumber = specData.getPartNumber();
            partNumber.setText(mPartNumber);
        }

        mmy = (TextView)findViewById(R.id.mmy_data);
        // The MMY label may be null or empty, in which case the layout's default text stays.
        String mmyLabel = specData.getMMYLabel();
        if (mmyLabel != null && mmyLabel.length() > 0) {
            mmy.setText(mmyLabel);
        }
        LinearLayout mmyLayout = (LinearLayout)findViewById(R.id.ymm_layout);
        // Opens the MMY list editor with the spec's current list under request code 18.
        mmyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent mmyListActivity = new Intent(SpecPartDescriptionActivity.this, SpecPartMMYListActivity.class);
                Bundle mmyBundle = new Bundle();
                mmyBundle.putSerializable("spec_mmy_list", specData.getMMYList());
                mmyListActivity.putExtra("params", mmyBundle);
                startActivityForResult(mmyListActivity, 18);
            }
        });

        message = (EditText)findViewById(R.id.message);
        if (mMessage != null && mMessage.length() > 0) {
            message.setText(mMessage);
        }
        // A scrolling movement method lets the description scroll inside its own box when it is
        // longer than the view.
        message.setMovementMethod(new ScrollingMovementMethod());
        // Same keyboard handling as the title: hide on focus loss, force open on focus gain.
        message.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(message.getWindowToken(), 0);
                } else {
                    InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }
            }
        });
        message.addTextChangedListener(new HMNValidator(message) {
            @Override
            public void validate(TextView textView, String text) {
                if (TextUtils.isEmpty(text)) {
                    message.setError("Description is required.");
                }
            }
        });
        message.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if ((v.getId() == R.id.message)) {
                    // Let the description scroll inside the outer scroll view until the finger is lifted
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    // ACTION_MASK strips the pointer index bits so the comparison also holds for
                    // multi-touch events.
                    switch (event.getAction() & MotionEvent.ACTION_MASK){
                        case MotionEvent.ACTION_UP:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                }
                // Returning false lets the EditText still handle the touch itself, for its cursor
                // and its own scrolling.
                return false;
            }
        });
        // Done on an empty description is consumed with an error. Otherwise the trimmed text goes
        // to mMessage and focus is dropped, and the focus listener then hides the keyboard.
        message.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    CharSequence text = v.getText();
                    if (TextUtils.isEmpty(text)) {
                        message.setError("Description is required.");
                        return true;
                    } else {
                        mMessage = message.getText().toString().trim();
                        message.clearFocus();
                    }
                }
                return false;
            }
        });

        Button nextButton = (Button)findViewById(R.id.next_button);
        // In edit mode the Next button is hidden, so the screen is left through Back or the menu
        // items, none of which validate.
        if (isEdit) {
            nextButton.setVisibility(View.GONE);
        }
        // Checks the form in this order: title, category, condition, price, location, PayPal email
        // when allowed, shipping, description. It stops at the first gap with a dialog whose OK
        // button moves focus to that field or opens its child screen. Each value that passes is
        // written into specData as it goes, so a later failure leaves the earlier fields already
        // updated.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // One builder serves every check, because each failing check shows it and returns.
                AlertDialog.Builder alert = new AlertDialog.Builder(SpecPartDescriptionActivity.this);
                mTitle = title.getText().toString().trim();
                if (mTitle.length() == 0) {
                    alert.setMessage("Title is required.");
                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface alertDialog, int i) {
                            alertDialog.dismiss();
                            // The title's Done handler may have made it unfocusable, hence
                            // setFocusable(true) before requestFocus. The soft input mode then
                            // asks for the keyboard to be shown.
                            title.setFocusable(true);
                            title.requestFocus();
                            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        }
                    });
                    alert.show();
                    return;
                }
                specData.setPartTitle(mTitle);
                // An empty quantity is saved as "1".
                mNumberAvailable = numberAvailable.getText().toString().trim();
                if (mNumberAvailable.length() == 0) {
                    mNumberAvailable = "1";
                }
                specData.setNumberAvailable(mNumberAvailable);
                // Index 0 is the placeholder, so a category is required. A chosen category is
                // copied in by position from the parallel lists.
                if (categoryIndex == 0) {
                    alert.setMessage("Category is required.");
                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface alertDialog, int i) {
                            alertDialog.dismiss();
                            categorySpinner.setFocusable(true);
                            categorySpinner.setFocusableInTouchMode(true);
                            categorySpinner.requestFocus();
                        }
                    });
                    alert.show();
                    return;
                }
                else {
                    specData.setCategoryName(categoryNameList.get(categoryIndex));
                    specData.setCategoryID(categoryIdList.get(categoryIndex));
                }
                // The subcategory is optional and is written only when one is chosen.
                if (subcategoryIndex != 0) {
                    specData.setSubCategoryName(subcategoryNameList.get(subcategoryIndex));
                    specData.setSubCategoryID(subcategoryIdList.get(subcategoryIndex));
                }
                // Condition is required in the same way, 0 being the hidden placeholder.
                if (conditionIndex == 0) {
                    alert.setMessage("Condition is required.");
                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface alertDialog, int i) {
                            alertDialog.dismiss();
                            conditionSpinner.setFocusable(true);
                            conditionSpinner.setFocusableInTouchMode(true);
                            conditionSpinner.requestFocus();
                        }
                    });
                    alert.show();
                    return;
                }
                else {
                    specData.setCondition(conditionIndex);
                }
                // Price and location are checked through specData, since they are edited only in
                // their child screens. OK opens the same screen the row does, with the same
                // request code.
                if (!specData.isPrice()) {
                    alert.setMessage("Price is required.");
                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface alertDialog, int i) {
                            alertDialog.dismiss();
                            Intent priceActivity = new Intent(SpecPartDescriptionActivity.this, SpecCarPriceActivity.class);
                            Bundle priceBundle = new Bundle();
                            priceBundle.putSerializable("spec_price", specData.getSpecPrice());
                            priceActivity.putExtra("params", priceBundle);
                            startActivityForResult(priceActivity, 8);
                        }
                    });
                    alert.show();
                    return;
                }
                if (!specData.isLocation()) {
                    alert.setMessage("Location is required.");
                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface alertDialog, int i) {
                            alertDialog.dismiss();
                            Intent locActivity = new Intent(SpecPartDescriptionActivity.this, SpecCarLocationActivity.class);
                            Bundle locBundle = new Bundle();
                            locBundle.putSerializable("spec_location", specData.getSpecLocation());
                            locActivity.putExtra("params", locBundle);
                            startActivityForResult(locActivity, 9);
                        }
                    });
                    alert.show();
                    return;
                }

                // The toggle is read again here. When PayPal is allowed, the trimmed address must
                // be non-empty and pass HMNUtil.isValidEmail before it is stored.
                mAllowPaypal = allowPaypalToggle.isChecked();
                specData.setAllowPayPal(mAllowPaypal);
                if (mAllowPaypal) {
                    String email = paypalEmail.getText().toString().trim();
                    if (email == null || email.length() == 0) {
                        alert.setMessage("Valid email address is required.");
                        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface alertDialog, int i) {
                                alertDialog.dismiss();
                                paypalEmail.setFocusable(true);
                                paypalEmail.requestFocus();
                                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                            }
                        });
                        alert.show();
                        return;
                    }
                    if (!HMNUtil.isValidEmail(email)) {
                        alert.setMessage("Valid email address is required.");
                        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface alertDialog, int i) {
                                alertDialog.dismiss();
                                paypalEmail.setFocusable(true);
                                paypalEmail.requestFocus();
                                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                            }
                        });
                        alert.show();
                        return;
                    }
                    specData.setPayPalEmail(email);
                }
                // Shipping is required. The dialog opens the shipping screen without an index, as
                // the row does when nothing is chosen.
                if (shippingIndex == -1) {
                    alert.setMessage("Shipping is required.");
                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface alertDialog, int i) {
                            alertDialog.dismiss();
                            Intent shipActivity = new Intent(SpecPartDescriptionActivity.this, SpecPartShippingActivity.class);
                            Bundle shipBundle = new Bundle();
                            shipBundle.putSerializable("spec_shipping", specData.getShippingCost());
                            shipActivity.putExtra("params", shipBundle);
                            startActivityForResult(shipActivity, 15);
                        }
                    });
                    alert.show();
                    return;
                }
                else {
                    specData.setShipping(shippingIndex);
                }

                // Handling time defaults to "3" when empty, and the part number is stored as
                // typed, even when empty.
                mHandleTime = handleTime.getText().toString().trim();
                if (mHandleTime.length() == 0) {
                    mHandleTime = "3";
                }
                specData.setHandleTime(mHandleTime);
                mPartNumber = partNumber.getText().toString().trim();
                specData.setPartNumber(mPartNumber);

                // The description is the last required field.
                mMessage = message.getText().toString().trim();
                if (mMessage == null || mMessage.length() == 0) {
                    alert.setMessage("Description is required.");
                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface alertDialog, int i) {
                            alertDialog.dismiss();
                            message.requestFocus();
                            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        }
                    });
                    alert.show();
                    return;
                }
                // On success the spec is persisted with saveSpec directly, without the isTouched
                // or edit-mode check that saveData applies.
                specData.setDescription(mMessage);
                saveSpec();

                // The launching intent is reused as the result, carrying the spec plus "step2" =
                // "1", which only Next sets.
                Intent intent = getIntent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("spec", specData);
                bundle.putString("step2", "1");
                intent.putExtra("params", bundle);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        // The analytics state and action are both sent under the same name, with the channel and
        // the app version from MainActivity.VERSION_NAME. This is reached only when categories
        // loaded, because the no-network branch returns earlier.
        HashMap<String, Object> contextData = new HashMap<String, Object>();
        contextData.put("Channel", "Classifieds");
        contextData.put("MobileDesktop", "Androidv" + MainActivity.VERSION_NAME);
        String trackName = "HEM:"+"Classifieds"+":"+"PlacePart"+":"+"AddDescription";
        Analytics.trackState(trackName, contextData);
        Analytics.trackAction(trackName, contextData);
    }

    /**
     * Handles results only when resultCode is RESULT_OK; other results leave the form as it was.
     * Each request code maps to the child screen started with it, and each branch updates specData
     * before its label.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (resultCode) {
            case RESULT_OK:
                extra = intent.getBundleExtra("params");
                switch (requestCode) {
                    case 8:
                        // A returned price is kept only when it reports isPrice(), so an empty
                        // price from the child leaves the old one in place.
                        SpecPrice priceData = (SpecPrice)extra.getSerializable("spec_price");
                        if (priceData.isPrice()) {
                            specData.setSpecPrice(priceData);
                            price.setText(priceData.getPriceLabel());
                        }
                        break;
                    case 9:
                        SpecLocation locationData = (SpecLocation)extra.getSerializable("spec_location");
                        // Same rule for location: only a returned value that reports isLocation()
                        // replaces the stored one.
                        if (locationData.isLocation()) {
                            specData.setSpecLocation(locationData);
                            location.setText(specData.getLocationLabel());
                        }
                        break;
                    case 18:
                        // The MMY list is replaced as returned, with no check, and the label is
                        // rebuilt from it.
                        ArrayList mmys = (ArrayList)extra.getSerializable("spec_mmy_list");
                        specData.setMMYList(mmys);
                        mmy.setText(specData.getMMYLabel());
                        break;
                    case 15:
                        ArrayList ships = (ArrayList)extra.getSerializable("spec_shipping");
                        // Bundle.getInt returns 0 for a missing key, so the index reads as 0
                        // unless the child puts one. A returned -1 marks shipping as unset again
                        // and leaves specData's shipping as it was.
                        shippingIndex = extra.getInt("spec_shipping_index");
                        if (shippingIndex != -1) {
                            specData.setShipping(shippingIndex);
                            specData.setShippingCost(ships);
                            shipping.setText(specData.getShippingText());
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Back behaves like the menu's Done. It hides the keyboard for each text field, copies the
     * form into specData without validation, and returns RESULT_OK with the spec.
     */
    @Override
    public void onBackPressed() {
        final Intent intent;
        InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(title.getWindowToken(), 0);
        inputManager.hideSoftInputFromWindow(numberAvailable.getWindowToken(), 0);
        inputManager.hideSoftInputFromWindow(message.getWindowToken(), 0);
        inputManager.hideSoftInputFromWindow(handleTime.getWindowToken(), 0);
        inputManager.hideSoftInputFromWindow(partNumber.getWindowToken(), 0);
        inputManager.hideSoftInputFromWindow(paypalEmail.getWindowToken(), 0);

        saveData();

        intent = getIntent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("spec", specData);
        intent.putExtra("params", bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu holding the Done and Cancel items handled below.
        getMenuInflater().inflate(R.menu.menu_done_cancel, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Hides the keyboard first. Done then saves through saveData and returns the spec with
     * RESULT_OK; Cancel returns RESULT_CANCELED with the launching intent and does not put a new
     * "params" bundle on it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(title.getWindowToken(), 0);
        inputManager.hideSoftInputFromWindow(numberAvailable.getWindowToken(), 0);
        inputManager.hideSoftInputFromWindow(message.getWindowToken(), 0);
        inputManager.hideSoftInputFromWindow(handleTime.getWindowToken(), 0);
        inputManager.hideSoftInputFromWindow(partNumber.getWindowToken(), 0);
        inputManager.hideSoftInputFromWindow(paypalEmail.getWindowToken(), 0);

        switch (item.getItemId()) {
            case R.id.menu_item_done:
                saveData();

                intent = getIntent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("spec", specData);
                intent.putExtra("params", bundle);
                setResult(RESULT_OK, intent);
                finish();
                return true;
            case R.id.menu_item_cancel:
                intent = getIntent();
                setResult(RESULT_CANCELED, intent);
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Copies every field into specData with no validation, so a half-filled form is kept. Category
     * and subcategory are cleared to empty strings when their index is 0. Condition and shipping
     * are written only when chosen, so a previous value stays, and the email is written only when
     * PayPal is allowed.
     */
    private void saveData() {
        mTitle = title.getText().toString().trim();
        specData.setPartTitle(mTitle);
        mNumberAvailable = numberAvailable.getText().toString().trim();
        if (mNumberAvailable.length() == 0) {
            mNumberAvailable = "1";
        }
        specData.setNumberAvailable(mNumberAvailable);
        if (categoryIndex != 0) {
            specData.setCategoryName(categoryNameList.get(categoryIndex));
            specData.setCategoryID(categoryIdList.get(categoryIndex));
        }
        else {
            specData.setCategoryName("");
            specData.setCategoryID("");
        }
        if (subcategoryIndex != 0) {
            specData.setSubCategoryName(subcategoryNameList.get(subcategoryIndex));
            specData.setSubCategoryID(subcategoryIdList.get(subcategoryIndex));
        }
        else {
            specData.setSubCategoryName("");
            specData.setSubCategoryID("");
        }
        if (conditionIndex != 0) {
            specData.setCondition(conditionIndex);
        }

        mAllowPaypal = allowPaypalToggle.isChecked();
        specData.setAllowPayPal(mAllowPaypal);
        if (mAllowPaypal) {
            String email = paypalEmail.getText().toString().trim();
            specData.setPayPalEmail(email);
        }

        if (shippingIndex != -1) {
            specData.setShipping(shippingIndex);
        }

        mHandleTime = handleTime.getText().toString().trim();
        if (mHandleTime.length() == 0) {
            mHandleTime = "3";
        }
        specData.setHandleTime(mHandleTime);
        mPartNumber = partNumber.getText().toString().trim();
        specData.setPartNumber(mPartNumber);
        mMessage = message.getText().toString().trim();
        specData.setDescription(mMessage);

        // The spec is written to storage only when specData reports isTouched.
        if (specData.isTouched()) {
            // 包含编辑标识 is_edit = 1时，直接返回不保存
            if (!isEdit) {
                saveSpec();
            }
        }
    }

    /**
     * Persists specData into the serialized list kept in the "hmn" preferences. With no working
     * index (-1), the list is read, or started empty, and the spec is appended, its position
     * becoming the working index; otherwise the entry at that index is replaced. For example, with
     * two saved specs and index -1, the spec goes to position 2 and 2 is stored, so the next save
     * replaces it instead of appending again.
     */
    private void saveSpec() {
        // setTitle is called before serializing so the stored copy carries it.
        specData.setTitle();

        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("hmn", Activity.MODE_PRIVATE);
        ArrayList<PartSpec> itemList;
        int index = sharedPreferences.getInt("working_car_spec_index", -1);
        if (index == -1) {
            String listString = sharedPreferences.getString("car_spec_list", "");
            // An empty stored string means no list has been saved yet.
            if (listString.length() == 0) {
                itemList = new ArrayList<PartSpec>();
            }
            else {
                // ObjectSerializer turns the stored string back into the list written by the
                // previous save.
                itemList = (ArrayList<PartSpec>) ObjectSerializer.deserialize(listString);
            }

            itemList.add(specData);
            index = itemList.size()-1;
            specData.setWorkingIndex(index);
        }
        else {
            String listString = sharedPreferences.getString("car_spec_list", "");
            itemList = (ArrayList<PartSpec>) ObjectSerializer.deserialize(listString);
            itemList.set(index, specData);
        }

        // Count, list and working index are written together. commit writes synchronously, so the
        // data is stored before the result is sent and the activity finishes.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("car_spec_count", itemList.size());
        editor.putString("car_spec_list", ObjectSerializer.serialize(itemList));
        editor.putInt("working_car_spec_index", index);
        editor.commit();
    }

    /**
     * Fetches subcategories for the category at categoryIndex, so callers set that index first. On
     * a two-element result the lists are refilled in place, the placeholder goes in at 0, and the
     * stored subcategory id is searched from 1 up. If execute throws or returns another size, the
     * lists keep their contents.
     */
    public void retrieveSubcategory() {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        // The request carries the selected category's id as "category_id"; at index 0 that is the
        // placeholder id "0".
        params.add(new BasicNameValuePair("category_id", categoryIdList.get(categoryIndex)));
        HMNPartCategory hmnPartCategory = new HMNPartCategory("search/subcategorylist", params);
        try {
            ArrayList result = hmnPartCategory.execute();
            if (result.size() == 2) {
                // The lists are cleared and refilled rather than replaced, so the fields keep
                // pointing at the same objects the adapters wrap.
                subcategoryIdList.clear();
                subcategoryNameList.clear();
                subcategoryIdList.addAll((ArrayList) result.get(0));
                subcategoryNameList.addAll((ArrayList) result.get(1));

                // Same placeholder as the category lists, so subcategory positions line up with
                // the spinner.
                subcategoryIdList.add(0, "0");
                subcategoryNameList.add(0, "");

                // The search runs only when a stored subcategory name exists. A match sets
                // subcategoryIndex, which the first-time setup selects and the category listener
                // resets to 0.
                if (mSubcategoryName.length() > 0) {
                    for (int i = 1; i < subcategoryIdList.size(); i++) {
                        if (mSubcategoryId.equals(subcategoryIdList.get(i))) {
                            subcategoryIndex = i;
                            break;
                        }
                    }
                }
            }
        }
        catch (Exception e) {
        }
    }
}
