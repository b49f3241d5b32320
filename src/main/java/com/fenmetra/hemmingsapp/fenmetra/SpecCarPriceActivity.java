/*
 * Edits a listing's asking price and its qualifier (none, OBO, negotiable or firm), held in a
 * SpecPrice passed under "spec_price" inside the "params" bundle. The price field shows the
 * formatted price while idle and the plain number while focused. The keyboard's done action stores
 * the typed text and reformats it. Back and the done menu item copy the field text and the checked
 * radio button into the SpecPrice and return it with RESULT_OK, while cancel returns
 * RESULT_CANCELED with the launching intent untouched. The returned qualifier is taken from the
 * radio buttons' checked state, not from the boolean flags.
 */
package com.fenmetra.hemmingsapp.fenmetra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.adobe.mobile.Analytics;

import java.util.HashMap;

public class SpecCarPriceActivity extends ActionBarActivity {

    private SpecPrice specData;
    private EditText mPriceField;
    /**
     * Holds the stored price read at startup, and only to choose the initial screen state.
     */
    private Long mPrice;
    private RadioButton priceNone;
    private RadioButton priceObo;
    private RadioButton priceNegotiable;
    private RadioButton priceFirm;

    private Boolean isNone = false;
    private Boolean isNegotiable = false;
    private Boolean isObo = false;
    private Boolean isFirm = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.spec_car_price);

        Intent intent = getIntent();
        Bundle data = intent.getBundleExtra("params");
        // Precondition: the launching intent carries a "params" bundle with a SpecPrice under
        // "spec_price"; it is dereferenced just below.
        specData = (SpecPrice) data.getSerializable("spec_price");

        mPriceField = (EditText) findViewById(R.id.price_data);
        priceNone = (RadioButton) findViewById(R.id.price_none);
        priceObo = (RadioButton) findViewById(R.id.price_obo);
        priceNegotiable = (RadioButton) findViewById(R.id.price_nego);
        priceFirm = (RadioButton) findViewById(R.id.price_firm);
        
        mPrice = specData.getPrice();
        // With a stored price the screen opens in display mode: formatted text, the saved
        // qualifier preselected and the keyboard hidden. With no price, "None" is checked and the
        // field takes focus with the keyboard forced open.
        if (mPrice != null) { // is set
            mPriceField.setText(specData.getPriceFormatted());
            setCheckedItem(specData.getPriceText());
            mPriceField.clearFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mPriceField.getWindowToken(), 0);
        } else { // none set
            priceNone.setChecked(true);
            isNone = true;                      
            mPriceField.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }

        mPriceField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        
            public void onFocusChange(View v, boolean hasFocus) {
        
                if (hasFocus) {
                    // On focus the formatted text is swapped for the plain stored number, so the
                    // user edits digits rather than display text. With no stored price the text
                    // stays as it is.
                    if (specData.getPrice() != null) {
                        mPriceField.setText(Long.toString(specData.getPrice()));
                    }
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                } else {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mPriceField.getWindowToken(), 0);
                }    
            }
        });
    
        mPriceField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        
                // Only the Done action is handled. Returning false lets the editor's default
                // handling of the action continue.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    CharSequence price = v.getText();
                    specData.setPrice(price);
                    mPriceField.setText(specData.getPriceFormatted());
                    // Clearing the price also resets the qualifier to "None".
                    if (price.length() == 0) {
                        setCheckedItem("None");
                    }
                    // Clearing focus triggers the focus listener, which hides the keyboard; the
                    // explicit hide below covers the case where focus stays.
                    mPriceField.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mPriceField.getWindowToken(), 0);
                }
                return false;
            }
        });
        
        priceNone.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                isNone = true;
                isNegotiable = isObo = isFirm = false;
        
                // Each radio click unchecks the other three by hand so that only one qualifier
                // appears checked.
                priceObo.setChecked(false);
                priceNegotiable.setChecked(false);
                priceFirm.setChecked(false);
            }
        });
            
        priceObo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                priceNone.setChecked(false);
                isNone = true;
                isNegotiable = isObo = isFirm = false;
        
                priceNone.setChecked(false);
                priceNegotiable.setChecked(false);
                priceFirm.setChecked(false);
            }
        });
            
        priceNegotiable.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                isNone = true;
                isNegotiable = isObo = isFirm = false;
        
                priceNone.setChecked(false);
                priceObo.setChecked(false);
                priceFirm.setChecked(false);
            }
        });
    
        priceFirm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                isNone = true;
                isNegotiable = isObo = isFirm = false;
        
                priceNone.setChecked(false);
                priceObo.setChecked(false);
                priceNegotiable.setChecked(false);
            }
        });
                
        HashMap<String, Object> contextData = new HashMap<String, Object>();
        contextData.put("Channel", "Classifieds");
        contextData.put("MobileDesktop", "Androidv"+MainActivity.VERSION_NAME);
        Analytics.trackState("HEM:Classifieds:PlaceClassified:AddPrice", contextData);

    }

    @Override
    public void onBackPressed() {
    
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mPriceField.getWindowToken(), 0);

        // The field text is always passed to setPrice. The qualifier is taken from whichever
        // button is checked, with "None" stored as an empty string; if no button is checked, the
        // existing price text is kept.
        if (mPriceField.getText().toString() != null) {
            specData.setPrice(mPriceField.getText());
            if (priceNone.isChecked()) {
                specData.setPriceText("");
            } else if (priceObo.isChecked()) {
                specData.setPriceText("OBO");
            } else if (priceNegotiable.isChecked()) {
                specData.setPriceText("Negotiable");
            } else if (priceFirm.isChecked()) {
                specData.setPriceText("Firm");
            }
        } else {
            specData.setPriceText("");
        }
    
        // The launching intent's "params" are replaced with a bundle holding only the updated
        // SpecPrice.
        Intent intent = getIntent();
        Bundle extra = new Bundle();
        extra.putSerializable("spec_price", specData);
        intent.putExtra("params", extra);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Unchecks all four buttons and then checks the one matching priceText. Any other value,
     * including "" or null, falls through to "None". The literal-first equals calls keep a null
     * argument from throwing.
     */
    private void setCheckedItem(String priceText) {
    
        priceNone.setChecked(false);
        priceObo.setChecked(false);
        priceNegotiable.setChecked(false);
        priceFirm.setChecked(false);

        if ("OBO".equals(priceText)) {
            priceObo.setChecked(true);
            isObo = true;
        } else if ("Negotiable".equals(priceText)) {
            priceNegotiable.setChecked(true);
            isNegotiable = true;
        } else if ("Firm".equals(priceText)) {
            priceFirm.setChecked(true);
            isFirm = true;
        } else {
            priceNone.setChecked(true);
            isNone = true;
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    
        getMenuInflater().inflate(R.menu.menu_done_cancel, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    
        // The keyboard is hidden before any menu action, including items handled by the
        // superclass.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mPriceField.getWindowToken(), 0);

        switch (item.getItemId()) {
            case R.id.menu_item_cancel: {
                // Cancel returns the launching intent as it came, so its "params" still hold the
                // original SpecPrice.
                setResult(Activity.RESULT_CANCELED, getIntent());
                finish();
                return true;
            }
            case R.id.menu_item_done: {
                // Mirrors onBackPressed; a change to how the price or qualifier is stored must be
                // made in both places.
                if (mPriceField.getText().toString() != null) {
                    specData.setPrice(mPriceField.getText());
                    if (priceNone.isChecked()) {
                        specData.setPriceText("");
                    } else if (priceObo.isChecked()) {
                        specData.setPriceText("OBO");
                    } else if (priceNegotiable.isChecked()) {
                        specData.setPriceText("Negotiable");
                    } else if (priceFirm.isChecked()) {
                        specData.setPriceText("Firm");
                    }
                } else {
                    specData.setPriceText("");
                }
                Intent intent = getIntent();
                Bundle extra = new Bundle();
                extra.putSerializable("spec_price", specData);
                intent.putExtra("params", extra);
                setResult(Activity.RESULT_OK, intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
