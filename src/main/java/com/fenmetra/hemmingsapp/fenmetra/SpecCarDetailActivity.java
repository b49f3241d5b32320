/*
 * Lets the user edit a classified car's details: the body style, mileage, VIN, exterior and
 * interior colours, and a transmission toggle. onCreate reads a serialized ClassifiedSpec from the
 * launching intent, fills the fields from it and records an analytics state. A back press and the
 * Done menu item run the same steps: hide the keyboard, copy the non-empty field values into the
 * spec, and return it with RESULT_OK under the same "params"/"spec" keys it was read from. Cancel
 * finishes with RESULT_CANCELED and does not copy the fields into the spec.
 */
package com.fenmetra.hemmingsapp.fenmetra;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.adobe.mobile.Analytics;

import java.util.HashMap;

/**
 * Car Details
 */
public class SpecCarDetailActivity extends ActionBarActivity {
    /**
     * Spec received in onCreate, updated from the fields on save and sent back in the result
     * bundle.
     */
    private ClassifiedSpec specData;
    private ToggleButton transmissionToggle;
    private EditText mBodyStyle;
    private EditText mMileage;
    private EditText mVin;
    private EditText mExtColor;
    private EditText mIntColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.spec_car_detail);

        // Requires a "params" bundle extra holding a serializable "spec"; if the extra is absent,
        // bundle is null and the next line throws NullPointerException.
        Bundle bundle = getIntent().getBundleExtra("params");
        specData = (ClassifiedSpec) bundle.getSerializable("spec");
        specData.setCarDetailPage(true);

        transmissionToggle = (ToggleButton) findViewById(R.id.transmission_toggle);
        transmissionToggle.setChecked(specData.getTransmission());

        mBodyStyle = (EditText) findViewById(R.id.bodystyle_data);
        if (specData.getBodyStyle() != null) {
            // Removes every occurrence of the substring "null", so a stored "null" shows as an
            // empty field and "nullSedan" shows as "Sedan"; only body style and VIN get this
            // cleanup.
            String value = specData.getBodyStyle().replace("null", "");
            mBodyStyle.setText(value);
            // Body style is already filled, so the keyboard is kept hidden; the else branch
            // focuses the empty field and forces the keyboard open instead.
            mBodyStyle.clearFocus();
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.mBodyStyle.getWindowToken(), 0);
        } else {
            //no body style entered yet, show keyboard
            this.mBodyStyle.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // A keyboard opened with SHOW_FORCED can stay visible after leaving, which is why both
            // exit paths hide it first.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }

        mMileage = (EditText) findViewById(R.id.mileage_data);
        if (specData.getMileage() != null) {
            // Mileage and the two colours are shown as stored, without the "null" cleanup used for
            // body style and VIN.
            mMileage.setText(specData.getMileage());
        }

        mVin = (EditText) findViewById(R.id.vin_data);
        if (specData.getVin() != null) {
            String value = specData.getVin().replace("null", "");
            mVin.setText(value);
        }

        mExtColor = (EditText) findViewById(R.id.extcolor_data);
        if (specData.getExtColor() != null) {
            mExtColor.setText(specData.getExtColor());
        }

        mIntColor = (EditText) findViewById(R.id.intcolor_data);
        if (specData.getIntColor() != null) {
            mIntColor.setText(specData.getIntColor());
        }
        //Omniture
        HashMap<String, Object> params = new HashMap<String, Object>();
        // These values go with the analytics state tracked on the next lines; the platform value
        // is "Androidv" plus MainActivity.VERSION_NAME.
        params.put("Channel", "Classifieds");
        params.put("MobileDesktop", "Androidv" + MainActivity.VERSION_NAME);
        Analytics.trackState("HEM:Classifieds:PlaceClassified:AddCarDetail", params);
    }

    @Override
    public void onBackPressed(){
        //close keyboard first
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard for each field's window token before finishing.
        imm.hideSoftInputFromWindow(this.mBodyStyle.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(this.mMileage.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(this.mVin.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(this.mExtColor.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(this.mIntColor.getWindowToken(), 0);

        //send data back
        if (transmissionToggle.isChecked())
            specData.setTransmission(true);
        else
            specData.setTransmission(false);

        // Only a non-empty trimmed value overwrites the spec: "  Coupe " becomes "Coupe", but a
        // field cleared to "" or "   " leaves the previous body style in place, so values can't be
        // blanked here. The checks for the other four fields follow the same rule.
        if (mBodyStyle.getText() != null) {
            String value = mBodyStyle.getText().toString().trim();
            if (value.length() > 0)
                specData.setBodyStyle(value);
        }

        if (mMileage.getText() != null) {
            String value = mMileage.getText().toString().trim();
            if (value.length() > 0)
                specData.setMileage(value);
        }

        if (mVin.getText() != null) {
            String value = mVin.getText().toString().trim();
            if (value.length() > 0)
                specData.setVin(value);
        }

        if (mExtColor.getText() != null) {
            String value = mExtColor.getText().toString().trim();
            if (value.length() > 0)
                specData.setExtColor(value);
        }

        if (mIntColor.getText() != null) {
            String value = mIntColor.getText().toString().trim();
            if (value.length() > 0)
                specData.setIntColor(value);
        }

        // Reuses the launching intent as the result and replaces its "params" extra with a fresh
        // bundle holding the edited spec, under the keys onCreate reads.
        Intent resultIntent = getIntent();
        Bundle b = new Bundle();
        b.putSerializable("spec", specData);
        resultIntent.putExtra("params", b);
        // A back press returns RESULT_OK, so it saves edits just like Done rather than discarding
        // them.
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Inflates the Done and Cancel items handled in onOptionsItemSelected.
        inflater.inflate(R.menu.menu_done_cancel, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //close keyboard first
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Runs for every menu item, including ones passed on to super, so the keyboard is hidden
        // before any navigation.
        imm.hideSoftInputFromWindow(this.mBodyStyle.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(this.mMileage.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(this.mVin.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(this.mExtColor.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(this.mIntColor.getWindowToken(), 0);

        int id = item.getItemId();
        switch (id) {
            // Done repeats onBackPressed's save steps line for line; a change to one copy must be
            // made in the other, or back and Done will return different data.
            case R.id.menu_item_done:
                //send data back
                if (transmissionToggle.isChecked())
                    specData.setTransmission(true);
                else
                    specData.setTransmission(false);

                if (mBodyStyle.getText() != null) {
                    String value = mBodyStyle.getText().toString().trim();
                    if (value.length() > 0)
                        specData.setBodyStyle(value);
                }

                if (mMileage.getText() != null) {
                    String value = mMileage.getText().toString().trim();
                    if (value.length() > 0)
                        specData.setMileage(value);
                }

                if (mVin.getText() != null) {
                    String value = mVin.getText().toString().trim();
                    if (value.length() > 0)
                        specData.setVin(value);
                }

                if (mExtColor.getText() != null) {
                    String value = mExtColor.getText().toString().trim();
                    if (value.length() > 0)
                        specData.setExtColor(value);
                }

                if (mIntColor.getText() != null) {
                    String value = mIntColor.getText().toString().trim();
                    if (value.length() > 0)
                        specData.setIntColor(value);
                }

                Intent resultIntent = getIntent();
                Bundle b = new Bundle();
                b.putSerializable("spec", specData);
                resultIntent.putExtra("params", b);
                setResult(RESULT_OK, resultIntent);
                finish();
                return true;
            case R.id.menu_item_cancel:
                // Returns the launching intent as it arrived; edits made in the fields are not
                // written into specData on this path.
                setResult(RESULT_CANCELED, getIntent());
                finish();
                return true;
            default:
                // Any other item, such as the action bar's home button, is left to the default
                // handling.
                return super.onOptionsItemSelected(item);
        }
    }
}
