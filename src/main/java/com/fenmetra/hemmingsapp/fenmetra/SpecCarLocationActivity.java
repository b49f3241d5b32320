/*
 * Lets the user edit where a classified listing is located: country, state or province, city,
 * postal code and a use-current-location switch. The edited location is then handed back to the
 * calling screen. onCreate takes a SpecLocation from the "params" bundle and fills the working
 * fields from it, or, when it has no country, from the stored user profile and device-location
 * preferences; it then builds the spinners and text fields from those fields. Spinner listeners
 * keep the country and state indexes current while the user edits. saveData copies the fields back
 * into the SpecLocation, Done or Back return it under the same keys it arrived with, and Cancel
 * returns without calling saveData.
 */
package com.fenmetra.hemmingsapp.fenmetra;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.adobe.mobile.Analytics;

import java.util.HashMap;

public class SpecCarLocationActivity extends ActionBarActivity {
    private Context context;
    /**
     * Location being edited; it arrives in the launching intent, may be filled from stored
     * preferences during onCreate, is written by saveData and is sent back as the result.
     */
    private SpecLocation specData;

    private Spinner countrySpinner;
    private Spinner stateSpinner;
    private EditText mCityField;
    private EditText mZipField;
    private ToggleButton locationToggle;
    private SharedPreferences pref;

    /**
     * Positions in the country list and in the current state table; both start at 0 and are moved
     * only by lookups that find a match or by spinner callbacks, so an unmatched code or name
     * leaves the earlier value in place.
     */
    int mCountryIndex = 0;
    int mStateIndex = 0;
    /**
     * Working copies of the location; saveData turns the country pair, the state index and the
     * text fields into what is stored.
     */
    private String mZip;
    private String mCity;
    private String mStateCode;
    private String mStateName;
    private String mCountryCode;
    private String mCountryName;

    /**
     * Set to false by the first callback of each spinner, so the callback the spinner fires for
     * the selection made in code is not taken as a user change.
     */
    private Boolean isFirstCountry = true;
    private Boolean isFirstState = true;
    /**
     * isLocation becomes true once a country is known from the passed data or the stored profile;
     * isCurrentLocation mirrors the data's use-current-location flag and decides whether the
     * toggle can be used.
     */
    private Boolean isLocation = false;
    private Boolean isCurrentLocation;
    /**
     * Parallel arrays of state or province codes and names for the current country, so one index
     * picks a matching code and name; they stay null until a country with states is found.
     */
    private String[] stateCodes;
    private String[] stateNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.spec_car_location);

        Intent intent = getIntent();
        Bundle params = intent.getBundleExtra("params");
        // The caller must put the SpecLocation under "spec_location" inside a "params" bundle
        // extra; the result is sent back in the same shape.
        specData = (SpecLocation) params.getSerializable("spec_location");

        // Empty strings rather than null, so the length checks and equals calls below and in
        // saveData work before anything is loaded.
        mStateCode = "";
        mCountryCode = "";
        mZip = "";
        mStateName = "";
        mCity = "";
        mCountryName = "";

        // Restore preferences
        pref = getApplicationContext().getSharedPreferences("hmn", Context.MODE_PRIVATE);

        // A country already in the passed data wins. Its index is found by code, and its state
        // index by code in the Canadian table for "CAN" and in the US table otherwise. Example:
        // code "CAN" with a state code at position 5 of CANADA_STATE_CODES sets mStateIndex to 5.
        if (specData.getCountryName() != null && specData.getCountryName().length() > 0) {
            isLocation = true;
            mCountryName = specData.getCountryName();
            mCountryCode = specData.getCountryCode();
            for (int i = 0; i < HMNConstants.COUNTRY_CODES.length; i++) {
                if (mCountryCode.equals(HMNConstants.COUNTRY_CODES[i])) {
                    mCountryIndex = i;
                    break;
                }
            }
            if (specData.getStateName() != null && specData.getStateName().length() > 0) {
                mStateName = specData.getStateName();
                mStateCode = specData.getStateCode();
                if ("CAN".equals(mCountryCode)) {
                    stateCodes = HMNConstants.CANADA_STATE_CODES;
                    stateNames = HMNConstants.CANADA_STATE_NAMES;
                } else {
                    stateCodes = HMNConstants.US_STATE_CODES;
                    stateNames = HMNConstants.US_STATE_NAMES;
                }
                for (int i = 0; i < stateCodes.length; i++) {
                    if (mStateCode.equals(stateCodes[i])) {
                        mStateIndex = i;
                        break;
                    }
                }
            }
            // City and postal code are copied as they are; the null checks before setText below
            // cover a missing value.
            mCity = specData.getCity();
            mZip = specData.getZip();
        } else {
            // With no country passed in, the stored profile or the device-location preferences
            // supply the values, and isLocation is updated there.
            getLocationFromStore();
        }

        // The flag is read after getLocationFromStore, so a value restored there is used. The
        // toggle is enabled only when the flag is true; otherwise it is unchecked and disabled,
        // and saveData then stores false.
        isCurrentLocation = specData.getUseCurrentLocation();
        locationToggle = (ToggleButton) findViewById(R.id.location_toggle);
        if (isCurrentLocation) {
            locationToggle.setEnabled(true);
            // Only when neither the passed data nor the store gave a country do the
            // device-location preferences fill the fields. Country and state are matched by name
            // ignoring case, and the state name is replaced by the table's spelling. If no country
            // name matches, mCountryCode keeps its earlier value, and a country other than "US" or
            // "CAN" gets no state.
            if (!isLocation) {
                mCountryName = pref.getString("user_location_country", "");
                if (mCountryName.length() > 0) {
                    for (int i = 0; i < HMNConstants.COUNTRY_NAMES.length; i++) {
                        if (mCountryName.toLowerCase().equals(HMNConstants.COUNTRY_NAMES[i].toLowerCase())) {
                            mCountryIndex = i;
                            mCountryCode = HMNConstants.COUNTRY_CODES[i];
                            break;
                        }
                    }
                    if ("CAN".equals(mCountryCode) || "US".equals(mCountryCode)) {
                        mStateName = pref.getString("user_location_state", "");
                        if ("CAN".equals(mCountryCode)) {
                            stateCodes = HMNConstants.CANADA_STATE_CODES;
                            stateNames = HMNConstants.CANADA_STATE_NAMES;
                        } else {
                            stateCodes = HMNConstants.US_STATE_CODES;
                            stateNames = HMNConstants.US_STATE_NAMES;
                        }
                        for (int i = 0; i < stateNames.length; i++) {
                            if (mStateName.toLowerCase().equals(stateNames[i].toLowerCase())) {
                                mStateIndex = i;
                                mStateName = stateNames[i];
                                mStateCode = stateCodes[i];
                                break;
                            }
                        }
                    }
                    mCity = pref.getString("user_location_city", "");
                    mZip = pref.getString("user_location_zip", "");
                }
            }
        } else {
            locationToggle.setChecked(false);
            locationToggle.setEnabled(false);
        }

        locationToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                locationToggle.isChecked();
            }
        });

        // The spinner shows COUNTRY_NAMES, whose positions line up with COUNTRY_CODES, so one
        // spinner position indexes both arrays. Versions newer than Lollipop use the standard
        // drop-down row, older ones a single-choice row.
        countrySpinner = (Spinner) findViewById(R.id.country_spinner);
        ArrayAdapter countryAdapter =
                new ArrayAdapter(this, android.R.layout.simple_spinner_item, HMNConstants.COUNTRY_NAMES);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        } else {
            countryAdapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
        }
        countrySpinner.setAdapter(countryAdapter);
        // Opens the spinner on the index found while loading.
        if (mCountryIndex != -1) {
            countrySpinner.setSelection(mCountryIndex);
        }
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Child 0 is the view showing the selected item in the closed spinner; it is
                // restyled on every selection.
                TextView tv = (TextView) parent.getChildAt(0);
                tv.setTextColor(getResources().getColor(R.color.dark_gray));
                tv.setTextSize(16);

                // The initial callback only records the restored position. After that, any pick
                // of another position counts as a country change.
                if (isFirstCountry) {
                    isFirstCountry = false;
                    mCountryIndex = position;
                    return;
                }

                // A real change clears the state name and code and swaps the state table. US and
                // CAN get their table and a plain adapter without the hidden first row; any other
                // country hides the state section. Example: moving to a position whose code is
                // "CAN" sets stateNames to CANADA_STATE_NAMES. mStateIndex is not reset here, and
                // saveData reads it against the new table.
                int selectedPosition = parent.getSelectedItemPosition();
                if (mCountryIndex != selectedPosition) {
                    mCountryIndex = selectedPosition;
                    mCountryCode = HMNConstants.COUNTRY_CODES[mCountryIndex];
                    mCountryName = HMNConstants.COUNTRY_NAMES[mCountryIndex];
                    mStateName = "";
                    mStateCode = "";
                    LinearLayout stateLayout = (LinearLayout) findViewById(R.id.state_layout);
                    if ("US".equals(mCountryCode)) {
                        stateCodes = HMNConstants.US_STATE_CODES;
                        stateNames = HMNConstants.US_STATE_NAMES;
                        stateLayout.setVisibility(View.VISIBLE);
                        stateSpinner = (Spinner) findViewById(R.id.state_spinner);
                        stateSpinner.setAdapter(new ArrayAdapter(SpecCarLocationActivity.this, android.R.layout.simple_list_item_single_choice, stateNames));
                    } else if ("CAN".equals(mCountryCode)) {
                        stateCodes = HMNConstants.CANADA_STATE_CODES;
                        stateNames = HMNConstants.CANADA_STATE_NAMES;
                        stateLayout.setVisibility(View.VISIBLE);
                        stateSpinner = (Spinner) findViewById(R.id.state_spinner);
                        stateSpinner.setAdapter(new ArrayAdapter(SpecCarLocationActivity.this, android.R.layout.simple_list_item_single_choice, stateNames));
                    } else {
                        stateLayout.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });

        // Fields are prefilled only with non-empty values, and saveData stores whatever text is
        // present when it runs.
        mZipField = (EditText) findViewById(R.id.zip_data);
        if (mZip != null && mZip.length() > 0) {
            mZipField.setText(mZip);
        }
        // The overridden validate puts an error message on the field when the given text is empty.
        mZipField.addTextChangedListener(new HMNValidator(mZipField) {
            @Override
            public void validate(TextView textView, String text) {
                if (TextUtils.isEmpty(text)) {
                    mZipField.setError("Postal Code is required.");
                }
            }
        });

        mCityField = (EditText) findViewById(R.id.city_data);
        if (mCity != null && mCity.length() > 0) {
            mCityField.setText(mCity);
        }
        mCityField.addTextChangedListener(new HMNValidator(mCityField) {
            @Override
            public void validate(TextView textView, String text) {
                if (TextUtils.isEmpty(text)) {
                    mCityField.setError("City is required.");
                }
            }
        });

        stateSpinner = (Spinner) findViewById(R.id.state_spinner);
        // The state section stays visible for country index 0 or Canada and is hidden for
        // everything else. The list and its listener are set up either way, so a later switch to
        // the US or Canada is heard.
        if (mCountryIndex != 0 && !"CAN".equals(mCountryCode.toUpperCase())) {
            LinearLayout stateLayout = (LinearLayout) findViewById(R.id.state_layout);
            stateLayout.setVisibility(View.GONE);
        }
        {
            // If no state table was chosen above, index 0 gets the US table and any other country
            // the Canadian one, which stays hidden unless it is Canada.
            if (stateCodes == null || stateCodes.length == 0) {
                if (mCountryIndex == 0) {
                    stateCodes = HMNConstants.US_STATE_CODES;
                    stateNames = HMNConstants.US_STATE_NAMES;
                } else {
                    stateCodes = HMNConstants.CANADA_STATE_CODES;
                    stateNames = HMNConstants.CANADA_STATE_NAMES;
                }
            }
            // Row 0 of the open list is replaced by an invisible zero-height TextView, so position
            // 0 can show in the closed spinner but cannot be picked from the list.
            ArrayAdapter<String> stateAdapter =
                    new ArrayAdapter<String>(this,
                            android.R.layout.simple_spinner_item, stateNames) {
                        @Override
                        public View getDropDownView(int position, View convertView,
                                                    ViewGroup parent) {

                            View view;
                            if (position == 0) {
                                TextView tv = new TextView(getContext());

                                // Set the height of the dropdown items to 0 to
                                // collapse them
                                tv.setHeight(0);

                                // Make the items invisible
                                tv.setVisibility(View.GONE);
                                view = tv;
                            } else {
                                // Pass convertView as null to prevent reuse of
                                // special case views
                                view = super.getDropDownView(position, null, parent);
                            }

                            return view;
                        }
                    };
            // Position 0 is the default, so only a non-zero stored index is applied here; the
            // first selection callback below applies it again.
            if (mStateIndex != 0) {
                stateSpinner.setSelection(mStateIndex);
            }
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            } else {
                stateAdapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
            }
            stateSpinner.setAdapter(stateAdapter);
            // The first callback, fired for the initial selection, re-applies mStateIndex when it
            // is above 0, otherwise keeps 0, and then returns. Later callbacks store the picked
            // position, which saveData reads.
            stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    TextView tv = (TextView) parent.getChildAt(0);
                    tv.setTextColor(getResources().getColor(R.color.dark_gray));
                    tv.setTextSize(16);

                    if (isFirstState) {
                        isFirstState = false;
                        if (mStateIndex > 0) {
                            stateSpinner.setSelection(mStateIndex);
                        } else {
                            mStateIndex = 0;
                        }
                        return;
                    }

                    mStateIndex = parent.getSelectedItemPosition();

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // do nothing
                }
            });

        }

        // Reports a screen view to Adobe Analytics with the channel and an app version string made
        // of "Androidv" followed by VERSION_NAME.
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("Channel", "Classifieds");
        data.put("MobileDesktop", "Androidv" + MainActivity.VERSION_NAME);
        Analytics.trackState("HEM:Classifieds:PlaceClassified:AddLocation", data);
    }

    public void setCurrentLocation() {

    }

    /**
     * Back saves and returns RESULT_OK just like Done, so leaving with Back keeps the edits; the
     * keyboard is hidden for both fields after saving.
     */
    @Override
    public void onBackPressed() {
        saveData();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mCityField.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(mZipField.getWindowToken(), 0);

        // The launching intent is reused as the result, with "params" replaced by a new bundle
        // that holds the updated SpecLocation under the same key.
        Intent resultIntent = getIntent();
        Bundle b = new Bundle();
        b.putSerializable("spec_location", specData);
        resultIntent.putExtra("params", b);

        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_done_cancel, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The keyboard is hidden before any item is handled, including items passed on to the
        // superclass.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mCityField.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(mZipField.getWindowToken(), 0);

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_item_done:
                saveData();
                Intent resultIntent = getIntent();
                Bundle b = new Bundle();
                b.putSerializable("spec_location", specData);
                resultIntent.putExtra("params", b);

                setResult(RESULT_OK, resultIntent);
                finish();

                return true;
            // Cancel skips saveData and returns the launching intent without putting new data in
            // it, so the edits on screen are dropped.
            case R.id.menu_item_cancel:
                setResult(RESULT_CANCELED, getIntent());
                finish();

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds the result from the working fields rather than reading the spinners; an empty country
     * name becomes "United States" with code "US".
     */
    private void saveData() {

        if (mCountryName.length() == 0) {
            mCountryName = "United States";
            mCountryCode = "US";
        }

        specData.setCountry(mCountryName, mCountryCode);

        // The state comes from mStateIndex in the table of the saved country, not from the
        // stateCodes field, and any other country gets an empty name and code. Example: code "US"
        // with mStateIndex 4 stores US_STATE_NAMES[4] and US_STATE_CODES[4].
        if (!"US".equals(mCountryCode) && !"CAN".equals(mCountryCode)) {
            specData.setState("", "");
        } else {
            if ("CAN".equals(mCountryCode)) {
                specData.setState(HMNConstants.CANADA_STATE_NAMES[mStateIndex], HMNConstants.CANADA_STATE_CODES[mStateIndex]);
            } else {
                specData.setState(HMNConstants.US_STATE_NAMES[mStateIndex], HMNConstants.US_STATE_CODES[mStateIndex]);
            }
        }

        // City and postal code are read from the fields and trimmed, and focus is cleared from
        // each field after it is read.
        mCity = mCityField.getText().toString();
        if (mCity != null) {
            specData.setCity(mCity.trim());
            mCityField.clearFocus();
        } else {
            specData.setCity("");
        }

        mZip = mZipField.getText().toString();
        if (mZip != null) {
            specData.setZip(mZip.trim());
            mZipField.clearFocus();
        } else {
            specData.setZip("");
        }

        // The toggle's checked state becomes the use-current-location flag.
        if (locationToggle.isChecked()) {
            specData.setUseCurrentLocation(true);
        } else {
            specData.setUseCurrentLocation(false);
        }

    }

    /**
     * Fills the fields and specData from two stored sources. The first is the serialized user map
     * under "user_info_obj", used only when it has a country name; the country index is found by
     * name ignoring case, while the code is taken from the map. If specData still reports no
     * location afterwards and "is_current_location" is set, the device-location preferences are
     * used instead, and the flag is set to true.
     */
    private void getLocationFromStore() {
        String uobj = pref.getString("user_info_obj", "");
        if (uobj.length() > 0) {
            // ObjectSerializer turns the stored string back into a map. Each key below is read
            // only if present, and a missing "use_current_location" stores false.
            HashMap<String, Object> uMap = (HashMap<String, Object>) ObjectSerializer.deserialize(uobj);
            if (uMap.containsKey("user_country_name")) {
                mCountryName = (String) uMap.get("user_country_name");
                mCountryCode = (String) uMap.get("user_country_code");

                for (int i = 0; i < HMNConstants.COUNTRY_NAMES.length; i++) {
                    if (mCountryName.toLowerCase().equals(HMNConstants.COUNTRY_NAMES[i].toLowerCase())) {
                        mCountryIndex = i;
                        break;
                    }
                }
                specData.setCountry(mCountryName, mCountryCode);

                if (uMap.containsKey("user_state_name")) {
                    mStateName = (String) uMap.get("user_state_name");
                    mStateCode = (String) uMap.get("user_state_code");
                    specData.setState(mStateName, mStateCode);
                    // The state index is found by the upper-cased code, so a lowercase stored code
                    // still matches.
                    if (mStateCode.length() > 0) {
                        if ("CAN".equals(mCountryCode)) {
                            stateCodes = HMNConstants.CANADA_STATE_CODES;
                            stateNames = HMNConstants.CANADA_STATE_NAMES;
                        } else if ("US".equals(mCountryCode)) {
                            stateCodes = HMNConstants.US_STATE_CODES;
                            stateNames = HMNConstants.US_STATE_NAMES;
                        }
                        // Other countries have no state tables, so no index is looked up for them.
                        for (int i = 0; stateCodes != null && i < stateCodes.length; i++) {
                            if (mStateCode.toUpperCase().equals(stateCodes[i])) {
                                mStateIndex = i;
                                break;
                            }
                        }
                    }
                }
                if (uMap.containsKey("user_city")) {
                    mCity = (String) uMap.get("user_city");
                    specData.setCity(mCity);
                }
                if (uMap.containsKey("user_zip")) {
                    mZip = (String) uMap.get("user_zip");
                    specData.setZip(mZip);
                }
                if (uMap.containsKey("use_current_location")) {
                    specData.setUseCurrentLocation((Boolean) uMap.get("use_current_location"));
                } else {
                    specData.setUseCurrentLocation(false);
                }
                isCurrentLocation = specData.getUseCurrentLocation();
            }
        }
        // In this fallback the state is matched by exact name, unlike the case-insensitive match
        // in onCreate. With no match the name is kept and the code stays empty. Example: a stored
        // name equal to stateNames[2] sets mStateIndex to 2 and takes stateCodes[2] as the code.
        if (!specData.isLocation()) {
            if (pref.getBoolean("is_current_location", false)) {
                mCountryName = pref.getString("user_location_country", "");
                if (mCountryName.length() > 0) {
                    for (int i = 0; i < HMNConstants.COUNTRY_NAMES.length; i++) {
                        if (mCountryName.toLowerCase().equals(HMNConstants.COUNTRY_NAMES[i].toLowerCase())) {
                            mCountryIndex = i;
                            mCountryCode = HMNConstants.COUNTRY_CODES[i];
                            break;
                        }
                    }
                    specData.setCountry(mCountryName, mCountryCode);

                    mStateName = pref.getString("user_location_state", "");
                    mStateCode = "";
                    if (mStateName.length() > 0) {
                        if ("CAN".equals(mCountryCode)) {
                            stateCodes = HMNConstants.CANADA_STATE_CODES;
                            stateNames = HMNConstants.CANADA_STATE_NAMES;
                        } else if ("US".equals(mCountryCode)) {
                            stateCodes = HMNConstants.US_STATE_CODES;
                            stateNames = HMNConstants.US_STATE_NAMES;
                        }
                        if (stateNames != null && stateNames.length > 0) {
                            for (int i = 0; i < stateNames.length; i++) {
                                if (mStateName.equals(stateNames[i])) {
                                    mStateIndex = i;
                                    mStateCode = stateCodes[i];
                                    break;
                                }
                            }
                            specData.setState(mStateName, mStateCode);
                        }
                    }
                    mCity = pref.getString("user_location_city", "");
                    specData.setCity(mCity);
                    mZip = pref.getString("user_location_zip", "");
                    specData.setZip(mZip);
                    specData.setUseCurrentLocation(true);
                }
            }
        }
        // isLocation follows specData, so onCreate skips its own preference fallback when a
        // location was found here.
        isLocation = specData.isLocation();
    }
}
