/*
 * A form for a single shipping-cost row: a cost field plus ship-to and service spinners, prefilled
 * from a "spec_shipping_cost" map when a row is being edited. The cost field shows the raw digits
 * in mCost while focused and the "$"-grouped mFormattedCost otherwise, and formatCost derives the
 * second from the first. Done and back both run saveData, which rebuilds the map from the current
 * fields and returns it with RESULT_OK. If a cost is entered without a real service, saveData
 * shows a dialog and the screen stays open. Cancel returns RESULT_CANCELED and no map.
 */
package com.fenmetra.hemmingsapp.fenmetra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.HashMap;

public class SpecPartShippingCostActivity extends ActionBarActivity {

    private Context context;
    /**
     * The row map that comes in and goes out; saveData clears it and fills it again from the
     * fields.
     */
    private HashMap shippingCostData;
    private EditText cost;
    private Spinner shiptoSpinner;
    private Spinner serviceSpinner;

    private String mModelYearData;
    private float initialX;
    private float initialY;

    /**
     * Positions in the constant name arrays; service position 0 is the placeholder that the
     * drop-down hides.
     */
    int shiptoIndex = 0;
    int serviceIndex = 0;

    private Boolean isFirstMake = true;
    private Boolean isFirstModel = true;

    /**
     * mCost holds the digits as typed, with "$" and commas stripped; mFormattedCost is the display
     * form made by formatCost.
     */
    private String mCost = "";
    private String mFormattedCost = "";

    private String mShipToLabel = "";
    private String mServiceLabel = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.spec_part_shipping_cost);

        context = this.getApplicationContext();

        Bundle params = getIntent().getBundleExtra("params");

        // With no row passed in, an empty map makes this a new row.
        shippingCostData = (HashMap) params.getSerializable("spec_shipping_cost");

        if (shippingCostData == null) {
            shippingCostData = new HashMap();
        }

        // The raw cost is read only when "formatted_cost" is present, since saveData always writes
        // the two keys together.
        if (shippingCostData.containsKey("formatted_cost")) {
            mCost = (String) shippingCostData.get("cost");
            mFormattedCost = (String) shippingCostData.get("formatted_cost");
        }
        if (shippingCostData.containsKey("shipto_index")) {
            // saveData stores both indexes as Integer objects, so these casts hold for maps it
            // produced.
            shiptoIndex = (Integer) shippingCostData.get("shipto_index");
        }
        if (shippingCostData.containsKey("service_index")) {
            serviceIndex = (Integer) shippingCostData.get("service_index");
        }
        cost = (EditText) findViewById(R.id.cost_data);

        // An existing cost is shown formatted with the keyboard kept down; a new row puts the
        // cursor in the field instead.
        if (mCost.length() > 0) {
            cost.setText(mFormattedCost);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } else {
            cost.requestFocus();
        }

        // Gaining focus swaps in the raw digits for editing, and losing focus shows the formatted
        // form again.
        cost.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    cost.setText(mFormattedCost);
                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(cost.getWindowToken(), 0);
                } else {
                    cost.setText(mCost);
                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }
            }
        });
        cost.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Done action stores the typed text, formats it and shows the
                // result. Returning false still lets the editor's default Done handling run.
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    mCost = v.getText().toString();
                    formatCost();

                    cost.setText(mFormattedCost);
                    cost.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(cost.getWindowToken(), 0);
                }
                return false;
            }
        });

        shiptoSpinner = (Spinner) findViewById(R.id.shipto_spinner);
        ArrayAdapter<String> shiptoAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, HMNConstants.SHIPPING_COUNTRY_NAMES);

        final int currentAPIVersion = android.os.Build.VERSION.SDK_INT;
        // Above API 21 the platform drop-down item layout is used; at 21 and below, the
        // single-choice list item is used.
        if(currentAPIVersion > Build.VERSION_CODES.LOLLIPOP)
        {
            shiptoAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }
        else
        {
            shiptoAdapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);

        }
        shiptoSpinner.setAdapter(shiptoAdapter);
        // Position 0 is already the default selection, so only a stored non-zero index needs
        // setting.
        if (shiptoIndex != 0) {
            shiptoSpinner.setSelection(shiptoIndex);
        }
        shiptoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.dark_gray));
                ((TextView) parent.getChildAt(0)).setTextSize(16);

                // The selected position is recorded for saveData to read.
                shiptoIndex = parent.getSelectedItemPosition();

                // The spinner gives up focus after a pick; the service-required dialog turns focus
                // back on for the service spinner.
                shiptoSpinner.setFocusable(false);
                shiptoSpinner.clearFocus();

            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        serviceSpinner = (Spinner) findViewById(R.id.service_spinner);
        ArrayAdapter<String> serviceAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, HMNConstants.SHIPPING_SERVICE_NAMES) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view;
                // Hide the placeholder entry at position 0 from the drop-down list
                if (position == 0) {

                    // A zero-height, gone view takes the place of the placeholder row, so it
                    // cannot be picked from the list while the closed spinner still shows it.
                    TextView tv = new TextView(getContext());

                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    view = tv;
                }
                else {
                    // A null convertView makes the base class inflate a fresh row, so the empty
                    // placeholder view is never reused for a real entry.
                    view = super.getDropDownView(position, null, parent);
                }

                return view;
            }
        };

        if(currentAPIVersion > Build.VERSION_CODES.LOLLIPOP) {
            serviceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }
        else
        {
            serviceAdapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
        }
        serviceSpinner.setAdapter(serviceAdapter);
        if (serviceIndex != 0) {
            serviceSpinner.setSelection(serviceIndex);
        }
        serviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.dark_gray));
                ((TextView) parent.getChildAt(0)).setTextSize(16);
                serviceIndex = parent.getSelectedItemPosition();

                serviceSpinner.setFocusable(false);
                serviceSpinner.clearFocus();

            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

    @Override
    public void onBackPressed() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(cost.getWindowToken(), 0);

        // When saveData refuses the input, no result is set and the screen stays open behind its
        // dialog.
        if (!saveData()) return;

        Intent i = getIntent();
        Bundle b = new Bundle();
        b.putSerializable("spec_shipping_cost", shippingCostData);
        i.putExtra("params", b);
        setResult(RESULT_OK, i);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_done_cancel, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(cost.getWindowToken(), 0);

        switch (item.getItemId()) {
            case R.id.menu_item_done:

                if (!saveData()) return true;

                Intent i = getIntent();
                Bundle b = new Bundle();
                b.putSerializable("spec_shipping_cost", shippingCostData);
                i.putExtra("params", b);
                setResult(RESULT_OK, i);
                finish();

                return true;
            case R.id.menu_item_cancel:

                // Cancel sends no map; the list screen still shows its cost section for an add
                // request and ignores a cancelled edit.
                setResult(RESULT_CANCELED, getIntent());
                finish();

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private boolean saveData() {
        // Clearing first drops every key from the earlier version. A form with no cost text and
        // service 0 skips the block and returns true with an empty map, which the list screen does
        // not add.
        shippingCostData.clear();

        // The form counts as filled when it has cost text or a chosen service. Example: cost "500"
        // with service 0 opens the dialog; an empty cost with service 2 is saved without any cost
        // keys.
        if ((cost.getText() != null && cost.getText().length() > 0) || serviceIndex != 0) {

            // Index 0 of the service list is the placeholder hidden from the drop-down, so a cost
            // without a real service is refused: the screen stays open. The map was already cleared
            // above, and the dialog moves focus to the service spinner.
            if (serviceIndex == 0) {
                new AlertDialog.Builder(SpecPartShippingCostActivity.this)
                        .setMessage("Service is required.")
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                        cost.setFocusable(false);
                                        cost.clearFocus();

                                        serviceSpinner.setFocusable(true);
                                        serviceSpinner.setFocusableInTouchMode(true);
                                        serviceSpinner.requestFocus();
                                    }
                                })
                        .show();

                return false;
            }

            if (cost.getText().length() > 0) {
                mCost = cost.getText().toString().trim();
                // Strips the display characters, so "$1,500" is stored as "1500".
                mCost = mCost.replaceAll("[$,]", "");
                shippingCostData.put("cost", mCost);
                formatCost();
                shippingCostData.put("formatted_cost", mFormattedCost);
            }

            // The ship-to index selects entries at the same position in the country name, code and
            // zone arrays.
            shippingCostData.put("shipto_index", new Integer(shiptoIndex));
            shippingCostData.put("shipto_name", HMNConstants.SHIPPING_COUNTRY_NAMES[shiptoIndex]);
            shippingCostData.put("shipto_code", HMNConstants.SHIPPING_COUNTRY_CODES[shiptoIndex]);
            shippingCostData.put("shipto_zone", HMNConstants.SHIPPING_COUNTRY_ZONE[shiptoIndex]);
            shippingCostData.put("service_index", new Integer(serviceIndex));

            if (serviceIndex > 0) {
                shippingCostData.put("service_name", HMNConstants.SHIPPING_SERVICE_NAMES[serviceIndex]);
                shippingCostData.put("service_code", HMNConstants.SHIPPING_SERVICE_CODES[serviceIndex]);
            }
        }
        return true;
    }

    /**
     * Strips "$" and commas from mCost, then reads the rest as a whole number of type long, so
     * mCost must hold only digits by then. An empty value gives an empty display string.
     */
    private void formatCost() {
        mCost = mCost.replaceAll("[$,]", "");
        // An empty field has nothing to format
        if (mCost.length() == 0) {
            mFormattedCost = "";
            return;
        }
        long priceInt = Long.parseLong(mCost);
        // Groups digits in threes: "$12,500" becomes 12500 and then "$12,500", and "1234567"
        // becomes "$1,234,567".
        DecimalFormat formatter = new DecimalFormat("#,###,###");
        mFormattedCost = "$" + formatter.format(priceInt);
    }
}
